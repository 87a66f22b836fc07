package com.talnevex.yocard.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdHelper {

    /**
     * Get unique device identifier. IMEI is tried first; when it is
     * not available, fallback identifiers are used
     * @param context Context
     * @return device identifier or empty string
     */
    public static String getDeviceIdUnique(Context context){
        String deviceId = "";

        try {
            deviceId = getDeviceIdTm(context);

            // An identifier made only of zeros, such as "000000000000000", counts as missing.
            if (TextUtils.isEmpty(deviceId) || deviceId.replace("0", "").length() <= 0) {
                deviceId = getDeviceIdAndroid(context);
                // This particular value is treated as unusable and falls through to the MAC
                // address.
                if (TextUtils.isEmpty(deviceId) || deviceId.equals("9774d56d682e549c")) {
                    String s = getDeviceMacAddress(context);
                    if ( ! TextUtils.isEmpty(s)) {
                        // Hardware addresses are hashed rather than returned as they are.
                        deviceId = getMD5Hash(s);
                    } else {
                        s = getDeviceBluetoothAddress();
                        if ( ! TextUtils.isEmpty(s)) {
                            deviceId = getMD5Hash(s);
                        } else {
                            deviceId = getDeviceIdPseudo();
                            // isDigitsOnly is true for an empty string, so below API 9 the result
                            // is "".
                            if (TextUtils.isDigitsOnly(deviceId)) {
                                deviceId = "";
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any failure, such as a refused permission or a null system service, gives "".
            deviceId = "";
        }

        return deviceId;
    }

    /**
     * Get Pseudo device identifier
     * @return device id
     */
    public static String getDeviceIdPseudo(){
        String tstr = "";

        if (android.os.Build.VERSION.SDK_INT >= 9) {
            tstr = tstr + Build.SERIAL; // API>8
            // Appends seven digits, each the last digit of one Build field's length. A
            // 12-character PRODUCT contributes 2.
            tstr = tstr + "::" +(Build.PRODUCT.length()%10)+(Build.BOARD.length()%10)+(Build.BRAND.length()%10)+(Build.CPU_ABI.length()%10)+(Build.DEVICE.length()%10)+(Build.MANUFACTURER.length()%10)+(Build.MODEL.length()%10);
        }
        return tstr;
    }

    /**
     * Get Android ID device identifier
     * @return device id
     */
    public static String getDeviceIdAndroid(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     *Get IMEI device identifier
     * @param context Context
     * @return device id
     */
    public static String getDeviceIdTm(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /***
     * Get Wi-Fi MAC address
     * @param context Context
     * @return String format AA:BB:CC:DD:EE:FF
     */
    public static String getDeviceMacAddress(Context context){
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * Get Bluetooth Device Address
     * @return String format AA:BB:CC:DD:EE:FF
     */
    public static String getDeviceBluetoothAddress(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.getAddress();
    }

    /**
     * Get MD5 Hash
     * @param input Input String
     * @return md5 hash
     */
    public static String getMD5Hash(String input){
        String md5 = null;

        // null or empty input returns null.
        if(TextUtils.isEmpty(input))
            return md5;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // length() equals the byte count only for single-byte characters, as in MAC address
            // text.
            digest.update(input.getBytes(), 0, input.length());
            BigInteger bigInt = new BigInteger(1, digest.digest());
            // toString(16) drops leading zeros, so the hash can have fewer than 32 hex digits.
            md5 = bigInt.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }
}
