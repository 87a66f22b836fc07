/*
 * Runs three view animations. openCardInfo puts a temporary ImageView of a card's front image over
 * the container and slides it from the card's on-screen position to the container origin.
 * expandView and rollUp grow or shrink a view by rewriting LayoutParams.height and requesting a
 * layout on every frame, so the view must already have layout params. For both height animations,
 * a duration of -1 means 500 ms.
 */
package com.talnevex.yocard.ui.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.table.CardsTable;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

public class AnimationHelper {

    /**
     * Reads the front_image column of the first row for cardUri and builds the overlay bitmap from
     * it. The overlay is added to cardsContainer and removed by the internal listener. That
     * listener is registered before the caller's listener, so it runs first when the animation
     * ends.
     */
    public static void openCardInfo(Context baseContext, final ViewGroup cardsContainer,
                                    final View cardView, Uri cardUri, Animator.AnimatorListener listener) {

        String cardImg = ProviderHelper.getFirst(baseContext.getContentResolver(), cardUri, CardsTable.front_image, null);

        Bitmap source = ImageUtilities.createLoyaltyImage(baseContext, cardImg);
        final ImageView v = new ImageView(baseContext);
        v.setImageBitmap(source);
        cardsContainer.addView(v);

        final Rect rect = new Rect();
        // The card's visible rectangle comes back in window coordinates. For example, a card at
        // left 40 and top 300 makes the overlay start at translation (40, 300) and end at (0, 0).
        cardView.getGlobalVisibleRect(rect);
        Resources resources = baseContext.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int abHeight = resources.getDimensionPixelSize(R.dimen.abs__action_bar_default_height);

        float widthExpandCoef = screenWidth / (float) rect.width();
        float xTo = 0 - rect.left;
        float yTo = abHeight - rect.top;


        final AnimatorProxy proxyWrap = AnimatorProxy.wrap(v);
        // Both pivots are set to 0, which anchors any transform on the overlay at its top-left
        // corner.
        proxyWrap.setPivotX(0);
        proxyWrap.setPivotY(0);
        proxyWrap.setZAdjustment(1);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(proxyWrap, "translationX", rect.left, 0),
                ObjectAnimator.ofFloat(proxyWrap, "translationY", rect.top, 0)
        );
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cardsContainer.removeView(v);
            }
        });
        if (listener != null)
            set.addListener(listener);
        // Both translations share the set's 3000 ms duration, so the overlay reaches the origin on
        // both axes at the same moment.
        set.setDuration(3000);
        set.start();
    }

    /**
     * Measures v against its parent's width (AT_MOST) with unbounded height, then animates the
     * layout height from 0 up to that measured height. The view is measured through the public
     * measure() call, so this works whatever class v is.
     */
    public static Animation expandView(final View v, Interpolator interpolator, int duration, Animation.AnimationListener animationListener) {
        try {
            v.measure(MeasureSpec.makeMeasureSpec(((View) v.getParent()).getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(((View) v.getParent()).getMeasuredHeight(), MeasureSpec.UNSPECIFIED));
        } catch (Exception e) {
            String message = e.getMessage();
        }
        // The measured height is captured before the layout height is set to 0, and it becomes the
        // target of the expansion.
        final int initialHeight = v.getMeasuredHeight();

        // The height is set to 0 before the view becomes VISIBLE, so the view does not show at
        // full height before the first frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // The height grows linearly with the interpolated time. For example, initialHeight
                // 200 at time 0.25 gives 50 px.
                int newHeight = (int)(initialHeight * interpolatedTime);
                v.getLayoutParams().height=newHeight;
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (interpolator != null)
            a.setInterpolator(interpolator);
        // -1 is the sentinel for the default of 500 ms; any other value, including 0, is used as
        // given.
        a.setDuration(duration == -1 ? 500 : duration);
        a.setAnimationListener(animationListener);
        v.startAnimation(a);
        return a;
    }

    public static void rollUp(final View v, Interpolator interpolator, int duration, Animation.AnimationListener listener) {
        // The start height is the current laid-out height, so the view must already have been laid
        // out; a height of 0 leaves nothing to shrink.
        final int initialHeight = v.getHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                int newHeight = (int)(initialHeight * interpolatedTime);
                // The height shrinks by the interpolated share of the start height. For example,
                // 200 px at time 0.75 leaves 200 - 150 = 50 px.
                v.getLayoutParams().height = initialHeight - newHeight;
                v.requestLayout();
                // At the end the view is set to GONE with its layout height left at 0, so showing
                // it again needs expandView or a reset of the height.
                if(interpolatedTime >= 1)
                    v.setVisibility(View.GONE);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (interpolator != null)
            a.setInterpolator(interpolator);
        a.setDuration(duration == -1 ? 500 : duration);
        a.setAnimationListener(listener);
        v.startAnimation(a);
    }
}
