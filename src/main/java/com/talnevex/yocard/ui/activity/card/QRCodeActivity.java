/*
 * Shows a card's QR code full screen with adjustable brightness. onCreate restores the saved
 * brightness, rejects a missing card id, a missing card or an empty full number by finishing, then
 * encodes a retrieve URL as a square bitmap. If encoding fails, it shows an error view instead of
 * the bitmap. It also fills in the number and name and records a statistic event. Horizontal drags
 * on the container change window brightness through the gesture listener, and onStop saves the
 * level for the next visit. The help button and the black overlay toggle the overlay's visibility.
 */
package com.talnevex.yocard.ui.activity.card;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.QrUtils;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

public class QRCodeActivity extends TrackedActivity implements View.OnTouchListener, View.OnClickListener {

    private final static String TAG = "BarcodeActivity";
    private final static String EXTRA_CARD_ID = "cardId";

    private int mScreenWidth;
    private int mScreenHeight;
    private Bitmap mBarcodeBitmap;
    private GestureDetector gestureDetector = new GestureDetector(new HorizontalScrollListener());
    /**
     * Window brightness from 0.1 to 1: it starts at full, is replaced by the saved preference in
     * onCreate, changes with horizontal scrolls and is saved again in onStop.
     */
    private float mCurrentBrightness = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);

        SharedPreferences       pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Restored before the card checks, so the last chosen level is reused on each visit; it is
        // 1 (full brightness) when nothing has been saved yet.
        mCurrentBrightness = pref.getFloat(getString(R.string.barcode_screen_brightness), 1);
        setBrightness(mCurrentBrightness);

        // 0 is both the default for a missing extra and the rejection value, so usable card ids
        // are non-zero.
        int cardId = getIntent().getIntExtra("cardId", 0);
        if (cardId == 0) {
            finish();
            return;
        }
        Card mCard = CardsDbHelper.getCard(getContentResolver(), cardId);
        if ((mCard == null) || (TextUtils.isEmpty(mCard.getFullNumber()))) {
            finish();
            return;
        }

        mScreenWidth  = Config.get(getApplicationContext()).getScreenWidth();
        mScreenHeight = Config.get(getApplicationContext()).getScreenHeight();
        // The bitmap is square and sized from the screen height; for example, a height of 800
        // gives a 720 by 720 image.
        int imageWigth = (int) (mScreenHeight * 0.9);
        try {
            // The encoded content is the main service address, then "retrieve/", then the card
            // hash and the full number separated by a slash.
            String qrcode = Config.YOCARD_MAIN_URL + "retrieve/" + mCard.cardHash + "/" + mCard.getFullNumber();
            mBarcodeBitmap = QrUtils.createYoTag(this, qrcode, imageWigth, imageWigth);
        }
        catch (IndexOutOfBoundsException e) {
            Utils.logError(TAG, "QRCodeEncoder.encodeAsBitmap, barcode: " + mCard.getFullNumber() + ", " + e.getMessage(), e, true);
            mBarcodeBitmap = null;
        }
        catch (IllegalArgumentException e) {
            Utils.logError(TAG, "QRCodeEncoder.encodeAsBitmap, barcode: " + mCard.getFullNumber() + ", " + e.getMessage(), e, true);
            mBarcodeBitmap = null;
        }
        ImageView barcodeImageView = (ImageView) findViewById(R.id.barcode_image);
        if (mBarcodeBitmap != null) {
            barcodeImageView.setImageBitmap(mBarcodeBitmap);
        }
        else {
            // В этом случае, если не получили изображение штрихкода - 
            // Убираем его блок и показываем вьюху с предупреждением
            barcodeImageView.setVisibility(View.GONE);
            findViewById(R.id.barcode_error).setVisibility(View.VISIBLE);
        }

        TextView barcodeText = (TextView) findViewById(R.id.barcode_text);
        // The text shows getNumber(), while the QR content uses getFullNumber().
        barcodeText.setText(mCard.getNumber());

        TextView cardNameText = (TextView) findViewById(R.id.card_name);
        cardNameText.setText(mCard.getName());

        // trak this event
        StatisticDbHelper.addStatistic(getContentResolver(), new BaseStat(BaseStat.Types.CARD, cardId, BaseStat.Events.BarcodeOnFullScreen));

        // Touches anywhere on the container go to the gesture detector, which turns horizontal
        // scrolls into brightness changes.
        findViewById(R.id.container).setOnTouchListener(this);
        View showHelpBttn = findViewById(R.id.show_help);
        showHelpBttn.setOnClickListener(this);
        showHelpBttn.setVisibility(View.VISIBLE);
        findViewById(R.id.black_layer).setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        // commit writes synchronously, so the level chosen on this visit is stored before the
        // activity stops.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putFloat(getString(R.string.barcode_screen_brightness), mCurrentBrightness);
        edit.commit();
        super.onStop();
    }

    private class HorizontalScrollListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown makes the detector keep tracking the gesture; otherwise
            // onScroll would not be reached.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so dragging right gives a negative
            // value and raises brightness. On a 1080 pixel wide screen, a 108 pixel drag to the
            // right adds 0.1.
            float dx = distanceX / mScreenWidth;
            mCurrentBrightness -= dx;
            // Clamping the stored value, not only the applied one, keeps it from drifting past the
            // limits, so a reverse drag takes effect at once.
            mCurrentBrightness = Math.min(Math.max(mCurrentBrightness, 0.1f), 1f);
            setBrightness(mCurrentBrightness);
            return true;
        }

    }

    private void setBrightness(float screenBrightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = Math.min(Math.max(screenBrightness, 0.1f), 1f);
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onDestroy() {
        if (mBarcodeBitmap != null) {
            // Frees the bitmap's pixel memory; the bitmap is null when encoding failed.
            mBarcodeBitmap.recycle();
        }
        super.onDestroy();
    }

    public static void show(Context context, int cardId) {
        Intent barcodeIntent = new Intent(context, QRCodeActivity.class);
        // The extra key matches the "cardId" read in onCreate.
        barcodeIntent.putExtra(EXTRA_CARD_ID, cardId);
        context.startActivity(barcodeIntent);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.black_layer:
                findViewById(R.id.black_layer).setVisibility(View.GONE);
                break;
            case R.id.show_help:
                // The help button toggles the black overlay, while tapping the overlay itself only
                // hides it.
                if (findViewById(R.id.black_layer).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.black_layer).setVisibility(View.VISIBLE);
                }
                else
                    findViewById(R.id.black_layer).setVisibility(View.GONE);
                break;
        }
    }
}
