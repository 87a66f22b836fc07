/*
 * Asks the user for an email verification code. The title shows the identifier with most of its
 * local part starred out, and OK passes the identifier and the entered code to the listener before
 * closing. The identifier must be set before the view is created, or the title is left as the
 * layout defines it. Clicks on other views go to BaseDialogFragment.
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
import com.talnevex.yocard.ui.base.BaseDialogFragment;

public class ConfirmEmailDialog extends BaseDialogFragment implements View.OnClickListener {

    private InputConfirmCodeListener mInputConfirmCodeListener;

    private EditText mCodeView;

    private String mIdentifier;

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_confirm_email;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        rootView.findViewById(R.id.ok_btn).setOnClickListener(this);
        
        if (!TextUtils.isEmpty(mIdentifier)) {
            Spanned html = Html.fromHtml( getString(R.string.dialog_confirm_email_title, hideEmail(mIdentifier)) );
            ((TextView) rootView.findViewById(R.id.title)).setText(html);
        }
        
        mCodeView = (EditText) rootView.findViewById(R.id.verification_view);
        // The field is cleared on each view creation, so a recreated dialog starts with it empty.
        mCodeView.setText("");
        
        return rootView;
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_btn:
                String code = mCodeView.getText().toString();
                
                // An empty code shows an error on the field and keeps the dialog open.
                if (TextUtils.isEmpty(code)) {
                    mCodeView.setError(view.getContext().getString(R.string.verivication_code_error));
                    break;
                }
                if (mInputConfirmCodeListener != null) {
                    mCodeView.setText("");
                    mInputConfirmCodeListener.onInputConfirmCode(mIdentifier, code);
                }
                // After a non-empty code the dialog closes whether or not a listener was set.
                dismiss();
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    private String hideEmail(String email) {
        String[] emailParts = email.split("@");
        int nameLength = emailParts[0].length();
        if (nameLength > 4) {
            email = emailParts[0].substring(0, 2) + getStars(emailParts[0], 4) + emailParts[0].substring(nameLength - 2, nameLength) + "@" + emailParts[1];
        } else if (nameLength > 2 && nameLength <= 4) {
            email = emailParts[0].substring(0, 1) + getStars(emailParts[0], 2) + emailParts[0].substring(nameLength - 1, nameLength) + "@" + emailParts[1];
        }
        
        return email;
    }
    
    private String getStars(String s, int leaveCharCount) {
        // Returns one star for each character beyond leaveCharCount, so a 7-character string with
        // 4 kept gives three stars; a string no longer than leaveCharCount gives none.
        String stars = "";
        for (int i = 0 ; i < s.length() - leaveCharCount ; i++) {
            stars += "*";
        }
        return stars;
    }

    public interface InputConfirmCodeListener {
        void onInputConfirmCode(String identifier, String code);
    }

    public void setInputConfirmCodeListener(InputConfirmCodeListener inputConfirmCodeListener) {
        this.mInputConfirmCodeListener = inputConfirmCodeListener;
    }

    public void setIdentifier(String email) {
        this.mIdentifier = email;
    }
}
