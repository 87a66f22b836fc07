/*
 * Carries the client app's identity values: mobile number, current and old device identifiers,
 * version and security key. Gson maps each one from the JSON key named by the constants below. The
 * class declares no setters, so its getters expose whatever Gson fills in.
 */
package com.talnevex.yocard.entries;

import com.google.gson.annotations.SerializedName;

/**
 * Serialized with GSON.
 */
public class ClientApplicationIdentifier {
    private static final String VERSION_JSON_KEY = "Version";
    private static final String SECURITY_KEY_JSON_KEY = "SecurityKey";
    private static final String OLD_DEVICE_IDENTIFIER_JSON_KEY = "OldDeviceIdentifier";
    private static final String MOBILE_PHONE_NUMBER_JSON_KEY = "MobilePhoneNumber";
    private static final String DEVICE_IDENTIFIER_JSON_KEY = "DeviceIdentifier";

    @SerializedName(MOBILE_PHONE_NUMBER_JSON_KEY)
    private String mobilePhoneNumber;

    @SerializedName(DEVICE_IDENTIFIER_JSON_KEY)
    private String deviceIdentifier;

    @SerializedName(OLD_DEVICE_IDENTIFIER_JSON_KEY)
    private String oldDeviceIdentifier;

    @SerializedName(VERSION_JSON_KEY)
    private String version;

    @SerializedName(SECURITY_KEY_JSON_KEY)
    private String securityKey;

    public String getDeviceIdentifier() {
        return this.deviceIdentifier;
    }

    public String getMobilePhoneNumber() {
        return this.mobilePhoneNumber;
    }

    public String getOldDeviceIdentifier() {
        return this.oldDeviceIdentifier;
    }

    public String getSecurityKey() {
        return this.securityKey;
    }

    public String getVersion() {
        return this.version;
    }
}
