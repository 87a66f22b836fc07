package com.talnevex.yocard.ui.animation;

import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * Animates the layout height of a view (e.g. to slide a panel open and closed). A new animation
 * cancels the running one.
 */
public class HeightAnimator {

    private final View mTarget;
    private final int mDuration;
    private ValueAnimator mAnimator;

    /**
     * @param animationHost view given as the animation's owner; the height animation is driven
     *                      by a ValueAnimator and does not draw it
     * @param target        view whose layout height changes
     * @param durationMillis length of each animation
     */
    public HeightAnimator(View animationHost, View target, int durationMillis) {
        mTarget = target;
        mDuration = durationMillis;
    }

    public void animateHeightFrom(int fromPx, int toPx) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(fromPx, toPx);
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mTarget.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                mTarget.requestLayout();
            }
        });
        mAnimator.start();
    }
}
