/*
 * Shows a confirmation dialog with an optional title, a message, an optional icon drawn from an
 * image hash, and an optional do-not-show-again checkbox. The static show method packs these
 * values into arguments, attaches the listener and shows the fragment. onViewCreated reads the
 * arguments back and hides the title or icon when they are absent. Done tells the listener whether
 * the dialog should appear again and then closes; close only dismisses and does not call the
 * listener.
 */
package com.talnevex.yocard.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.view.HashImageView;

public class ConfirmFragmentDialog extends DialogFragment implements
        View.OnClickListener {

    public final static String EXTRA_MESSAGE = "extra_message";
    public final static String EXTRA_SHOW_AGAIN_CHEK = "extra_show_check";
    public final static String EXTRA_IMAGE_HASH = "extra_image_hash";

    public final static String EXTRA_TITLE = "extra_title";

    private ConfirmationListener mListener;

    private CheckBox mDoNotShowCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar_Transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_confirmation_dialog,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDoNotShowCheckbox = (CheckBox) view
                .findViewById(R.id.do_not_show_again);
        view.findViewById(R.id.close).setOnClickListener(this);
        view.findViewById(R.id.done).setOnClickListener(this);

        boolean showAgainChek = getArguments().getBoolean(EXTRA_SHOW_AGAIN_CHEK, false);

        // The checkbox is hidden unless requested; a hidden checkbox stays unchecked, so done
        // reports true.
        mDoNotShowCheckbox.setVisibility( showAgainChek ? View.VISIBLE : View.GONE );
        
        TextView titleView = (TextView) view
                .findViewById(R.id.title);

        String title = getArguments().getString(EXTRA_TITLE);
        
        // A missing or empty title hides the title view entirely.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView messageView = (TextView) view
                .findViewById(R.id.attention_summary);
        messageView.setText(getArguments().getString(EXTRA_MESSAGE));

        HashImageView hashImageView = (HashImageView) view.findViewById(R.id.icon);

        String iconHash = getArguments().getString(EXTRA_IMAGE_HASH);
        // With no hash, the icon view is hidden instead of updated.
        if (!TextUtils.isEmpty(iconHash)) {
            hashImageView.update(iconHash);
        } else {
            hashImageView.setVisibility(View.GONE);
        }
    }

    public void setListener(ConfirmationListener listener) {
        mListener = listener;
    }

    public static void show(FragmentManager fragmentManager,
            ConfirmationListener listener, String title, String message, boolean showAgain,
            String iconHash) {

        ConfirmFragmentDialog f = new ConfirmFragmentDialog();

        Bundle args = new Bundle();
        // An empty title and an empty hash are left out of the arguments, and onViewCreated treats
        // a missing key the same as an empty value.
        if (!TextUtils.isEmpty(title)) {
            args.putString(EXTRA_TITLE, title);
        }
        args.putString(EXTRA_MESSAGE, message);
        args.putBoolean(EXTRA_SHOW_AGAIN_CHEK, showAgain);
        
        if (!TextUtils.isEmpty(iconHash)) {
            args.putString(EXTRA_IMAGE_HASH, iconHash);
        }
        
        f.setArguments(args);
        f.setListener(listener);

        // Every call shows a new instance under the same fixed tag.
        f.show(fragmentManager, "ConfirmFragmentDialog");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;

            case R.id.done:
                if (mListener != null) {
                    // The checkbox means "do not show again", so its value is inverted: checked
                    // gives false.
                    mListener.onConfirm(!mDoNotShowCheckbox.isChecked());
                }
                dismiss();
                break;

            default:
                break;
        }
    }

    public interface ConfirmationListener {

        public void onConfirm(boolean shouldShowAgain);

    }

}
