// Stand-in for Google Analytics v1 TrackedListActivity (com.google.android.apps.analytics.easytracking, not served by any registry): a ListActivity that reports its start and stop to EasyTracker.
package com.google.android.apps.analytics.easytracking;

import android.app.ListActivity;
import android.os.Bundle;

public class TrackedListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EasyTracker.getTracker().setContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getTracker().trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getTracker().trackActivityStop(this);
    }
}
