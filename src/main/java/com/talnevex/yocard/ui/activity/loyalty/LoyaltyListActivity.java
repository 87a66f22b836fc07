/*
 * Hosts a LoyaltyListFragment through the base wrapper's setFragment. It adds the fragment only on
 * first creation, so a recreated activity keeps the restored one.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.os.Bundle;

import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;

public class LoyaltyListActivity extends BaseFragmentWraperActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null) {
			setFragment(new LoyaltyListFragment());
		}
	}
}
