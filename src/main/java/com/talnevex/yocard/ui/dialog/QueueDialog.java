/*
 * A DialogFragment that reports its dismissal to one optional listener, set through
 * setOnDismessListener, before the normal dismiss handling runs.
 */
package com.talnevex.yocard.ui.dialog;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

public class QueueDialog extends DialogFragment {

    private DialogInterface.OnDismissListener mListener;

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDismiss(getDialog());
        }
        super.onDismiss(dialog);
    }

    public void setOnDismessListener(DialogInterface.OnDismissListener l) {
        mListener = l;
    }

}
