/*
 * Dialog that collects one email address. On ok it rejects empty or malformed input with an inline
 * error and keeps the dialog open. Valid input clears the field, is handed to the
 * EmailAddedListener if one is set, and the dialog is dismissed.
 */
package com.talnevex.yocard.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.base.BaseDialogFragment;
import com.talnevex.yocard.ui.tools.Utils;

public class AddEmailDialog extends BaseDialogFragment implements OnClickListener {

	private EditText mEmailView;
	private EmailAddedListener mEmailAddedListener;

	@Override
	protected int getLayoutResId() {
		return R.layout.dialog_add_email;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// The base class has already attached this listener to ok_btn, so setting it again changes
		// nothing. Here it also assumes the button exists.
		View okBtn = rootView.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(this);

		mEmailView = (EditText) rootView.findViewById(R.id.email_view);
		mEmailView.setText("");

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ok_btn:
			String email = mEmailView.getText().toString();
			if(TextUtils.isEmpty(email) || !Utils.checkEmailCorrect(email)){
				// rootView is the base-class field that super.onCreateView filled.
				mEmailView.setError(rootView.getContext().getString(R.string.err_bad_email));
				break;
			}
			// With no listener the email is dropped, but the dialog still closes.
			if(mEmailAddedListener != null){
				mEmailView.setText("");
				mEmailAddedListener.onEmailAdded(email);
			}
			dismiss();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	public void setEmailAddedListener(EmailAddedListener emailAddedListener) {
		mEmailAddedListener = emailAddedListener;
	}

	public interface EmailAddedListener{
		public void onEmailAdded(String email);
	}
	
}
