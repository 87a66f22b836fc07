/*
 * Hosts a PinCodeFragment in a layout built in code and turns its success into an activity result.
 * showForResult passes the fragment type as an extra, and onCreate reads it back, defaulting to
 * FRAGMENT_TYPE_ENTER_PIN. The fragment calls onSuccess after a correct PIN entry or a finished
 * PIN change, which returns RESULT_OK.
 */
package com.talnevex.yocard.ui.activity.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;

public class PinCodeActivity extends BaseFragmentActivity implements
		PinCodeFragment.OnPinCodeListener {
	
	public static void showForResult(Activity activity, int fragmentType, int requestCode) {
		Intent intent = new Intent(activity, PinCodeActivity.class);
		intent.putExtra(PinCodeFragment.EXTRA_FRAGMENT_TYPE, fragmentType);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout root = new RelativeLayout(this);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.container);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.alignWithParent = true;
		p.addRule(RelativeLayout.CENTER_IN_PARENT);
		frame.setLayoutParams(p);
		root.addView(frame);
		setContentView(root);
		// Only on a fresh start: after recreation the fragment manager restores the fragment into
		// the same container id, so adding it again would stack a second one.
		if (savedInstanceState == null) {
			int fragmentType = getIntent().getIntExtra(PinCodeFragment.EXTRA_FRAGMENT_TYPE, PinCodeFragment.FRAGMENT_TYPE_ENTER_PIN);
			setFragment(PinCodeFragment.newInstance(fragmentType));
		}
	}

	@Override
	public void onSuccess() {
		// Leaving by Back skips this, so the caller then gets RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}
	
	public void setFragment(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.container, fragment);
		fragmentTransaction.commit();
	}

}
