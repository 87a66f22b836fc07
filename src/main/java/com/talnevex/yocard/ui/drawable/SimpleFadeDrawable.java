/*
 * A BitmapDrawable that fades itself from transparent to opaque over 300 ms by animating its
 * "alpha" property with ObjectAnimator. One end listener is created lazily, reused for every fade,
 * and invalidates the drawable when an animation ends.
 */
package com.talnevex.yocard.ui.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

public class SimpleFadeDrawable extends BitmapDrawable {
    private Animator.AnimatorListener mAnimatorListener;

    public SimpleFadeDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    public void startFadeIn() {
        if (mAnimatorListener == null) {
            mAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    invalidateSelf();
                }
            };
        }

        // The "alpha" name resolves to setAlpha(int), animated from 0 to 255; each call starts a
        // new animator.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "alpha", 0, 255).setDuration
                (300);
        objectAnimator.addListener(mAnimatorListener);
        objectAnimator.start();
    }
}
