package com.talnevex.yocard.ui.base;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Switches a fragment's content between its progress container (R.id.progressContainer) and
 * its data container (R.id.listContainer), optionally with a fade. Does nothing when already in
 * the requested state.
 */
class ContentShownHelper {

    private View mView;
    private View mProgressContainer;
    private View mContentContainer;
    private boolean mShown = true;

    void setShown(Context context, View root, int progressId, int contentId, boolean shown, boolean animate) {
        if (root == null) {
            return;
        }
        if (root != mView) {
            // A new view hierarchy: look the containers up again and apply the state whatever
            // it was before.
            mView = root;
            mProgressContainer = root.findViewById(progressId);
            mContentContainer = root.findViewById(contentId);
        } else if (mShown == shown) {
            return;
        }
        mShown = shown;
        View in = shown ? mContentContainer : mProgressContainer;
        View out = shown ? mProgressContainer : mContentContainer;
        if (out != null) {
            if (animate) {
                out.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            } else {
                out.clearAnimation();
            }
            out.setVisibility(View.GONE);
        }
        if (in != null) {
            if (animate) {
                in.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            } else {
                in.clearAnimation();
            }
            in.setVisibility(View.VISIBLE);
        }
    }
}
