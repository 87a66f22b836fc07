package com.talnevex.yocard.ui.view.drag;

import android.os.Bundle;

/**
 * Drag event sent by DragArea to the OnDragListenerCompat of a registered view. Action codes are
 * those of android.view.DragEvent; x and y are in the coordinates of the target's parent (the same
 * space as the target's getLeft()/getTop()); the bundle is the local data given to startDrag.
 */
public class DragEvent {

    public static final int ACTION_DRAG_STARTED = 1;
    public static final int ACTION_DRAG_LOCATION = 2;
    public static final int ACTION_DROP = 3;
    public static final int ACTION_DRAG_ENDED = 4;
    public static final int ACTION_DRAG_ENTERED = 5;
    public static final int ACTION_DRAG_EXITED = 6;

    private final int mAction;
    private final int mX;
    private final int mY;
    private final Bundle mBundle;

    public DragEvent(int action, int x, int y, Bundle bundle) {
        mAction = action;
        mX = x;
        mY = y;
        mBundle = bundle;
    }

    public int getAction() {
        return mAction;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
