/*
 * Hosts InboxCategoryFragment in the wrapper activity, adding it only on first creation, since on
 * recreation the framework restores it.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.os.Bundle;

import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;

public class InboxCategoryActivity extends BaseFragmentWraperActivity {

    @Override
    protected void onCreate(Bundle savedInstantState) {
        super.onCreate(savedInstantState);
        if (savedInstantState == null) {
            setFragment(new InboxCategoryFragment());
        }
    }

}
