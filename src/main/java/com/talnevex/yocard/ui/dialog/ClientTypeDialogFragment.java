/*
 * Shows a full-screen, frameless dialog holding a centered CardApproveItemView, positive or
 * negative according to the EXTRA_POSITIVE argument. Callers set the arguments and may register a
 * cancel listener, which onCancel forwards to. postDismiss lets them schedule the dialog to close
 * itself.
 */
package com.talnevex.yocard.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.view.CardApproveItemView;

public class ClientTypeDialogFragment extends DialogFragment {

    public final static String EXTRA_POSITIVE = "extra_positive";

    public final static String EXTRA_ROTATE = "extra_rotate";

    /**
     * The Handler is bound to the looper of the thread that constructs the fragment, so
     * postDismiss callbacks run on that thread, normally the main one.
     */
    private Handler mHandler = new Handler();

    private DialogInterface.OnCancelListener mCancelListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NotifyDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Both dimensions are forced to MATCH_PARENT so the dialog window fills the screen and the
        // padded root centers the card view.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

        // The fragment replaces this listener once attached; onCancel forwards cancels to
        // mCancelListener.
        dialog.setOnCancelListener(mCancelListener);

        return dialog;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FrameLayout root = new FrameLayout(getActivity());

        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        CardApproveItemView cardApprovalView = new CardApproveItemView(
                getActivity());

        // Arguments must be set before the view is created; if the EXTRA_POSITIVE key is missing,
        // the card counts as positive.
        cardApprovalView.setPositive(getArguments().getBoolean(EXTRA_POSITIVE, true));

        root.addView(cardApprovalView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The same padding on all four sides keeps the centered card away from the screen edges.
        int padding = getResources()
                .getDimensionPixelSize(R.dimen.dialog_padding);
        root.setPadding(padding, padding, padding, padding);

        return root;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener l) {
        mCancelListener = l;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    public void postDismiss(long delay) {
        // For example, postDismiss(1500) closes the dialog about one and a half seconds later.
        // dismissAllowingStateLoss lets this happen even after the activity has saved its state.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, delay);
    }

}
