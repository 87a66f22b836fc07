/*
 * Receives a broadcast and starts or stops BleService depending on whether BLE is supported and
 * Bluetooth is on.
 */
package com.talnevex.yocard.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talnevex.yocard.util.Logger;

public class BluetoothStateReceiver
        extends BroadcastReceiver {
    public static final String TAG =
            BluetoothStateReceiver.class.getSimpleName();

    public void onReceive(Context context, Intent intent) {
        // Below SDK 18 the broadcast is only logged; the service is neither started nor stopped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.w(
                    TAG,
                    "Not supported prior to SDK 18.  Method invocation will be ignored");
        } else if (BleUtils.isBleSupported(context)
                && BleUtils.isBluetoothEnable(context)) {
            BleServiceRequester.startBleService(context);
        } else {
            // Either missing LE support or Bluetooth being off stops the service, which releases
            // the beacon manager.
            BleServiceRequester.stopBleService(context);
        }
    }
}
