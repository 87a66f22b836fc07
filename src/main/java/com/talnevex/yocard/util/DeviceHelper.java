/*
 * Static device and app queries: the installed version code and name from PackageManager, SDK
 * level checks, whether any activity handles image capture, and a display name built from the
 * manufacturer and model. It also holds a list of model strings filled once when the class loads.
 */
package com.talnevex.yocard.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.talnevex.yocard.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeviceHelper {


    /**
     * Filled in the static block when the class loads. Being an ArrayList, contains() is a linear,
     * exact, case-sensitive string match.
     */
    public final static Collection<String> DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES = new ArrayList<String>();
    static {

        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-I9100");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-I9100T");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-I9210T");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-I9100M");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-I9108");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-I9100P");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SPH-D710");

        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-I9500");

        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-P3200");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-P3210");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("GT-P3220");

        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900S");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900F");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900H");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900I");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900K");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900L");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900M");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900A");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900T");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900V");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900R4");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900P");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("SM-G900W8");

        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("N9000");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("N9002");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("N9005");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("HTC One X");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("HTC One");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("HTC One 801e");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("HTC_PN071");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("HTC6500LVW");
        DISABLE_CONTINUOUS_FOCUS_FOR_DEVICES.add("HTCONE");
    }

    /**
     * Returns 0 when the package is not found; the exception is swallowed.
     */
    public static int getVersionCode(Context context) {
        int v = 0;
        try {
            v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }

    /**
     * Falls back to Constants.APP_VERSION_NAME and logs through Log.wtf when the package info is
     * missing.
     */
    public static String getVersionName(Context context) {
        String v = Constants.APP_VERSION_NAME;
        try {
            v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf("version", e);
        }
        return v;
    }

    /**
     * True on API level 11 and above.
     */
    public static boolean isNewApi() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /**
     * True on API level 15 and above.
     */
    public static boolean isICS() {
        return Build.VERSION.SDK_INT >= 15;
    }

    /**
     * True when at least one activity resolves ACTION_IMAGE_CAPTURE; flags 0 applies no extra
     * filtering.
     */
    public static boolean isCameraAvailable(Context cntx) {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = cntx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(cameraIntent, 0);
        return list.size() > 0;
    }

    /**
     * startsWith is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme X1", and
     * model "X1" also gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input and changes only the first character, leaving the rest as
     * is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

}
