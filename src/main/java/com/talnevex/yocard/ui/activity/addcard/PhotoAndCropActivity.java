/*
 * Puts an image into the file behind a caller-supplied MediaStore.EXTRA_OUTPUT uri and crops it
 * there. EXTRA_PICKER selects the gallery (PICKER_FILE) or the camera (PICKER_PHOTO, also the
 * default). A camera shot is written straight to the uri, while a gallery pick is copied onto the
 * uri's path; both then go to CropImage. A successful crop ends with RESULT_OK and the original
 * intent, and any cancelled step finishes without a result.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.ui.tools.FileUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.google.android.cropimage.CropImage;

import java.io.File;

public class PhotoAndCropActivity extends Activity {

    public static final String EXTRA_PICKER = "extra_picker";

    public static final int PICKER_PHOTO = 100;
    public static final int PICKER_FILE = 200;

    /**
     * Key under which a selected file is to be reported.
     */
    public static final String EXTRA_FILE_SELECTED = "fileSelected";

    private final int PICK_FROM_CAMERA = 2;
    private final int CROP_FROM_CAMERA = 3;
    private final int PICK_FROM_GALLERY = 4;

    private Uri mImageUri;

    private int mScreenWidth;
    private int mScreenHeight;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an output uri there is nowhere to store the image, so the activity stops at
        // once.
        mImageUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        final int picker = getIntent().getIntExtra(EXTRA_PICKER, PICKER_PHOTO);

        if (mImageUri == null) {
            Toast.makeText(getApplicationContext(), "Uri not set!", Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }

        // get screen size
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // Rotations 0 and 90 keep the reported width and height, while 180 and 270 swap them.
        if (display.getRotation() == Surface.ROTATION_0
                || display.getRotation() == Surface.ROTATION_90) {
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
        } else {
            mScreenWidth = display.getHeight();
            mScreenHeight = display.getWidth();
        }

        switch (picker) {
            case PICKER_FILE:
                getFile();
                break;
            case PICKER_PHOTO:
            default:
                takePhoto();
                break;
        }
    }

    /**
     * open gallery to pick a photo.
     */
    private void getFile() {
        final Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_FROM_GALLERY);
    }

    /**
     * start native intent for take new photo
     */
    private void takePhoto() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        try {
            // The camera app writes its image to mImageUri through EXTRA_OUTPUT, so no image data
            // comes back in the result intent.
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            // no camera app available
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Error init camera, try later!", Toast.LENGTH_SHORT).
                    show();
            finish();
        }
    }

    /**
     * start cropping photo
     */
    private void cropPhoto() {
        // Crops the file at mImageUri and reports back under CROP_FROM_CAMERA.
        CropImage.startForResult(this, mImageUri, 1, CROP_FROM_CAMERA);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Builds that are not release builds show native heap figures after every result.
        if (!Config.isRelease()) {
            EmoToast.makeText(this, EmoToast.EMOTION_HAPPY, Utils.checkNativeHeap(),
                    Toast.LENGTH_LONG).show();
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CROP_FROM_CAMERA:
                    // Returns the caller's own intent, so the caller gets back the same
                    // EXTRA_OUTPUT uri, now holding the cropped image.
                    setResult(RESULT_OK, getIntent());
                    finish();
                    break;
                case PICK_FROM_CAMERA:
                    // The image has been saved to the output uri, crop it
                    cropPhoto();
                    break;
                case PICK_FROM_GALLERY:
                    // A gallery result gives a content uri, which is turned into a file path
                    // before copying.
                    final String path = getPathFromGalleryUri(this, data.getData());
                    if (path == null) {
                        Toast.makeText(this, "Image not selected!",
                                Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    }

                    // copy this photo to the output uri
                    FileUtils.copyFile(new File(path), new File(mImageUri.getPath()));

                    // crop photo
                    cropPhoto();
                    break;
                default:
                    break;
            }
        } else {
            // Any result other than RESULT_OK, at any step, ends the activity without setting a
            // result.
            finish();
        }
    }

    /**
     * retrieve file path of a photo picked from the gallery.
     */
    public static String getPathFromGalleryUri(final Context context, final Uri uri) {
        // Asks the media provider for the DATA column of the picked image; with no matching row
        // the result stays null.
        String[] filePathColumn = {
                MediaStore.Images.Media.DATA
        };
        String picturePath = null;

        Cursor cursor = context.getContentResolver().query(uri,
                filePathColumn, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            // With no cursor, the uri's own path is used, as for a plain file uri.
            picturePath = uri.getPath();
        }
        return picturePath;
    }
}
