package com.talnevex.yocard.ui.base;

import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

import com.actionbarsherlock.app.SherlockListFragment;
import com.talnevex.yocard.R;

/**
 * List fragment for layouts of their own: the layout holds android:id/list inside
 * R.id.listContainer and a progress view in R.id.progressContainer.
 */
public class BaseListFragment extends SherlockListFragment {

    private final ContentShownHelper mShownHelper = new ContentShownHelper();

    /**
     * Shows the list (or the progress view when shown is false), fading when animate is true.
     * ListFragment's own two-argument version is private and its public one does not work with a
     * custom content view.
     */
    public void setListShown(boolean shown, boolean animate) {
        mShownHelper.setShown(getActivity(), getView(), R.id.progressContainer, R.id.listContainer, shown, animate);
    }

    /**
     * Animate appearance - implemented in 3.x API and up: each row fades in and slides down from
     * one own height above.
     */
    public void setupCascadeListAnimation() {
        if (Build.VERSION.SDK_INT >= 11) {
            AnimationSet set = new AnimationSet(true);

            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(50);
            set.addAnimation(animation);

            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(100);
            set.addAnimation(animation);

            getListView().setLayoutAnimation(new LayoutAnimationController(set));
        }
    }
}
