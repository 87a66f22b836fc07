package com.talnevex.yocard.ui.base;

import android.support.v4.app.DialogFragment;

import com.talnevex.yocard.R;

/**
 * Dialog fragment that inflates its own view (with a dialog title) and shows a progress view
 * (R.id.progressContainer) until its data (R.id.listContainer) is loaded.
 */
public class OldBaseDialogFragment extends DialogFragment {

    private final ContentShownHelper mShownHelper = new ContentShownHelper();

    /** Shows the data container (or the progress view when shown is false), fading when animate is true. */
    public void setDataShown(boolean shown, boolean animate) {
        mShownHelper.setShown(getActivity(), getView(), R.id.progressContainer, R.id.listContainer, shown, animate);
    }
}
