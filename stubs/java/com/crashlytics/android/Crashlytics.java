// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, not served by any registry): accepts the start call.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.v("Crashlytics", "start");
    }
}
