/*
 * Subclasses the ZXing camera configuration manager and passes the context straight through,
 * adding no behaviour.
 */
package com.google.android.cropimage;

import android.content.Context;

import com.google.zxing.client.android.camera.CameraConfigurationManager;

public class CameraConfigManager extends CameraConfigurationManager {

	public CameraConfigManager(Context context) {
		super(context);

	}
}
