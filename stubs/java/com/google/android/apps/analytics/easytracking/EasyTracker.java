// Stand-in for Google Analytics v1 EasyTracker (com.google.android.apps.analytics.easytracking, not served by any registry): accepts the calls and writes them to the log; nothing is sent.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final EasyTracker sTracker = new EasyTracker();

    private Context mContext;
    private int mPending;

    public static EasyTracker getTracker() {
        return sTracker;
    }

    public void setContext(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }

    public void trackActivityStart(Activity activity) {
        track("activity start: " + activity.getClass().getSimpleName());
    }

    public void trackActivityStop(Activity activity) {
        track("activity stop: " + activity.getClass().getSimpleName());
    }

    public void trackEvent(String category, String action, String label, int value) {
        track("event: " + category + "/" + action + "/" + label + "/" + value);
    }

    /** Hands the pending hits over; the stand-in only forgets them. */
    public void dispatch() {
        Log.v(TAG, "dispatch " + mPending + " hits");
        mPending = 0;
    }

    private void track(String hit) {
        mPending++;
        Log.v(TAG, hit);
    }
}
