/*
 * Shows a one-screen help text layer, gated per screen by a preference in
 * PreferencesProvider.Help. The static show method checks and updates that preference and then
 * starts this activity with the text, screen key and askToShow flag as extras. When askToShow is
 * true, the layer offers a checkbox that writes the preference. Every close, including a tap on
 * Done, goes through finish and its fade-out.
 */
package com.talnevex.yocard.ui.activity.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.pref.PreferencesProvider;

public class HelpLayerActivity extends FragmentActivity implements View.OnClickListener {

	private static final String EXTRA_TEXT = "extra_text";
	private static final String EXTRA_SCREEN = "extra_screen";
	private static final String EXTRA_ASK_TO_SHOW = "extra_ask_to_show";
	private TextView mTextView;
	private CheckBox mDoNotShowCheckbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_layer);
		findViewById(R.id.done).setOnClickListener(this);
		String text = getIntent().getStringExtra(EXTRA_TEXT);
		final boolean askUserToShow = getIntent().getBooleanExtra(EXTRA_ASK_TO_SHOW, false);
		final String screen = getIntent().getStringExtra(EXTRA_SCREEN);

		mTextView = (TextView)findViewById(R.id.text);
		mTextView.setText(text);
		mDoNotShowCheckbox = (CheckBox)findViewById(R.id.do_not_show);

		// The checkbox and its listener exist only when the caller asked for them.
		mDoNotShowCheckbox.setVisibility(askUserToShow ? View.VISIBLE : View.GONE);
		if (askUserToShow) {
			mDoNotShowCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked stores false, so the layer stops appearing for this screen;
					// unchecking stores true again.
					PreferencesProvider.Help
						.setShowHelp(HelpLayerActivity.this,
							screen,
							isChecked ? false : true);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void finish() {
		overridePendingTransition(0, android.R.anim.fade_out);
		super.finish();
	}

	/**
	 * Does nothing when help for the screen is off. Without askToShow, the preference is turned
	 * off right after launch, so the layer appears once per screen. With askToShow, the preference
	 * stays on until the user ticks the checkbox.
	 */
	public static void show(Activity activity, String text, String screen, boolean askToShow) {
		if (PreferencesProvider.Help.getShowHelp(activity, screen)) {
			Intent intent = new Intent(activity, HelpLayerActivity.class);
			intent.putExtra(EXTRA_TEXT, text);
			intent.putExtra(EXTRA_SCREEN, screen);
			intent.putExtra(EXTRA_ASK_TO_SHOW, askToShow);
			activity.startActivity(intent);
			if (!askToShow) {
				PreferencesProvider.Help.setShowHelp(activity, screen, false);
			}
			// Fades this layer in over the calling activity.
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

	}
}
