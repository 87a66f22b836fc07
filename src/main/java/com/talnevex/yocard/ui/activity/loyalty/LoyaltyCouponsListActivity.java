package com.talnevex.yocard.ui.activity.loyalty;

import android.os.Bundle;

import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;

/**
 * Hosts a LoyaltyCouponsListFragment that receives the launching intent's extras, such as the
 * category id, as its arguments. A fragment is created only on a first launch, not when restoring
 * saved state.
 */
public class LoyaltyCouponsListActivity extends BaseFragmentWraperActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LoyaltyCouponsListFragment fragment = new LoyaltyCouponsListFragment();
            fragment.setArguments(getIntent().getExtras());

            setFragment(fragment);
        }
    }
}
