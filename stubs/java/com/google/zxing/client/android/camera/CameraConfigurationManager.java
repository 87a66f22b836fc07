// Stand-in for zxing Android client com.google.zxing.client.android.camera.CameraConfigurationManager (not served by any registry); only the constructor its subclass calls.
package com.google.zxing.client.android.camera;

import android.content.Context;

public class CameraConfigurationManager {
    private final Context context;

    public CameraConfigurationManager(Context context) {
        this.context = context;
    }
}
