package com.talnevex.yocard.ui.base;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment that tracks whether it is attached, so results of background work that arrive
 * after the fragment left its activity can be dropped.
 */
public class BaseFragment extends SherlockFragment {

    /** True between onAttach and onDetach. */
    protected boolean isAttached;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isAttached = true;
    }

    @Override
    public void onDetach() {
        isAttached = false;
        super.onDetach();
    }
}
