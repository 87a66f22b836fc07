/*
 * Wraps the app's default SharedPreferences in static getters and setters for registration data, a
 * verification-code flag, the offers update time and push identifiers. The preferences handle is
 * fetched once in the static initializer from App.get(), so the first use of the class relies on
 * that already yielding a usable context. Each setter opens an editor, writes a single key and
 * hands the editor to commit, which picks asynchronous or synchronous persistence by API level.
 * Getters read with fixed defaults: null for registration strings, an empty string for push
 * identifiers and false for the flag.
 */
package com.talnevex.yocard.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.talnevex.yocard.App;

import java.util.Date;

public class SharedPrefFacade {

    public static final String PUSH_IDENTIFIER_PREF_NAME = "push_identifier_pref";
    /**
     * Shared by all static methods; it is assigned once at class load and never reassigned.
     */
    private static SharedPreferences sharedPref;
    private static final String KEY_PROVIDER_USER_ID = "provider_user_id";
    private static final String KEY_PROVIDER_ACCESS_TOKEN = "reg_provider_access_token";
    private static final String KEY_IDENTIFIER = "reg_identifier";
    public static final String KEY_IS_NEED_VERIFICATION_CODE = "is_need_verification_code";
    public static final String KEY_OFFERS_UPDATE_DATE = "offers_update_date";
    private static final String KEY_SERVER_PUSH_IDENTIFIER = "server_push_identifier";
    private static final String KEY_IS_UNREGISTERED_PUSH_iD_SENDED = "is_unregistered_push_id_sended";
    private static final String KEY_UNREGISTERED_PUSH_IDENTIFIER = "unregistered_push_identifier";

    static {
        Context context = App.get();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * apply() on API 9 and later updates memory at once and writes to disk in the background
     * without a result. commit() blocks and returns a success flag, which is ignored here.
     * SuppressLint silences the API check that the runtime branch already covers.
     */
    @SuppressLint("NewApi")
	public static void commit(SharedPreferences.Editor edit) {
        if (Build.VERSION.SDK_INT >= 9)
            edit.apply();
        else
            edit.commit();
    }

    /**
     * Stores milliseconds since the epoch; a null date throws NullPointerException before anything
     * is written.
     */
    public static void setOffersUpdateDate(Date date) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(KEY_OFFERS_UPDATE_DATE, date.getTime());
        commit(editor);
    }

    /**
     * 0 serves as the "never set" marker, so a missing key gives null. A date stored at exactly
     * the epoch also reads back as null.
     */
    public static Date getOffersUpdateDate() {
        long mills = sharedPref.getLong(KEY_OFFERS_UPDATE_DATE, 0);
        if (mills == 0)
            return null;
        return new Date(mills);
    }

    public static void setNeedVerificationCode(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_IS_NEED_VERIFICATION_CODE, value);
        commit(editor);
    }

    public static boolean isNeedVerificationCode() {
        return sharedPref.getBoolean(KEY_IS_NEED_VERIFICATION_CODE, false);
    }

    public static void setRegIdentifier(String identifier) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_IDENTIFIER, identifier);
        commit(editor);
    }

    public static void setRegProviderUserId(String userId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_PROVIDER_USER_ID, userId);
        commit(editor);
    }

    public static void setRegProviderAccessToken(String token) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_PROVIDER_ACCESS_TOKEN, token);
        commit(editor);
    }

    public static String getRegIdentifier() {
        return sharedPref.getString(KEY_IDENTIFIER, null);
    }

    public static String getRegProviderUserId() {
        return sharedPref.getString(KEY_PROVIDER_USER_ID, null);
    }

    public static String getRegProviderAccessToken() {
        return sharedPref.getString(KEY_PROVIDER_ACCESS_TOKEN, null);
    }

    public static void setServerPushIdentifier(String pushIdentifier) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_SERVER_PUSH_IDENTIFIER, pushIdentifier);
        commit(editor);
    }

    public static String getServerPushIdentifier() {
        // Unlike the registration getters, this defaults to an empty string rather than null, so
        // an absent id reads as "".
        return sharedPref.getString(KEY_SERVER_PUSH_IDENTIFIER, "");
    }

    /**
     * Once the key is removed, getServerPushIdentifier falls back to the empty string again.
     */
    public static void removeServerPushIdentifier() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(KEY_SERVER_PUSH_IDENTIFIER);
        commit(editor);
    }

    public static void setUnregisteredPushIdentifier(String unregisteredPushIdentifier) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_UNREGISTERED_PUSH_IDENTIFIER, unregisteredPushIdentifier);
        commit(editor);
    }

    public static String getUnregisteredPushIdentifier() {
        return sharedPref.getString(KEY_UNREGISTERED_PUSH_IDENTIFIER, "");
    }

}
