package com.talnevex.yocard.ui.activity.tab;

import android.os.Bundle;

import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;

public class AddNewActivity extends BaseFragmentWraperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole screen is AddNewFragment; this activity only hosts it.
        if (savedInstanceState == null) {
            setFragment(new AddNewFragment());
        }
    }

}
