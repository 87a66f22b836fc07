/*
 * Reads the default SharedPreferences and writes single string or boolean values, routing every
 * write through commit().
 */
package com.talnevex.yocard.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class Preferences {
    public static final String IS_BLE_DIALOG_SHOWED = "IS_BLE_DIALOG_SHOWED";

    public static SharedPreferences from(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void set(SharedPreferences pref, String key, String value) {
         commit(pref.edit().putString(key, value));
    }

    public static void set(SharedPreferences pref, String key, Boolean value) {
        commit(pref.edit().putBoolean(key, value));
    }

    @SuppressLint("NewApi")
    public static void commit(SharedPreferences.Editor edit) {
        // apply() updates memory at once and writes to disk in the background. Older API levels
        // lack it, so they fall back to the synchronous commit().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        } else {
            edit.commit();
        }
    }
}
