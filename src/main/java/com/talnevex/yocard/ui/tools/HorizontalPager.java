/*
 * Lays out its child views side by side as pages, each exactly as wide as the pager, and turns
 * touches into horizontal scrolling. onInterceptTouchEvent takes a mainly horizontal move past the
 * touch slop from the children, and onTouchEvent then follows the finger. On release, snapToScreen
 * starts a Scroller animation toward the chosen page and records it in mNextScreen. computeScroll
 * drives that animation frame by frame and, once it ends, makes the target current and notifies
 * the switch listener. Every offset change, dragged or animated, reaches the scroll listener
 * through onScrollChanged.
 */
package com.talnevex.yocard.ui.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Horizontal row of full-width pages (its children). A horizontal drag moves the pages; on release
 * it snaps to the nearest page, or to the next/previous one after a fling. Each scroll change is
 * reported with the scroll offset in pixels, and a settled page change with its index.
 */
public class HorizontalPager extends ViewGroup {

    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    public interface OnScrollListener {
        void onScroll(int scrollX);
    }

    /**
     * Milliseconds for a snap across one full page; shorter moves scale down, e.g. half a page
     * takes 250 ms, never below 150 ms.
     */
    private static final int SNAP_DURATION_PER_SCREEN = 500;

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    private int mCurrentScreen;
    /**
     * -1 while no snap is pending; otherwise the page that computeScroll makes current when the
     * Scroller finishes.
     */
    private int mNextScreen = -1;
    private float mLastMotionX;
    private float mLastMotionY;
    private boolean mIsBeingDragged;

    private OnScreenSwitchListener mOnScreenSwitchListener;
    private OnScrollListener mOnScrollListener;

    public HorizontalPager(Context context) {
        this(context, null);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Four times the system minimum, so an ordinary release snaps to the nearest page rather
        // than counting as a fling.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        mOnScreenSwitchListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * Shows the given page, scrolling to it when animate is true.
     */
    public void setCurrentScreen(int screen, boolean animate) {
        screen = clampScreen(screen);
        if (animate) {
            snapToScreen(screen);
        } else {
            // Stopping any running snap and clearing mNextScreen keeps computeScroll from later
            // replacing this page with an older target.
            mScroller.forceFinished(true);
            mNextScreen = -1;
            mCurrentScreen = screen;
            scrollTo(screen * getWidth(), 0);
            if (mOnScreenSwitchListener != null) {
                mOnScreenSwitchListener.onScreenSwitched(screen);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // EXACTLY with the pager's width makes each page fill it; the height spec is passed
        // through unchanged.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Tallest child, capped by an AT_MOST height or replaced by an EXACTLY one.
        setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int childLeft = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i spans i*width to (i+1)*width, e.g. width 480 puts page 2 at 960..1440.
            child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
            childLeft += width;
        }
        // Only when no snap is running, so a relayout after a resize or child change realigns to
        // the current page without fighting the animation.
        if (mScroller.isFinished()) {
            mCurrentScreen = clampScreen(mCurrentScreen);
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // Asks for another frame, so computeScroll keeps being called until the Scroller is
            // done.
            postInvalidate();
        } else if (mNextScreen != -1) {
            mCurrentScreen = clampScreen(mNextScreen);
            mNextScreen = -1;
            if (mOnScreenSwitchListener != null) {
                mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(l);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
            // A touch during a running snap is taken at once, letting the user catch the moving
            // pages.
            mIsBeingDragged = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            checkStartDrag(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }
        // True takes the gesture from the child under the finger; later events go to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Stops the snap where it is, so the finger continues from the current offset.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mIsBeingDragged) {
                checkStartDrag(ev);
            }
            if (mIsBeingDragged) {
                float x = ev.getX();
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                // The finger moving left by 30 px scrolls 30 px right; clamping keeps the offset
                // between the first and last page, and at 0 with no children.
                int newScroll = Math.max(0, Math.min(maxScroll, getScrollX() + (int) (mLastMotionX - x)));
                mLastMotionX = x;
                scrollTo(newScroll, 0);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mIsBeingDragged) {
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                int width = getWidth();
                // Nearest page by rounding: width 480 and scroll 700 give (700 + 240) / 480 = 1.
                int screen = width > 0 ? (getScrollX() + width / 2) / width : mCurrentScreen;
                // Positive velocity means the finger moves right; with current page 1, width 480
                // and scroll 400, a fast fling goes to page 0 although page 1 is nearest.
                if (velocityX > mMinFlingVelocity && getScrollX() < mCurrentScreen * width) {
                    screen = mCurrentScreen - 1;
                } else if (velocityX < -mMinFlingVelocity && getScrollX() > mCurrentScreen * width) {
                    screen = mCurrentScreen + 1;
                }
                snapToScreen(screen);
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            // Cancel ignores velocity; a zero width is skipped to avoid dividing by it.
            if (mIsBeingDragged && getWidth() > 0) {
                snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
            }
            endDrag();
            break;
        }
        return true;
    }

    private void checkStartDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mLastMotionX);
        float dy = Math.abs(ev.getY() - mLastMotionY);
        // Horizontal travel must pass the slop and exceed vertical travel, so vertical gestures
        // stay with the children or parent; resetting mLastMotionX keeps the page from jumping by
        // the slop distance.
        if (dx > mTouchSlop && dx > dy) {
            mIsBeingDragged = true;
            mLastMotionX = ev.getX();
            if (getParent() != null) {
                // Keeps ancestors such as a vertical scroller from intercepting the rest of the
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void snapToScreen(int screen) {
        screen = clampScreen(screen);
        mNextScreen = screen;
        int dx = screen * getWidth() - getScrollX();
        // Scales with distance; a zero width gives a zero duration instead of dividing by zero.
        int duration = getWidth() > 0 ? Math.max(150, SNAP_DURATION_PER_SCREEN * Math.abs(dx) / getWidth()) : 0;
        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
        invalidate();
    }

    private int clampScreen(int screen) {
        // Gives 0 when there are no children.
        return Math.max(0, Math.min(screen, getChildCount() - 1));
    }
}
