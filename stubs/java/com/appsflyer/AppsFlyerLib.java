// Stand-in for AppsFlyer (com.appsflyer.AppsFlyerLib, not served by any registry): accepts the tracking call.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    public static void sendTracking(Context context) {
        Log.v("AppsFlyerLib", "sendTracking " + context.getPackageName());
    }
}
