// Stand-in for the crop library's com.google.android.cropimage.CropImage (missing from the vendored copy): crops the image file of EXTRA_OUTPUT in place, taking a photo or picking one first when the file is absent.
package com.google.android.cropimage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image file named by "image-path", by the path of EXTRA_OUTPUT, or else a cache file,
 * to the aspectX:aspectY shape set by intent(). onCreate shows the crop screen at once when the
 * file exists, or first starts the camera or gallery; a gallery pick is copied into the file
 * before cropping. showCrop decodes the file, halving its size until the longer side is at most
 * MAX_SIDE, and centres the largest crop rectangle of that shape; CropView lets the user drag it
 * while CardPatterView marks it. save writes the crop as JPEG, scaled to outputX by outputY when
 * both are given, to the output path and returns RESULT_OK with that URI; each failure it checks
 * for ends with RESULT_CANCELED. mAcquiring is saved across recreation, so a restored instance
 * that is waiting for a camera or gallery result does not decode a file too early.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";

    /** How to get an image when there is none to crop: MODE_CAMERA or MODE_GALLERY. */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_CAMERA = 1;
    public static final int MODE_GALLERY = 2;

    private static final String STATE_ACQUIRING = "acquiring";
    private static final int MAX_SIDE = 2048;

    private File mFile;
    private Uri mOutputUri;
    private boolean mAcquiring;
    private Bitmap mBitmap;
    private CropView mCropView;

    public static void startForResult(Activity activity, Uri output, int mode, int requestCode) {
        activity.startActivityForResult(intent(activity, CropImage.class, output, mode), requestCode);
    }

    public static void startForResult(Fragment fragment, Uri output, int mode, int requestCode) {
        fragment.startActivityForResult(intent(fragment.getActivity(), CropImage.class, output, mode), requestCode);
    }

    /** The crop keeps the card's 155:100 aspect, like the card pattern drawn over it. */
    static Intent intent(Context context, Class<?> cls, Uri output, int mode) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra("aspectX", 155);
        intent.putExtra("aspectY", 100);
        return intent;
    }

    /** Whether a new image is taken even when the file already holds one. */
    protected boolean alwaysAcquire() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mOutputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String path = intent.getStringExtra("image-path");
        if (path == null && mOutputUri != null) {
            path = mOutputUri.getPath();
        }
        mFile = path != null ? new File(path) : new File(getCacheDir(), "crop_image.jpg");
        if (mOutputUri == null) {
            mOutputUri = Uri.fromFile(mFile);
        }
        if (savedInstanceState != null) {
            mAcquiring = savedInstanceState.getBoolean(STATE_ACQUIRING);
            if (!mAcquiring) {
                showCrop();
            }
        } else if (mFile.exists() && !alwaysAcquire()) {
            showCrop();
        } else {
            acquire(intent.getIntExtra(EXTRA_MODE, MODE_CAMERA));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_ACQUIRING, mAcquiring);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    private void acquire(int mode) {
        mAcquiring = true;
        mFile.getParentFile().mkdirs();
        Intent intent;
        if (mode == MODE_GALLERY) {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
        }
        try {
            startActivityForResult(intent, mode == MODE_GALLERY ? MODE_GALLERY : MODE_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + intent.getAction());
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAcquiring = false;
        if (resultCode != RESULT_OK
                || requestCode == MODE_GALLERY && (data == null || data.getData() == null || !copyToFile(data.getData()))) {
            cancel();
            return;
        }
        showCrop();
    }

    private boolean copyToFile(Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(mFile);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cannot copy " + uri, e);
            return false;
        } finally {
            Util.closeSilently(in);
            Util.closeSilently(out);
        }
    }

    private void showCrop() {
        mBitmap = decode(mFile.getPath());
        if (mBitmap == null) {
            cancel();
            return;
        }
        CardPatterView overlay = new CardPatterView(this, null);
        mCropView = new CropView(this, mBitmap, overlay, getIntent().getIntExtra("aspectX", 0), getIntent().getIntExtra("aspectY", 0));
        FrameLayout frame = new FrameLayout(this);
        frame.addView(mCropView);
        frame.addView(overlay);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Decodes the file, halving it until its longer side is at most MAX_SIDE. */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Writes the cropped part, scaled to outputX x outputY when given, over the output file. */
    private void save() {
        Rect r = mCropView.getCropRect();
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
        int outputX = getIntent().getIntExtra("outputX", 0);
        int outputY = getIntent().getIntExtra("outputY", 0);
        if (getIntent().getBooleanExtra("scale", true) && outputX > 0 && outputY > 0) {
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
            if (scaled != cropped) {
                cropped.recycle();
            }
            cropped = scaled;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(mOutputUri.getPath());
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + mOutputUri, e);
            cancel();
            return;
        } finally {
            Util.closeSilently(out);
            cropped.recycle();
        }
        setResult(RESULT_OK, new Intent().setData(mOutputUri));
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The image fitted into the view; dragging moves the crop rectangle, which the overlay marks. */
    private static class CropView extends View {
        private final Bitmap mBitmap;
        private final Rect mCrop;
        private final CardPatterView mOverlay;
        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private float mScale = 1, mLeft, mTop, mLastX, mLastY;

        CropView(Context context, Bitmap bitmap, CardPatterView overlay, int aspectX, int aspectY) {
            super(context);
            mBitmap = bitmap;
            mOverlay = overlay;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int cw = w;
            int ch = h;
            if (aspectX > 0 && aspectY > 0) {
                if ((long) w * aspectY > (long) h * aspectX) {
                    cw = h * aspectX / aspectY;
                } else {
                    ch = w * aspectY / aspectX;
                }
            }
            mCrop = new Rect((w - cw) / 2, (h - ch) / 2, (w - cw) / 2 + cw, (h - ch) / 2 + ch);
            setBackgroundColor(Color.BLACK);
        }

        Rect getCropRect() {
            return mCrop;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mScale = Math.min(w / (float) mBitmap.getWidth(), h / (float) mBitmap.getHeight());
            mLeft = (w - mBitmap.getWidth() * mScale) / 2;
            mTop = (h - mBitmap.getHeight() * mScale) / 2;
            updateOverlay();
        }

        private void updateOverlay() {
            mOverlay.setPatternRect(new Rect(Math.round(mLeft + mCrop.left * mScale), Math.round(mTop + mCrop.top * mScale),
                    Math.round(mLeft + mCrop.right * mScale), Math.round(mTop + mCrop.bottom * mScale)));
            mOverlay.invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.translate(mLeft, mTop);
            canvas.scale(mScale, mScale);
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mScale > 0) {
                int dx = Math.round((event.getX() - mLastX) / mScale);
                int dy = Math.round((event.getY() - mLastY) / mScale);
                dx = Math.max(-mCrop.left, Math.min(mBitmap.getWidth() - mCrop.right, dx));
                dy = Math.max(-mCrop.top, Math.min(mBitmap.getHeight() - mCrop.bottom, dy));
                mCrop.offset(dx, dy);
                updateOverlay();
            }
            mLastX = event.getX();
            mLastY = event.getY();
            return true;
        }
    }
}
