// Stand-in for zxing Android client com.google.zxing.client.android.encode.EncodeActivity (not served by any registry): shows the QR code of the text in ENCODE_DATA.
package com.google.zxing.client.android.encode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class EncodeActivity extends Activity {
    private static final String TAG = "EncodeActivity";
    public static final String ACTION_ENCODE = "com.google.zxing.client.android.ENCODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String data = intent.getStringExtra("ENCODE_DATA");
        if (!ACTION_ENCODE.equals(intent.getAction()) || TextUtils.isEmpty(data)) {
            finish();
            return;
        }
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        setTitle(TextUtils.isEmpty(subject) ? data : subject);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 8;
        ImageView image = new ImageView(this);
        try {
            // Always a QR code: zxing's EncodeActivity reads the ENCODE_FORMAT and ENCODE_TYPE
            // extras, which this stub ignores.
            image.setImageBitmap(QRCodeEncoder.encodeAsBitmap(data, BarcodeFormat.QR_CODE, size, size));
        } catch (WriterException e) {
            Log.e(TAG, "Could not encode barcode", e);
            finish();
            return;
        }
        TextView text = new TextView(this);
        text.setText(data);
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.CENTER);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(image, new LinearLayout.LayoutParams(size, size));
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}
