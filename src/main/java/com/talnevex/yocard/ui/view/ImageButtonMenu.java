/*
 * Image button that implements ActionBarSherlock's View_HasStateListenerSupport so it can serve as
 * a menu view.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.actionbarsherlock.internal.view.View_HasStateListenerSupport;
import com.actionbarsherlock.internal.view.View_OnAttachStateChangeListener;

/**
 * View override in order to implement methods required by ActionBarSherlock
 */
public class ImageButtonMenu extends ImageButton implements
		View_HasStateListenerSupport {

	public ImageButtonMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Attach-state listeners are accepted and discarded; neither method stores or notifies them.
	 */
	@Override
	public void addOnAttachStateChangeListener(
			View_OnAttachStateChangeListener listener) {
		
	}

	@Override
	public void removeOnAttachStateChangeListener(
			View_OnAttachStateChangeListener listener) {
		
	}
	
}
