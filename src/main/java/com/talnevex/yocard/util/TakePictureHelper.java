/*
 * Builds a destination file for a photo and launches the system camera to write a full-size image
 * there. The result goes back to a fragment under request code 2.
 */
package com.talnevex.yocard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

public class TakePictureHelper {

    public static final int REQUEST_CHECK_IMAGE_CAPTURE = 2;
    public static final String CHECK_IMAGE_FILE_NAME = "check_image.jpg";

    /**
     * Uses the external storage root when it is mounted and the app cache directory otherwise. For
     * example, "check_image.jpg" becomes that root plus "/check_image.jpg". Only a path is built;
     * no file is created.
     */
    public static File getSelectedImageUri(Context context, String fileName) {
        File path = null;
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            path = new File(Environment.getExternalStorageDirectory(), fileName);
        } else {
            path = new File(context.getCacheDir(), fileName);
        }
        return path;
    }

    /**
     * EXTRA_OUTPUT points the camera app at currPath, so the photo lands in that file, and the
     * fragment's onActivityResult receives REQUEST_CHECK_IMAGE_CAPTURE.
     */
    public static void dispatchTakePictureIntent(File currPath, Fragment fragment) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currPath));
        // Start the image capture intent to take photo
        fragment.startActivityForResult(takePictureIntent, REQUEST_CHECK_IMAGE_CAPTURE);

    }

}
