/*
 * Registers the device and user with the server. The constructor builds one flat set of params:
 * the identifier, a device and app description, the saved location if there is one, provider login
 * data when it is complete, and a verification code when one is given. The reply gives an optional
 * ErrorMessage and a Data block with the client application identifier and customer status.
 */
package com.talnevex.yocard.restapi.request;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.Constants;
import com.talnevex.yocard.bluetooth.BleUtils;
import com.talnevex.yocard.entries.ClientApplicationIdentifier;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.entity.ErrorMessage;
import com.talnevex.yocard.ui.activity.map.utils.LocationHelper;
import com.talnevex.yocard.util.DeviceHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class RegisterRequest extends BaseYocardRequest<RegisterRequest.RegisterResponse> {

    private static final String REQUEST = "Register";

    private static final String IDENTIFIER = "Identifier";
    private static final String DEVICE_IDENTIFIER = "DeviceIdentifier";
    private static final String PLATFORM_TYPE = "PlatformType";
    private static final String APP_VERSION = "AppVersion";
    private static final String CODE_VERSION = "CodeVersion";
    private static final String OS_VERSION = "OsVersion";
    private static final String CULTURE = "Culture";
    private static final String IS_SUPPORT_BLE = "isSupportBLE";
    private static final String DEVICE_TYPE = "DeviceType";
    private static final String GEO_LATITUDE = "GeoLatitude";
    private static final String GEO_LONGITUDE = "GeoLongitude";
    private static final String PROVIDER_PLATFORM_ID = "ProviderPlatformId";
    private static final String PROVIDER_USER_ID = "ProviderUserId";
    private static final String PROVIDER_ACCESS_TOKEN = "ProviderAccessToken";
    private static final String VERIFICATION_CODE = "VerificationCode";

    private static final String CLIENT_APPLICATION_IDENTIFIER_JSON_KEY = "ClientApplicationIdentifier";
    private static final String CUSTOMER_STATUS_JSON_KEY = "CustomerStatus";

    /**
     * This value is sent as ProviderPlatformId whenever provider credentials are attached.
     */
    private static final int FACEBOOK_PROVIDER_PLATFORM_ID = 1;

    /**
     * Data is a non-static inner class. Gson fills its two fields from the keys named by the
     * constants above.
     */
    public class Data {

        @SerializedName(CLIENT_APPLICATION_IDENTIFIER_JSON_KEY)
        private ClientApplicationIdentifier clientApplicationIdentifier;

        @SerializedName(CUSTOMER_STATUS_JSON_KEY)
        Integer customerStatus;

        public Integer getCustomerStatus() {
            return customerStatus;
        }

        public ClientApplicationIdentifier getClientApplicationIdentifier() {
            return clientApplicationIdentifier;
        }
    }

    /**
     * Unlike most responses here, this one does not extend BaseResponse. Errors come only through
     * getErrorMessage(), and getData() is null when the reply has no "Data" key.
     */
    public static class RegisterResponse{

        @SerializedName("ErrorMessage")
        private ErrorMessage errorMessage;

        @SerializedName("Data")
        private Data data;

        public ErrorMessage getErrorMessage() {
            return errorMessage;
        }

        public Data getData() {
            return data;
        }
    }

    public RegisterRequest(Context context, String email, String providerUserId, 
            String providerAccessToken, String verificationCode, RequestCallback<RegisterResponse> callback) {

        // This constructor never calls addClientParams. The device fields below are added here
        // instead.
        super(REQUEST, RegisterResponse.class, callback);

        // The email is sent as Identifier even when it is null or empty.
        addParam(IDENTIFIER, email);

        addParam(DEVICE_IDENTIFIER, Config.getDeviceId(context));
        // The platform type is sent as the string "2", not as an int.
        addParam(PLATFORM_TYPE, Integer.toString(2));
        addParam(APP_VERSION, Constants.APP_VERSION_NAME);
        addParam(CODE_VERSION, DeviceHelper.getVersionCode(context));
        addParam(OS_VERSION, Build.VERSION.RELEASE);
        // This sends only the language part of the default locale, so en_US is sent as "en".
        addParam(CULTURE, Locale.getDefault().getLanguage());
        // BLE support is checked against the application context from App.get(), not against the
        // context passed in.
        addParam(IS_SUPPORT_BLE, BleUtils.isBleSupported(App.get().getApplicationContext()));
        addParam(DEVICE_TYPE, DeviceHelper.getDeviceName());

        // This reads the saved location, which is a different source from
        // LocationHelper.get().getLastLocation() used by GetOfferRequest. Latitude and longitude
        // are sent together or not at all.
        Location lastLocation = LocationHelper.getLastSavedLocation(context);
        if (lastLocation != null) {
            addParam(GEO_LATITUDE, lastLocation.getLatitude());
            addParam(GEO_LONGITUDE, lastLocation.getLongitude());
        }

        // All three provider params are sent only when both the user id and the token are
        // non-empty. TextUtils.isEmpty is true for both null and "". If either value is missing,
        // none of the three are sent.
        if (!TextUtils.isEmpty(providerUserId) && !TextUtils.isEmpty(providerAccessToken)) {
            addParam(PROVIDER_PLATFORM_ID, FACEBOOK_PROVIDER_PLATFORM_ID);
            addParam(PROVIDER_USER_ID, providerUserId);
            addParam(PROVIDER_ACCESS_TOKEN, providerAccessToken);
        }

        // An empty or null verification code is left out instead of being sent as an empty value.
        if (!TextUtils.isEmpty(verificationCode)) {
            addParam(VERIFICATION_CODE, verificationCode);
        }

    }
}
