/*
 * Stores app settings as static getter and setter pairs grouped by nested class. Most of them read
 * and write one private SharedPreferences file named by PREFERENCES_KEY, but Acra writes to the
 * default shared preferences file. Every write uses commit(), which saves synchronously and blocks
 * the caller until the write finishes. Each getter supplies its own default for a missing key, so
 * an unset flag can read as true or false depending on the key. Help flags are stored under one
 * key per element, built from a prefix and the element name.
 */
package com.talnevex.yocard.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Application preferences provider.
 */
public final class PreferencesProvider {

    /**
     * SharedPreferences key
     */
    public static final String PREFERENCES_KEY = "com.talnevex.yocard";

    public static final String PREFERENCES_CHANGED = "preferences_changed";

    public static class Acra {
        public static void setEnabled(Context pContext, boolean pEnable) {
            // This uses the default shared preferences, not the PREFERENCES_KEY file, so anything
            // reading "acra.enable" must look in the default file.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
            // commit() writes synchronously and returns only after saving, so the new value is on
            // disk before this method returns.
            prefs.edit().putBoolean("acra.enable", pEnable).commit();
        }
    }

    public static class Application {
        private final static String KEY_SCAN_URL_ON_START = "key_scan_url_on_start";
        private final static String KEY_ASKING_WHEN_REDEEM_COUPON = "key_asking_when_redeem_coupon";

        public static void setAskingWhenRedeemCoupon(Context pContext, boolean pAskingWhenRedeemCoupon) {
            SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_ASKING_WHEN_REDEEM_COUPON, pAskingWhenRedeemCoupon).commit();
        }

        public static Boolean getAskingWhenRedeemCoupon(Context pContext) {
            SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            // Defaults to true, so asking stays on until it is explicitly set to false.
            return prefs.getBoolean(KEY_ASKING_WHEN_REDEEM_COUPON, true);
        }

        public static void setScanQrOnStart(Context pContext, String pLink) {
            SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            // On Android, putString with a null value acts like remove, so passing null clears the
            // stored link just as removeScanQrOnStart does.
            prefs.edit().putString(KEY_SCAN_URL_ON_START, pLink).commit();
        }

        public static void removeScanQrOnStart(Context pContext) {
            SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            prefs.edit().remove(KEY_SCAN_URL_ON_START).commit();
        }

        public static String getScanQROnStart(Context pContext) {
            SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            // Returns null when no link was set or after it was removed, so null means there is
            // nothing pending to scan.
            return prefs.getString(KEY_SCAN_URL_ON_START, null);
        }

        /**
         * Unlike the other keys in this class, this one is public, so code outside this class can
         * refer to the same stored entry.
         */
        public static final String KEY_ASK_LIFE_CONFIRMATION_CODE = "key_ask_life_confirmation_code";

        public static void setAskLifeConfirmationCode(Context pContext, boolean pAsk) {
            SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_ASK_LIFE_CONFIRMATION_CODE, pAsk).commit();
        }

        public static Boolean getAskLifeConfirmationCode(Context pContext) {
            SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            // Defaults to false, the opposite of the redeem-coupon default, so the confirmation
            // code is not asked for until it is turned on.
            return prefs.getBoolean(KEY_ASK_LIFE_CONFIRMATION_CODE, false);
        }

        public static class AskLifeConfirmationPhone {
            private final static String KEY_ASK_LIFE_CONFIRMATION_PHONE = "key_ask_life_confirmation_phone";

            public static void set(Context pContext, String pPhone) {
                SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
                prefs.edit().putString(KEY_ASK_LIFE_CONFIRMATION_PHONE, pPhone).commit();
            }

            public static String get(Context pContext) {
                SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
                // Returns null when no phone has been stored.
                return prefs.getString(KEY_ASK_LIFE_CONFIRMATION_PHONE, null);
            }
        }

    }

    public static class Help {

        /**
         * Prefix for the per-element help keys; for pName "Offers" the stored key is this prefix
         * followed by "offers".
         */
        private final static String KEY_SHOW_HELP_ = "key_show_help_";

        /**
         * Sets help visibility preferences.
         *
         * @param appContext Application context.
         * @param pName      Name of element.
         * @param pShow      "true" if helps should be shown and "false" otherwise.
         */
        public static void setShowHelp(Context appContext, String pName, boolean pShow) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            // The name is lowercased, so "Offers" and "offers" share one flag; a null pName throws
            // NullPointerException before anything is written.
            prefs.edit().putBoolean(KEY_SHOW_HELP_ + pName.toLowerCase(), pShow).commit();
        }

        /**
         * Checks if help needs to be opened.
         *
         * @param appContext Application context.
         * @param pName      Name of element.
         * @return Returns "true" if help should be opened and "false" otherwise.
         */
        public static Boolean getShowHelp(Context appContext, String pName) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            // Defaults to true, so help is shown for every element until setShowHelp stores false
            // for it.
            return prefs.getBoolean(KEY_SHOW_HELP_ + pName.toLowerCase(), true);
        }

    }
}
