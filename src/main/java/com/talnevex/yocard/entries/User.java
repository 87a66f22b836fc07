package com.talnevex.yocard.entries;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talnevex.yocard.App;
import com.talnevex.yocard.R;
import com.talnevex.yocard.util.SharedPrefFacade;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registered user of the app, kept in the "com.talnevex.yocard.user" preferences. get() is
 * null until a registration stored one. Setters write through to the preferences.
 */
public class User {

    private static final String PREFERENCES_NAME = "com.talnevex.yocard.user";
    private static final String KEY_CLIENT_APP_IDENTIFIER = "client_app_identifier";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CUSTOMER_ID = "customer_id";
    /**
     * The key older versions kept the identifier under (DatabaseHelper migrates it).
     */
    private static final String KEY_IDENTIFIER = "phone";
    /**
     * Written by PinCodeFragment.
     */
    private static final String KEY_PINCODE_HASH = "pincode_hash_key";

    /**
     * Customer statuses: confirmed, locked by the server, deactivated.
     */
    private static final int STATUS_CONFIRMED = 1;
    private static final int STATUS_LOCKED = 3;
    private static final int STATUS_DEACTIVATED = 4;

    private static User instance;

    private JSONObject clientAppIdentifier;
    private int status;
    private int customerId = -1;
    private String identifier;

    private User() {
    }

    public static synchronized User get() {
        if (instance == null) {
            instance = load(App.get());
        }
        return instance;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
    }

    private static User load(Context context) {
        SharedPreferences pref = getPreferences(context);
        String json = pref.getString(KEY_CLIENT_APP_IDENTIFIER, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        User user = new User();
        try {
            user.clientAppIdentifier = new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
        user.status = pref.getInt(KEY_STATUS, 0);
        user.customerId = pref.getInt(KEY_CUSTOMER_ID, -1);
        user.identifier = pref.getString(KEY_IDENTIFIER, null);
        return user;
    }

    /**
     * Builds the user from the Register reply. Nothing is stored until set() is called. The
     * identifier is the one just registered with.
     */
    public static User init(ClientApplicationIdentifier identifier, Integer customerStatus) {
        User user = new User();
        user.clientAppIdentifier = new JSONObject();
        try {
            user.clientAppIdentifier.put("MobilePhoneNumber", identifier.getMobilePhoneNumber());
            user.clientAppIdentifier.put("DeviceIdentifier", identifier.getDeviceIdentifier());
            user.clientAppIdentifier.put("OldDeviceIdentifier", identifier.getOldDeviceIdentifier());
            user.clientAppIdentifier.put("Version", identifier.getVersion());
            user.clientAppIdentifier.put("SecurityKey", identifier.getSecurityKey());
        } catch (JSONException e) {
            // only string values are put
        }
        user.status = customerStatus != null ? customerStatus : 0;
        user.identifier = SharedPrefFacade.getRegIdentifier();
        return user;
    }

    /**
     * Stores the user and makes it the current one.
     */
    public static synchronized void set(Context context, User user) {
        instance = user;
        user.save(context);
    }

    /**
     * Logout: forgets the stored user and its PIN.
     */
    public static synchronized void remove(Context context) {
        instance = null;
        getPreferences(context).edit()
                .remove(KEY_CLIENT_APP_IDENTIFIER)
                .remove(KEY_STATUS)
                .remove(KEY_CUSTOMER_ID)
                .remove(KEY_IDENTIFIER)
                .remove(KEY_PINCODE_HASH)
                .commit();
    }

    /**
     * Drops the cached user only; the next get() reads it again.
     */
    public static synchronized void dismiss() {
        instance = null;
    }

    /**
     * The PIN lock is on when the preference is checked and a PIN has been set.
     */
    public static boolean isPinEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_pin_code_to_access_app", false)
                && !TextUtils.isEmpty(getPreferences(context).getString(KEY_PINCODE_HASH, null));
    }

    private void save(Context context) {
        getPreferences(context).edit()
                .putString(KEY_CLIENT_APP_IDENTIFIER, clientAppIdentifier.toString())
                .putInt(KEY_STATUS, status)
                .putInt(KEY_CUSTOMER_ID, customerId)
                .putString(KEY_IDENTIFIER, identifier)
                .commit();
    }

    /**
     * The object every authenticated request sends as "clientApplicationIdentifier".
     */
    public JSONObject getClientAppIdentifier() {
        return clientAppIdentifier;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        getPreferences(App.get()).edit().putInt(KEY_STATUS, status).commit();
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
        getPreferences(App.get()).edit().putInt(KEY_CUSTOMER_ID, customerId).commit();
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
        getPreferences(App.get()).edit().putString(KEY_IDENTIFIER, identifier).commit();
    }

    public boolean isVerified() {
        return status == STATUS_CONFIRMED;
    }

    public boolean isUserEnabled() {
        return status != STATUS_LOCKED && status != STATUS_DEACTIVATED;
    }

    /**
     * Why the user is disabled, for a toast.
     */
    public String getUserMessage(Context context) {
        return context.getString(R.string.user_locked_text);
    }
}
