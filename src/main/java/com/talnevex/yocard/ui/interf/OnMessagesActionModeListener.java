/*
 * Combines ActionBarSherlock's action-mode start and finish callbacks with three bulk operations,
 * named for deleting, archiving and marking spam, on selected items.
 */
package com.talnevex.yocard.ui.interf;

import com.actionbarsherlock.ActionBarSherlock;

/**
 * Listener for message action mode
 */
public interface OnMessagesActionModeListener extends
        ActionBarSherlock.OnActionModeStartedListener,
        ActionBarSherlock.OnActionModeFinishedListener {
    void deleteSelectedItems();
    void archiveSelectedItems();
    void spamSelectedItems();
}
