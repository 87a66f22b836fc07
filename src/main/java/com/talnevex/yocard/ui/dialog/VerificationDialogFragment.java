/*
 * Asks for a verification code and passes a non-empty entry to a RegistrationApi. The title embeds
 * the stored registration identifier in an HTML-formatted string. On OK, an empty field shows an
 * error and keeps the dialog open; otherwise the API is restored if it has no email, receives the
 * code, and the dialog dismisses. setRegistrationApi must be called before a code is submitted.
 */
package com.talnevex.yocard.ui.dialog;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.activity.auth.RegistrationApi;
import com.talnevex.yocard.ui.base.BaseDialogFragment;
import com.talnevex.yocard.util.SharedPrefFacade;

public class VerificationDialogFragment extends BaseDialogFragment implements View
        .OnClickListener {
    private EditText mVerificationView;
    private RegistrationApi mRegistrationApi;

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_verification;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(R.id.ok_btn).setOnClickListener(this);

        String email = SharedPrefFacade.getRegIdentifier();
        // Html.fromHtml lets markup in the string resource render around the identifier.
        Spanned text = Html.fromHtml(getString(R.string.yoc_verification_dialog_title, email));
        ((TextView)rootView.findViewById(R.id.title)).setText(text);

        mVerificationView = (EditText) rootView.findViewById(R.id.verification_view);
        // The field is cleared each time the view is created.
        mVerificationView.setText("");

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn:
                // Only emptiness is checked, so an all-space entry is accepted.
                if (TextUtils.isEmpty(mVerificationView.getText().toString())) {
                    mVerificationView.setError(rootView.getContext().getString(R.string
                            .verivication_code_error));
                } else {
                    // When the API's email is empty or null, restoreData runs before the code is
                    // set.
                    if(TextUtils.isEmpty(mRegistrationApi.getEmail())){
                        mRegistrationApi.restoreData();
                    }
                    mRegistrationApi.setVerificationCode(mVerificationView
                            .getText().toString());
                    dismiss();
                }
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Must be set before OK is tapped with a code, or onClick throws NullPointerException.
     */
    public void setRegistrationApi(RegistrationApi registrationApi) {
        mRegistrationApi = registrationApi;
    }
}
