/*
 * Contextual action bar for a multi-selection of messages: it adds archive and delete items,
 * passes a clicked item to the listener and then ends the mode, and tells the listener when the
 * mode ends.
 */
package com.talnevex.yocard.ui.activity.mess;

import android.content.Context;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.interf.OnMessagesActionModeListener;

public class MessagesActionMode implements ActionMode.Callback {

    private OnMessagesActionModeListener mListener;

    public MessagesActionMode(Context context, OnMessagesActionModeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Archive is always shown on the bar, delete only when there is room.
        menu.add(Menu.NONE, R.id.archive, Menu.NONE, R.string.btn_archive)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// false tells the action mode the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
		boolean click = true;
		
		if (item.getItemId() == R.id.delete) {
            if (mListener != null) {
                mListener.deleteSelectedItems();
            }
			// Finishing the mode leads to onDestroyActionMode, which notifies the listener.
			actionMode.finish();
		} else if (item.getItemId() == R.id.spam) {
            if (mListener != null) {
                mListener.spamSelectedItems();
            }
			actionMode.finish();
		} else if (item.getItemId() == R.id.archive) {
            if (mListener != null) {
                mListener.archiveSelectedItems();
            }
			actionMode.finish();
		} else {
			// Returning false for other ids leaves them to other handlers.
			click = false;
		}
		return click;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
        // A null listener is tolerated here as in the click handlers.
        if (mListener != null) {
            mListener.onActionModeFinished(mode);
        }
	}
}
