/*
 * Static helpers that send intents to BleService. The start, restart and background-mode requests
 * are sent only on SDK 18+ with Bluetooth enabled. The stop request is sent in every case.
 */
package com.talnevex.yocard.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BleServiceRequester {
    /**
     * No action is set, so the service only performs its bind step.
     */
    public static void startBleService(Context context) {
        if (isNeedWorkWithBle(context)) {
            Intent intent = new Intent(
                    context,
                    BleService.class);
            context.startService(intent);
        }
    }

    public static void changeBleBackgroundMode(Context context) {
        if (isNeedWorkWithBle(context)) {
            Intent intent = new Intent(context, BleService.class);
            intent.setAction(BleService.CHANGE_BACKGROUND_MODE_BLE_SERVICE_ACTION);
            context.startService(intent);
        }
    }

    public static void restartBleService(Context context) {
        if (isNeedWorkWithBle(context)) {
            Intent intent = new Intent(
                    context,
                    BleService.class);
            intent.setAction(BleService.RESTART_BLE_SERVICE_ACTION);
            context.startService(intent);
        }
    }

    /**
     * Stops the service regardless of SDK or Bluetooth state, so its onDestroy unbinds the beacon
     * manager.
     */
    public static void stopBleService(Context context) {
        Intent intent = new Intent(
                context,
                BleService.class);
        intent.setAction(BleService.STOP_BLE_SERVICE_ACTION);
        context.stopService(intent);
    }

    /**
     * Same SDK 18 and Bluetooth checks that BleService applies before dispatching an action.
     */
    private static boolean isNeedWorkWithBle(Context context) {
        return Build.VERSION.SDK_INT >= 18
                && BleUtils.isBluetoothEnable(context);
    }
}
