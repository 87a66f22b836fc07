package com.talnevex.yocard.ui.view.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Drag and drop for views inside this area, without the API 11 drag framework. Views register an
 * OnDragListenerCompat with addDragListener; startDrag takes over the current touch gesture, draws
 * the shadow under the finger and sends DragEvents: STARTED and ENDED to every registered view,
 * ENTERED, LOCATION, EXITED and DROP to the shown views under the finger, in registration order.
 */
public class DragArea extends FrameLayout {

    private final List<View> mTargets = new ArrayList<View>();
    private final List<OnDragListenerCompat> mListeners = new ArrayList<OnDragListenerCompat>();
    private final Set<View> mEntered = new HashSet<View>();

    // Qualified: the name alone would mean the inherited View.DragShadowBuilder.
    private com.talnevex.yocard.ui.view.drag.DragShadowBuilder mShadow;
    private Bundle mLocalData;
    private boolean mChildrenCancelled;
    private final Point mShadowSize = new Point();
    private final Point mShadowTouch = new Point();
    private final Rect mRect = new Rect();
    private int mLastX;
    private int mLastY;

    public DragArea(Context context) {
        super(context);
    }

    public DragArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addDragListener(View target, OnDragListenerCompat listener) {
        mTargets.add(target);
        mListeners.add(listener);
    }

    /**
     * Starts a drag from the last touch point; the rest of the gesture moves the shadow.
     */
    public void startDrag(Bundle localData, com.talnevex.yocard.ui.view.drag.DragShadowBuilder shadowBuilder) {
        mLocalData = localData;
        mShadow = shadowBuilder;
        mChildrenCancelled = false;
        mEntered.clear();
        mShadowSize.set(0, 0);
        mShadowTouch.set(0, 0);
        shadowBuilder.onProvideShadowMetrics(mShadowSize, mShadowTouch);

        for (int i = 0; i < mTargets.size(); i++) {
            send(i, DragEvent.ACTION_DRAG_STARTED, mLastX, mLastY, localData);
        }
        updateLocation(mLastX, mLastY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        mLastX = x;
        mLastY = y;
        if (mShadow == null) {
            return super.dispatchTouchEvent(ev);
        }

        // The gesture now belongs to the drag: children get one cancel.
        if (!mChildrenCancelled) {
            mChildrenCancelled = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE:
            updateLocation(x, y);
            break;
        case MotionEvent.ACTION_UP:
            drop(x, y);
            break;
        case MotionEvent.ACTION_CANCEL:
            endDrag();
            break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShadow != null) {
            canvas.save();
            canvas.translate(mLastX - mShadowTouch.x, mLastY - mShadowTouch.y);
            mShadow.doDraw(canvas);
            canvas.restore();
        }
    }

    private void updateLocation(int x, int y) {
        for (int i = 0; i < mTargets.size(); i++) {
            View target = mTargets.get(i);
            if (!contains(target, x, y) && mEntered.remove(target)) {
                send(i, DragEvent.ACTION_DRAG_EXITED, x, y, mLocalData);
            }
        }
        for (int i = 0; i < mTargets.size(); i++) {
            View target = mTargets.get(i);
            if (contains(target, x, y)) {
                if (mEntered.add(target)) {
                    send(i, DragEvent.ACTION_DRAG_ENTERED, x, y, mLocalData);
                }
                send(i, DragEvent.ACTION_DRAG_LOCATION, x, y, mLocalData);
            }
        }
        invalidate();
    }

    private void drop(int x, int y) {
        for (int i = 0; i < mTargets.size(); i++) {
            if (contains(mTargets.get(i), x, y)) {
                send(i, DragEvent.ACTION_DROP, x, y, mLocalData);
            }
        }
        endDrag();
    }

    private void endDrag() {
        Bundle localData = mLocalData;
        mShadow = null;
        mLocalData = null;
        mEntered.clear();
        for (int i = 0; i < mTargets.size(); i++) {
            send(i, DragEvent.ACTION_DRAG_ENDED, mLastX, mLastY, localData);
        }
        invalidate();
    }

    /**
     * Sends an event with (x, y) of this area turned into the coordinates of the target's parent.
     */
    private void send(int index, int action, int x, int y, Bundle localData) {
        View target = mTargets.get(index);
        if (isDescendant(target)) {
            mRect.set(0, 0, target.getWidth(), target.getHeight());
            offsetDescendantRectToMyCoords(target, mRect);
            x = x - mRect.left + target.getLeft();
            y = y - mRect.top + target.getTop();
        }
        mListeners.get(index).onDrag(target, new DragEvent(action, x, y, localData));
    }

    private boolean contains(View target, int x, int y) {
        if (!target.isShown() || !isDescendant(target)) {
            return false;
        }
        mRect.set(0, 0, target.getWidth(), target.getHeight());
        offsetDescendantRectToMyCoords(target, mRect);
        return mRect.contains(x, y);
    }

    private boolean isDescendant(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (parent == this) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
}
