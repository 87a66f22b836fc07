/*
 * Gives dialog fragments a shared setup. onCreateView inflates the layout that the subclass names
 * in getLayoutResId, removes the title, and applies the fade animation and background to the
 * dialog window, then hooks an optional ok_btn to dismiss. Each onResume sets the window width to
 * 90% of the display. Subclasses supply the layout and may override onClick, passing other ids
 * back here.
 */
package com.talnevex.yocard.ui.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.util.SizeUtility;

/**
 * Base dialog fragment class that contains common functions to all dialog fragments.
 */
@SuppressLint("InflateParams")
public abstract class BaseDialogFragment extends DialogFragment implements OnClickListener{
	protected View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate( getLayoutResId(), null);

        Window window = getDialog().getWindow();
        // requestFeature must run before the dialog's content view is set, and DialogFragment sets
        // that only after onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.getAttributes().windowAnimations = R.style.YoCard_DialogAnimationFade;
        window.setBackgroundDrawableResource(R.drawable.dialog_bg);

        initView(rootView);

        return rootView;
    }
	
	@Override
	public void onResume(){
		super.onResume();
		Integer[] displaySize = SizeUtility.getDisplaySize(getActivity());
		
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		
		// The width is 90% of displaySize[0], truncated: 1080 gives (int)972.0 = 972. The height
		// keeps its current value.
		windowParams.width = (int)(displaySize[0] * 0.9);
		window.setAttributes(windowParams);
	}

	/**
	 * The ok_btn is optional, so layouts without it simply get no handler.
	 */
	private void initView(View rootView) {
		View okBtn = rootView.findViewById(R.id.ok_btn);
		if(okBtn != null)
			okBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ok_btn:
			dismiss();
			break;
		}
	}

	protected abstract int getLayoutResId();

	protected void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

}
