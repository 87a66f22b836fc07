// Stand-in for GCM's client library com.google.android.gcm.GCMRegistrar (not served by any registry): keeps the registration state in SharedPreferences; registering is answered at once with a local id.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    /** Every device counts as supported. */
    public static void checkDevice(Context context) {
    }

    /** The push receiver is not part of the stand-in, so there is nothing to check. */
    public static void checkManifest(Context context) {
    }

    /** The registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Stands in for the round trip to the push service: stores a new registration id. */
    public static void register(Context context, String... senderIds) {
        prefs(context).edit().putString(PROPERTY_REG_ID, "stub-" + UUID.randomUUID()).commit();
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    public static void onDestroy(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
