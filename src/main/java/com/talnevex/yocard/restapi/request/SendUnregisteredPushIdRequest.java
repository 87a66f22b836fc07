/*
 * Sends the server a push identifier for a device that has not registered. Along with it go the
 * same device description fields that RegisterRequest builds: device id, platform type, app and
 * code versions, OS version, language and device name. The context comes from App.get(), so no
 * caller context is needed. The reply is read as a plain BaseResponse.
 */
package com.talnevex.yocard.restapi.request;

import android.content.Context;
import android.os.Build;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.Constants;
import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.core.VolleyCallback;
import com.talnevex.yocard.util.DeviceHelper;

import java.util.Locale;

public class SendUnregisteredPushIdRequest extends BaseYocardRequest<BaseResponse> {

    private static final String REQUEST = "SendUnregisteredPushIdentifier";

    private static final String DEVICE_IDENTIFIER = "DeviceIdentifier";
    private static final String PLATFORM_TYPE = "PlatformType";
    private static final String APP_VERSION = "AppVersion";
    private static final String CODE_VERSION = "CodeVersion";
    private static final String OS_VERSION = "OsVersion";
    private static final String CULTURE = "Culture";
    private static final String DEVICE_TYPE = "DeviceType";
    private static final String PUSH_IDENTIFIER = "PushIdentifier";

    public SendUnregisteredPushIdRequest(String pushIdentifier, VolleyCallback<BaseResponse> callback) {
        // No addClientParams call is made. This request carries only the device fields below.
        super(REQUEST, BaseResponse.class, callback, callback);
        Context context = App.get();
        addParam(DEVICE_IDENTIFIER, Config.getDeviceId(context));
        // The platform type is the same string "2" that RegisterRequest sends. Keep the two in
        // step if it changes.
        addParam(PLATFORM_TYPE, Integer.toString(2));
        addParam(APP_VERSION, Constants.APP_VERSION_NAME);
        addParam(CODE_VERSION, DeviceHelper.getVersionCode(context));
        addParam(OS_VERSION, Build.VERSION.RELEASE);
        // Only the language code of the default locale is sent, for example "en" for en_US.
        addParam(CULTURE, Locale.getDefault().getLanguage());
        addParam(PUSH_IDENTIFIER, pushIdentifier);
        addParam(DEVICE_TYPE, DeviceHelper.getDeviceName());
    }
}
