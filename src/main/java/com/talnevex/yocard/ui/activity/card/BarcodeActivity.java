/*
 * Shows one card's barcode full screen. The card is chosen by an id extra, loaded from the cards
 * database and encoded as a QR image or a linear barcode sized from the screen, and its number and
 * name are shown beside it. Horizontal drags anywhere on the container change the window
 * brightness, kept between 0.1 and 1. The brightness is saved to default preferences in onStop and
 * reapplied in the next onCreate. A help button toggles a black overlay, and the bitmap is
 * recycled when the activity is destroyed.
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
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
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
import com.google.zxing.WriterException;

public class BarcodeActivity extends TrackedActivity implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "BarcodeActivity";
    /**
     * show() writes this extra and onCreate reads it. A value of 0 is treated as no card.
     */
    private static final String EXTRA_CARD_ID = "cardId";
    private Bitmap mBarcodeBitmap;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Shared between onCreate, the scroll listener and onStop, and clamped to 0.1–1 whenever a
     * drag changes it.
     */
    private float mCurrentBrightness = 1f;

    /**
     * Receives the container's touch events through onTouch and turns horizontal drags into
     * brightness changes.
     */
    private GestureDetector gestureDetector = new GestureDetector(new HorizontalScrollListener());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        mCurrentBrightness = pref.getFloat(getString(R.string.barcode_screen_brightness), 1f);
        // Applied before the card checks, so the saved level takes effect even if the activity
        // then finishes.
        setBrightness(mCurrentBrightness);
        int cardId = getIntent().getIntExtra(EXTRA_CARD_ID, 0);
        if (cardId == 0) {
            finish();
        } else {
            final Card mCard = CardsDbHelper.getCard(getContentResolver(), cardId);
            // Without a full number there is nothing to encode, so the screen closes.
            if (mCard == null || TextUtils.isEmpty(mCard.getFullNumber())) {
                finish();
            } else {
                // calculate image size
                mScreenWidth = Config.get(getApplicationContext()).getScreenWidth();
                mScreenHeight = Config.get(getApplicationContext()).getScreenHeight();
                // The image width comes from the screen height and its height from the screen
                // width. For a 1080×1920 screen that gives 1728×360.
                final int imageWigth = (int) (mScreenHeight * .9);
                final int imageHeight = mScreenWidth / 3;
                mBarcodeBitmap = null;
                try {
                    switch (mCard.codeType) {
                        case QR_CODE:
                            // The QR payload is the base URL, the card hash and the full number,
                            // drawn as a square using the width for both sides.
                            final String qrcode = Config.YOCARD_MAIN_URL + "retrieve/" + mCard.cardHash + "/" + mCard.getFullNumber();
                            mBarcodeBitmap = QrUtils.createYoTag(this, qrcode, imageWigth, imageWigth);
                            break;
                        default:
                            final String barcode = mCard.getFullNumber();
                            // Other code types use the card's own barcode format at the
                            // rectangular size.
                            mBarcodeBitmap = QrUtils.createYoBarcode(this, mCard.barcodeFormat, barcode, imageWigth, imageHeight, false);
                            break;
                    }
                } catch (WriterException e) {
                    Utils.logError(TAG, "QRCodeEncoder.encodeAsBitmap, barcode: " + mCard.getFullNumber() + ", " + e.getMessage(), e, true);
                } catch (IndexOutOfBoundsException e) {
                    Utils.logError(TAG, "QRCodeEncoder.encodeAsBitmap, barcode: " + mCard.getFullNumber() + ", " + e.getMessage(), e, true);
                } catch (IllegalArgumentException e) {
                    Utils.logError(TAG, "QRCodeEncoder.encodeAsBitmap, barcode: " + mCard.getFullNumber() + ", " + e.getMessage(), e, true);
                }
                if (mBarcodeBitmap == null) {
                }
                ImageView barcodeImageView = ((ImageView) findViewById(R.id.barcode_image));
                if (mBarcodeBitmap != null) {
                    barcodeImageView.setImageBitmap(mBarcodeBitmap);
                } else {
                    // show error message if image failed to load
                    barcodeImageView.setVisibility(View.GONE);
                    findViewById(R.id.barcode_error).setVisibility(View.VISIBLE);
                }
                TextView barcodeText = ((TextView) findViewById(R.id.barcode_text));
                // Shows the display number if there is one, otherwise the full encoded number.
                String number = mCard.getNumber();
                if (TextUtils.isEmpty(number)) {
                    number = mCard.getFullNumber();
                }
                barcodeText.setText(number);
                TextView cardName = (TextView) findViewById(R.id.card_name);
                cardName.setText(mCard.getName());
                // Records one full-screen view event each time a valid card is opened.
                StatisticDbHelper.addStatistic(getContentResolver(), new BaseStat(BaseStat.Types.CARD, cardId, BaseStat.Events.BarcodeOnFullScreen));
                findViewById(R.id.container).setOnTouchListener(this);
                View bttnView = findViewById(R.id.show_help);
                bttnView.setOnClickListener(this);
                bttnView.setVisibility(View.VISIBLE);
                findViewById(R.id.black_layer).setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onStop() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        // Persists the level the drags produced. commit() writes synchronously, so the next
        // onCreate reads the new value.
        edit.putFloat(getString(R.string.barcode_screen_brightness), mCurrentBrightness);
        edit.commit();
        super.onStop();
    }

    private void setBrightness(float screenBrightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clamping also keeps the value non-negative, because a negative screenBrightness would
        // hand control back to the system setting.
        lp.screenBrightness = Math.min(Math.max(screenBrightness, 0.1f), 1f);
        getWindow().setAttributes(lp);
    }

    /**
     * Builds a set that rotates 0–90 degrees and scales from zero to full size about the view's
     * centre. Fill-after keeps the final frame.
     */
    private Animation getOutAnimationFront() {
        AnimationSet animSet = new AnimationSet(false);
        RotateAnimation rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
        scale.setDuration(200);
        animSet.addAnimation(rotate);
        animSet.addAnimation(scale);
        animSet.setFillAfter(true);
        return animSet;
    }

    @Override
    protected void onDestroy() {
        // The bitmap is null when encoding failed or the activity finished before creating it.
        if (mBarcodeBitmap != null) {
            mBarcodeBitmap.recycle();
        }
        super.onDestroy();
    }

    public static void show(Context context, int cardId) {
        Intent barcodeIntent = new Intent(context, BarcodeActivity.class);
        barcodeIntent.putExtra(EXTRA_CARD_ID, cardId);
        context.startActivity(barcodeIntent);
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns the detector's result so the container keeps receiving the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // The help button toggles the overlay, and tapping the overlay itself hides it.
        switch (v.getId()) {
            case R.id.black_layer:
                findViewById(R.id.black_layer).setVisibility(View.GONE);
                break;
            case R.id.show_help:
                if (findViewById(R.id.black_layer).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.black_layer).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.black_layer).setVisibility(View.GONE);
                }
                break;
        }
    }

    private class HorizontalScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets the detector receive the following moves and
            // report scrolls.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // normalize distance
            float dx = distanceX / mScreenWidth;
            mCurrentBrightness = mCurrentBrightness - dx;
            mCurrentBrightness = Math.min(Math.max(mCurrentBrightness, 0.1f), 1f);
            setBrightness(mCurrentBrightness);
            return true;
        }
    }
}
