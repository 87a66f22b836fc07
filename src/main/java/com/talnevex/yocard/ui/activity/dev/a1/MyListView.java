/*
 * Lays out every adapter item as a child view in lines of two cells or one full-width row, then
 * scrolls them by shifting all children by the change in mPosition. Touches are claimed from the
 * children once they pass the touch slop. Dragging moves the content by the finger's travel. On
 * release the velocity and position go to the Dynamics, and mDynamicsRunnable steps it every frame
 * until it rests. onLayout gives the Dynamics its limits, so a Dynamics set after a layout is
 * unbounded until the next layout pass.
 */
package com.talnevex.yocard.ui.activity.dev.a1;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Test list that lays out its adapter's views as a grid of two cells per line, where a view of
 * type VIEW_TYPE_ROW takes a whole line of its own. It is dragged vertically; after release the
 * scroll continues under the Dynamics given to setDynamics (without one it stops where released,
 * kept inside the content).
 */
public class MyListView extends AdapterView<Adapter> {

    public static final int VIEW_TYPE_CELL = 0;
    public static final int VIEW_TYPE_ROW = 1;

    private static final int CELLS_PER_LINE = 2;
    /**
     * Milliseconds between fling steps, roughly 60 steps per second.
     */
    private static final int FRAME_DELAY = 16;

    /**
     * viewType picks cell or row. A child whose params are of another class is laid out as a cell.
     */
    public static class LayoutParams extends android.view.ViewGroup.LayoutParams {
        public int viewType;

        public LayoutParams(int viewType) {
            super(MATCH_PARENT, WRAP_CONTENT);
            this.viewType = viewType;
        }
    }

    private Adapter mAdapter;
    /**
     * Set by setAdapter and the observer. onLayout rebuilds all children only while it is true.
     */
    private boolean mDataChanged;
    private Dynamics mDynamics;
    /** Top of the content relative to the top of the view; 0 or less inside the content. */
    private float mPosition;
    /**
     * Sum of all line heights from the last onLayout. clamp and the Dynamics lower limit are
     * derived from it.
     */
    private int mContentHeight;

    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    /**
     * Y of the touch down, compared with the slop. mLastY is the Y of the previous event, so each
     * move scrolls by its own delta.
     */
    private float mDownY;
    private float mLastY;
    private boolean mScrolling;

    /**
     * Both a change and an invalidation rebuild every child at the next layout pass.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /**
     * Each step advances the Dynamics to the current time and moves the children. It stops below
     * 0.5 px/s and within 0.4 px of the range, then snaps inside the content. It is posted only
     * while mDynamics is set, and setDynamics removes it.
     */
    private final Runnable mDynamicsRunnable = new Runnable() {
        @Override
        public void run() {
            mDynamics.update(System.currentTimeMillis());
            setPosition(mDynamics.getPosition());
            if (mDynamics.isAtRest(0.5f, 0.4f)) {
                setPosition(clamp(mPosition));
            } else {
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mPosition = 0;
        mDataChanged = true;
        requestLayout();
    }

    public void setDynamics(Dynamics dynamics) {
        // Removing the pending step ends a fling still driven by the old Dynamics.
        removeCallbacks(mDynamicsRunnable);
        mDynamics = dynamics;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the view of the given position is at the top.
     */
    @Override
    public void setSelection(int position) {
        // The child index equals the adapter position, since each item gets exactly one child.
        // Example: at mPosition -100, a child with top 300 sits at content offset 400, so the new
        // position is -400 before clamping.
        if (position >= 0 && position < getChildCount()) {
            setPosition(clamp(mPosition - getChildAt(position).getTop()));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Views are fetched with no convertView, so each rebuild creates every view anew.
        if (mDataChanged) {
            removeAllViewsInLayout();
            int count = mAdapter == null ? 0 : mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                View child = mAdapter.getView(i, null, this);
                android.view.ViewGroup.LayoutParams params = child.getLayoutParams();
                addViewInLayout(child, -1, params instanceof LayoutParams ? params : generateDefaultLayoutParams(), true);
            }
            mDataChanged = false;
        }

        int width = right - left;
        int cellWidth = width / CELLS_PER_LINE;
        int lineTop = 0;
        int column = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean row = ((LayoutParams) child.getLayoutParams()).viewType == VIEW_TYPE_ROW;
            // column 0 means the current line is empty, so a row at the start of a line leaves no
            // blank line.
            if (column > 0 && (row || column == CELLS_PER_LINE)) {
                lineTop += lineHeight;
                column = 0;
                lineHeight = 0;
            }
            int childWidth = row ? width : cellWidth;
            // A fixed height is used exactly. Any other height (wrap or match) lets the child
            // choose its own height.
            int height = child.getLayoutParams().height;
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), height >= 0
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childLeft = row ? 0 : column * cellWidth;
            // Rounded the same way as in setPosition, so later offsets stay aligned with this
            // layout.
            int childTop = lineTop + Math.round(mPosition);
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + child.getMeasuredHeight());
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            // A row fills the line, so the next child begins a new line.
            column = row ? CELLS_PER_LINE : column + 1;
        }
        mContentHeight = lineTop + lineHeight;
        // Max 0 puts the content top at the view top, and min puts the content bottom at the view
        // bottom. Example: a view of 800 with content of 1200 gives min -400. Content shorter than
        // the view gives min 0, so it cannot scroll.
        if (mDynamics != null) {
            mDynamics.setMaxPosition(0);
            mDynamics.setMinPosition(Math.min(0, getHeight() - mContentHeight));
        }
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(VIEW_TYPE_CELL);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            startTouch(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                mScrolling = true;
                mLastY = ev.getY();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mScrolling = false;
            break;
        }
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Created lazily and recycled in endTouch, so there is one tracker per gesture.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            startTouch(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mScrolling && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                mScrolling = true;
            }
            if (mScrolling) {
                // Without a Dynamics the drag stops at the content edges. With one it may
                // overshoot, and the Dynamics pulls it back after release.
                float position = mPosition + ev.getY() - mLastY;
                setPosition(mDynamics == null ? clamp(position) : position);
                mLastY = ev.getY();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mDynamics != null) {
                // Units of 1000 ms give pixels per second, as Dynamics expects.
                mVelocityTracker.computeCurrentVelocity(1000);
                mDynamics.setState(mPosition, mVelocityTracker.getYVelocity(), System.currentTimeMillis());
                post(mDynamicsRunnable);
            }
            endTouch();
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture gets no fling and only snaps back into range.
            setPosition(clamp(mPosition));
            endTouch();
            break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        // A new touch stops a running fling, so the finger catches the list.
        removeCallbacks(mDynamicsRunnable);
        mDownY = ev.getY();
        mLastY = mDownY;
        mScrolling = false;
    }

    private void endTouch() {
        mScrolling = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Example: with a view of 800 and content of 1200, -500 becomes -400 and 50 becomes 0. Content
     * shorter than the view always gives 0.
     */
    private float clamp(float position) {
        return Math.max(Math.min(0, getHeight() - mContentHeight), Math.min(0, position));
    }

    private void setPosition(float position) {
        // Comparing rounded values lets sub-pixel changes build up in mPosition. Example: 10.4 to
        // 10.6 rounds 10 to 11 and moves the children by 1.
        int delta = Math.round(position) - Math.round(mPosition);
        mPosition = position;
        if (delta != 0) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetTopAndBottom(delta);
            }
            invalidate();
        }
    }
}
