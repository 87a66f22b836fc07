/*
 * Bluetooth capability checks used by the service, the requester and the receiver. The adapter
 * lookup feeds the enabled check, while LE support is read from the package manager's feature
 * list. Both checks return false rather than throwing when classes are missing or the platform is
 * too old.
 */
package com.talnevex.yocard.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BleUtils {

    /**
     * Returns null when the system has no Bluetooth service; callers must handle that.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static BluetoothAdapter getBluetoothAdapter(
            Context context) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(
                        Context.BLUETOOTH_SERVICE);

        return bluetoothManager == null
                ? null : bluetoothManager.getAdapter();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isBluetoothEnable(Context context) {
        boolean result = false;

        // A missing BluetoothManager class on older platforms raises NoClassDefFoundError, which
        // is caught so the method reports false.
        try {
            BluetoothAdapter adapter = getBluetoothAdapter(context);

            if (adapter != null && adapter.isEnabled()) {
                result = true;
            }

        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean isBleSupported(Context context) {
        boolean result = false;

        // Below API 18 the feature is not queried and the result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                result = context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE);

            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
