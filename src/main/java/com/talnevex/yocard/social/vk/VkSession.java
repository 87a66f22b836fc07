package com.talnevex.yocard.social.vk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnevex.yocard.social.oauth.AccessToken;

/**
 * The VK access token kept in SharedPreferences. Stored expiry and access time are in
 * milliseconds, so a token is expired once now - accessTime exceeds expires.
 */
public class VkSession {
    private static final String PREFS_NAME = "Vk:Settings";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_EXPIRES = "expires_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCESS_TIME = "access_time";

    private final SharedPreferences mPrefs;

    public VkSession(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * null when no token is stored.
     */
    public AccessToken getAccessToken() {
        String token = mPrefs.getString(KEY_TOKEN, null);
        if (token == null) {
            return null;
        }
        return new AccessToken(token, mPrefs.getLong(KEY_EXPIRES, 0), mPrefs.getString(KEY_USER_ID, null),
                mPrefs.getLong(KEY_ACCESS_TIME, 0));
    }

    /**
     * A token without access time was just parsed from the login redirect, whose expires_in is in
     * seconds: it is stamped with the current time and its expiry converted to milliseconds.
     */
    public void saveAccessToken(AccessToken accessToken) {
        long accessTime = accessToken.getAccessTime();
        long expires = accessToken.getExpires();
        if (accessTime == 0) {
            accessTime = System.currentTimeMillis();
            expires *= 1000;
        }
        mPrefs.edit()
                .putString(KEY_TOKEN, accessToken.getToken())
                .putLong(KEY_EXPIRES, expires)
                .putString(KEY_USER_ID, accessToken.getUserId())
                .putLong(KEY_ACCESS_TIME, accessTime)
                .commit();
    }

    public void resetAccessToken() {
        mPrefs.edit().clear().commit();
    }
}
