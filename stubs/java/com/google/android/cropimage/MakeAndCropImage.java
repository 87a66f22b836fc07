// Stand-in for the crop library's com.google.android.cropimage.MakeAndCropImage (missing from the vendored copy): takes a photo (mode 1) or picks one (mode 2), then crops it into the output file like CropImage.
package com.google.android.cropimage;

import android.app.Activity;
import android.net.Uri;

public class MakeAndCropImage extends CropImage {

    /** output may be null: the image then goes to a file in the cache directory. */
    public static void startForResult(Activity activity, Uri output, int mode, int requestCode) {
        activity.startActivityForResult(intent(activity, MakeAndCropImage.class, output, mode), requestCode);
    }

    @Override
    protected boolean alwaysAcquire() {
        return true;
    }
}
