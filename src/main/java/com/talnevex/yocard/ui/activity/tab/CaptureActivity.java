/*
 * Scans barcodes from the camera preview. The camera is opened and configured in onResume and
 * released in onPause. The preview starts in whichever comes last: onResume or surfaceCreated.
 * mHasSurface records which of the two has happened. onPreviewFrame wraps each frame's luminance
 * bytes in PlanarYUVLuminanceSource and hands them to one reused MultiFormatReader. A frame that
 * decodes releases the camera, sets the result and finishes.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Barcode and QR code scanner started for a result. It shows the camera preview and decodes its
 * frames with zxing; the first code read is returned with RESULT_OK, its text under "QrCode" and
 * the name of its zxing BarcodeFormat under "extra_format". Without a camera it closes with
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    /**
     * Result extra keys a caller reads after onActivityResult.
     */
    private static final String EXTRA_QR_CODE = "QrCode";
    private static final String EXTRA_FORMAT = "extra_format";

    /**
     * One reader serves every frame and is reset after each attempt, so no state carries over from
     * one frame to the next.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();

    private SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * True while the preview surface exists; the preview can only start once both this and mCamera
     * are set.
     */
    private boolean mHasSurface;
    /**
     * Preview size read once per onResume and used to interpret every frame's bytes.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;

    public static void showForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSurfaceView = new SurfaceView(this);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // Push buffers are the surface type the camera preview needs on older Android versions.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setContentView(mSurfaceView);
        // Cancelled is the default result, so leaving by back, or with no camera, reports no code.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable, and
            // returns null when there is no back camera. Both cases end at the null check below.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Utils.logError(TAG, e);
        }
        if (mCamera == null) {
            finish();
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only when the camera lists it, since unsupported parameters make
        // setParameters fail.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // The parameters are read again after setParameters, so the size is the one the camera
        // actually uses.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        mCamera.setPreviewCallback(this);

        // When resuming with a surface that survived the pause, surfaceCreated will not be called
        // again, so the preview starts here.
        if (mHasSurface) {
            startPreview(mSurfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause, so other apps can open it and onResume always
        // starts from a fresh instance.
        releaseCamera();
        super.onPause();
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Utils.logError(TAG, e);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame after the camera is
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the preview only if onResume has already opened the camera; otherwise onResume
        // does it.
        if (!mHasSurface) {
            mHasSurface = true;
            if (mCamera != null) {
                startPreview(holder);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next surfaceCreated then starts the preview again.
        mHasSurface = false;
    }

    /**
     * One preview frame in the camera's default NV21 format, mPreviewWidth x mPreviewHeight: its
     * first width * height bytes are the luminance. The first frame that holds a code ends the scan.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // isFinishing drops frames still queued after a code was found.
        if (isFinishing() || data == null) {
            return;
        }
        LuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight);
        Result result;
        try {
            // A frame with no readable code throws a ReaderException; the method returns and waits
            // for the next frame.
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            mReader.reset();
        }
        // Releasing here stops further frames before the result is delivered.
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_QR_CODE, result.getText());
        intent.putExtra(EXTRA_FORMAT, result.getBarcodeFormat().getName());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The luminance plane of a YUV preview frame (zxing core 1.7 has no Android sources).
     */
    private static class PlanarYUVLuminanceSource extends LuminanceSource {
        /**
         * The whole frame array is kept as given; only its luminance part is read.
         */
        private final byte[] mYuvData;

        PlanarYUVLuminanceSource(byte[] yuvData, int width, int height) {
            super(width, height);
            mYuvData = yuvData;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            int width = getWidth();
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            // Row y starts at byte y * width; with width 640, row 2 is bytes 1280 to 1919.
            System.arraycopy(mYuvData, y * width, row, 0, width);
            return row;
        }

        @Override
        public byte[] getMatrix() {
            // A frame usually holds more bytes than the area, because chroma follows the
            // luminance. For 640 x 480 NV21 the area is 307200 bytes and the frame is 460800, so
            // only the first 307200 are copied.
            int area = getWidth() * getHeight();
            if (mYuvData.length == area) {
                return mYuvData;
            }
            byte[] matrix = new byte[area];
            System.arraycopy(mYuvData, 0, matrix, 0, area);
            return matrix;
        }
    }
}
