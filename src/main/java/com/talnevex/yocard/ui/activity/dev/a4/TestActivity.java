/*
 * Runs the base wrapper activity's onCreate first and only then sets the intent data to the Cards
 * URI for id "12", so the base setup sees the launching intent's original data.
 */
package com.talnevex.yocard.ui.activity.dev.a4;

import android.os.Bundle;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;

public class TestActivity extends BaseFragmentWraperActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent().setData(ProviderContract.Cards.buildUri("12"));
	}
}
