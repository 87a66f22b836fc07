package com.talnevex.yocard.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Two-stop pager for a detail scroll view with a header: the view rests either at the top (whole
 * header shown) or at topScrollPosition (header mostly scrolled away). A drag released between
 * the two snaps in the direction of the drag; below topScrollPosition the view scrolls freely.
 * Set it as the scroll view's OnTouchListener; it never consumes the touch.
 */
public class ScrollPager implements View.OnTouchListener {

    private static final int DEFAULT_DURATION = 500;

    private final ScrollView mScrollView;
    private final int mTopScrollPosition;
    private ObjectAnimator mAnimator;
    private int mGestureStartY = -1;

    public ScrollPager(ScrollView scrollView, int topScrollPosition) {
        mScrollView = scrollView;
        mTopScrollPosition = topScrollPosition;
    }

    /**
     * Scrolls from the current position to topScrollPosition.
     */
    public void startScroll() {
        startScroll(DEFAULT_DURATION);
    }

    public void startScroll(int duration) {
        stop();
        mAnimator = ObjectAnimator.ofInt(mScrollView, "scrollY", mScrollView.getScrollY(), mTopScrollPosition);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(duration);
        mAnimator.start();
    }

    /**
     * Jumps back to topScrollPosition without animation.
     */
    public void scrollToInit() {
        stop();
        mScrollView.scrollTo(0, mTopScrollPosition);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            stop();
            // The first event seen may be a move: the scroll view takes over a drag from a child.
            if (mGestureStartY < 0) {
                mGestureStartY = mScrollView.getScrollY();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int y = mScrollView.getScrollY();
            if (mGestureStartY >= 0 && y < mTopScrollPosition) {
                final int target;
                if (y > mGestureStartY) {
                    target = mTopScrollPosition;
                } else if (y < mGestureStartY) {
                    target = 0;
                } else {
                    target = y < mTopScrollPosition / 2 ? 0 : mTopScrollPosition;
                }
                // Posted so it runs after the scroll view has handled the release; the smooth
                // scroll replaces the fling the release started.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.smoothScrollTo(0, target);
                    }
                });
            }
            mGestureStartY = -1;
            break;
        }
        return false;
    }

    private void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}
