package com.talnevex.yocard.ui.activity.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.tools.HashUtils;
import com.nineoldandroids.animation.ObjectAnimator;

public class PinCodeFragment extends Fragment implements TextWatcher {
	
	public static final String EXTRA_FRAGMENT_TYPE = "extra_fragment_type";
	/**
	 * Use it in for opening fragment with enter PIN CODE without security check like open pin code
	 * when it also already opened
	 */
	public static final int FRAGMENT_TYPE_ENTER_PIN = 1;
	/**
	 * Use it in for opening fragment with enter PIN CODE with security check like open pin code
	 * when it also already opened
	 */
	public static final int FRAGMENT_TYPE_CHANGE_PIN = 2;
	/**
	 * Use it in for opening fragment with disable PIN CODE enter activity
	 */
	public static final int FRAGMENT_TYPE_DISABLE_PIN = 3;
	/**
	 * Use it in for opening fragment in inner logic  - where can enter or enter new
	 */
	private static final int FRAGMENT_TYPE_ENTER_OLD_PIN = 4;
	/**
	 * Use it in for opening fragment in inner logic after FRAGMENT_TYPE_ENTER_OLD_PIN
	 */
	private static final int FRAGMENT_TYPE_ENTER_NEW_PIN = 5;
	/**
	 * Use it in for opening fragment in inner logic after FRAGMENT_TYPE_ENTER_NEW_PIN
	 */
	private static final int FRAGMENT_TYPE_ENTER_NEW_PIN_AGAIN = 6;
	/**
	 * Shared preferences KEY where PIN CODE HASH stores 
	 */
	public static final String PINCODE_HASH_KEY = "pincode_hash_key";
	
	private static final int PIN_CODEW_LENGTH = 4;
	
	private int mType = FRAGMENT_TYPE_ENTER_PIN;
	private String mNewPinHash;
	private String mCurPinCodeHash;
	private SharedPreferences mPref;
	private EditText mPincodeView;
	private TextView mTitleView;
	private OnPinCodeListener mListener;
	
	public static Fragment newInstance(int type) {
		Fragment fragment = new PinCodeFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_FRAGMENT_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pin_code, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
		    mType = args.getInt(EXTRA_FRAGMENT_TYPE, FRAGMENT_TYPE_ENTER_PIN);
		}
		mPref = getActivity().getSharedPreferences("com.talnevex.yocard.user", Context.MODE_PRIVATE);
		mCurPinCodeHash = mPref.getString(PINCODE_HASH_KEY, "");
		
		mTitleView = (TextView) getView().findViewById(R.id.pincode_title);
		// set according to type
		if (mType == FRAGMENT_TYPE_CHANGE_PIN) {
			// set title
			mTitleView.setTextColor(Color.BLACK);
			mTitleView.setShadowLayer(1.2f, 0f, 1.2f, Color.parseColor("#cccccc"));
			if (TextUtils.isEmpty(mCurPinCodeHash)) {
				// if pref are empty after start Change PIN CODE we should enter new PIN
				mType = FRAGMENT_TYPE_ENTER_NEW_PIN;
				// set title "Enter a New PIN code"
				mTitleView.setText(R.string.pin_code_enter_a_new_title);
			} else {
				// if pref not empty after start Change PIN CODE we should first enter right PIN
				mType = FRAGMENT_TYPE_ENTER_OLD_PIN;
				// set title "Enter an old PIN code"
				mTitleView.setText(R.string.pin_code_enter_a_old_title);
			}
		} else if (mType == FRAGMENT_TYPE_DISABLE_PIN) {
			// set title "Enter your PIN code"
			mTitleView.setTextColor(Color.BLACK);
			mTitleView.setShadowLayer(1.2f, 0f, 1.2f, Color.parseColor("#cccccc"));
			mTitleView.setText(R.string.pin_code_enter_your_code_title);
		}
		
		mPincodeView = (EditText) getView().findViewById(R.id.pincode_view);
		mPincodeView.addTextChangedListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mPincodeView.requestFocus();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnPinCodeListener) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() 
										+ " should implement OnPinCodeListener!");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	/**
	 * Never forget when you text is empty. I mean when you remove all symbols from EditText 
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() >= PIN_CODEW_LENGTH) {
			String pinHash =  null;
			switch (mType) {
				case FRAGMENT_TYPE_ENTER_PIN:
					 pinHash = HashUtils.MD5(s.toString());
					 if (mCurPinCodeHash.equals(pinHash)) {
						 if (mListener != null) mListener.onSuccess();						 
					 } else {
						 setError(getActivity().getString(R.string.pin_code_incorrect));
					 }
					break;
				case FRAGMENT_TYPE_ENTER_OLD_PIN:
					 String oldPinHash = HashUtils.MD5(s.toString());
					 if (TextUtils.isEmpty(mCurPinCodeHash) || mCurPinCodeHash.equals(oldPinHash)) {
						// old pin accepted, ask for the new one
						mPincodeView.setText("");
						mTitleView.setText(R.string.pin_code_enter_a_new_title);
						mType = FRAGMENT_TYPE_ENTER_NEW_PIN;
					 } else {
						 setError(getActivity().getString(R.string.pin_code_incorrect));
					 }
					break;
				case FRAGMENT_TYPE_ENTER_NEW_PIN:
					mNewPinHash = HashUtils.MD5(s.toString());
					// step over again here
					mPincodeView.setText("");
					mTitleView.setText(R.string.pin_code_enter_a_new_again_title);
					mType = FRAGMENT_TYPE_ENTER_NEW_PIN_AGAIN;
					break;
				case FRAGMENT_TYPE_ENTER_NEW_PIN_AGAIN:
					String newStep2PinHash = HashUtils.MD5(s.toString());
					if (mNewPinHash.equals(newStep2PinHash)) {
						SharedPreferences.Editor editor = mPref.edit();
						editor.putString(PINCODE_HASH_KEY, mNewPinHash);
						editor.commit();
						if (mListener != null) mListener.onSuccess();
					} else {
						// if pins not match we start over again
						setError(getActivity().getString(R.string.pin_code_not_match));
					}
					break;
				case FRAGMENT_TYPE_DISABLE_PIN:
					pinHash = HashUtils.MD5(s.toString());
					 if (mCurPinCodeHash.equals(pinHash)) {
						 mPref.edit().remove(PINCODE_HASH_KEY).commit();
						 if (mListener != null) mListener.onSuccess();
					 } else {
						 setError(getActivity().getString(R.string.pin_code_incorrect));
					 }
					break;
			}
			
		}
	}
	
	/**
	 * Simple method which make view's own logic for erroring
	 * @param error Message 
	 */
	private void setError(String error) {
		mPincodeView.setText("");
		mPincodeView.setError(error);
		ObjectAnimator.ofFloat(mPincodeView, "translationX", 0f, 8f, -8f, 8f, -8f, 0f).
		  				setDuration(500L).start();
	}
	
	public interface OnPinCodeListener {
		public void onSuccess();
	}
}
