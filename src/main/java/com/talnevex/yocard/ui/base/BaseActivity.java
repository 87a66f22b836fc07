package com.talnevex.yocard.ui.base;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.talnevex.yocard.App;

/**
 * Base of the plain (no action bar) activities: marks the app open while visible and reports
 * the activity to the tracker, as BaseFragmentActivity does.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EasyTracker.getTracker().setContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.get().setAppOpen(true);
        EasyTracker.getTracker().trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.get().setAppOpen(false);
        EasyTracker.getTracker().trackActivityStop(this);
    }
}
