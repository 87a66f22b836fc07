/*
 * Hosts ClientsListFragment, adding it only on first creation because after recreation the
 * framework restores the existing fragment, and adding it again would duplicate it.
 */
package com.talnevex.yocard.ui.activity.retailer;

import android.os.Bundle;

import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;

public class ClientsListActivity extends BaseFragmentWraperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            setFragment(new ClientsListFragment());
        }
    }

}
