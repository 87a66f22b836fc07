/*
 * Fills an activity with falling, spinning snowflake images. The constructor lays a transparent
 * full-screen RelativeLayout over the activity's content and prepares three flake bitmaps at full,
 * three-quarter and half size. doInBackground then builds one flake per loop pass off the UI
 * thread and passes each one to runOnUiThread to be added and animated.
 */
package com.talnevex.yocard.ui.animation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talnevex.yocard.R;

import java.util.Random;

public class SnowTask extends AsyncTask<Integer, Void, Void> {
    private Activity mActivity;
    private Random mRandom = new Random();
    private RelativeLayout container;
    private int screenWidth, screenHeight;
    private Bitmap snowDraw, snowDrawSmall, snowDrawSuperSmall;

    public SnowTask(Activity activity) {
        mActivity = activity;
        container = new RelativeLayout(mActivity);
        container.setBackgroundColor(Color.TRANSPARENT);
        // addContentView adds the layer on top of the existing content, so flakes are drawn over
        // the activity's views.
        mActivity.addContentView(container , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        Display display = ((WindowManager) mActivity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        snowDraw = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.snowflake);
        // The int casts truncate: a 30-pixel-wide flake becomes 22 pixels wide.
        snowDrawSmall = Bitmap.createScaledBitmap(snowDraw, (int)(snowDraw.getWidth() * 0.75), (int)(snowDraw.getHeight() * 0.75), true);
        snowDrawSuperSmall = Bitmap.createScaledBitmap(snowDraw, snowDraw.getWidth() / 2, snowDraw.getHeight() / 2, true);
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // Defaults to 50 flakes when execute is called with no argument.
        int quantity = 50;
        if (params.length > 0) quantity = params[0];

        for (int i = 0; i < quantity; i++) {
            // nextInt throws IllegalArgumentException unless the screen width is positive.
            float startX = mRandom.nextInt(screenWidth);
            // Gives a fall time from 4000 to 6999 ms; for example, 5500 selects the three-quarter
            // bitmap and 6500 the half-size one.
            int duration = mRandom.nextInt(3000) + 4000;

            final ImageView snowflake = new ImageView(mActivity);
            snowflake.setVisibility(View.INVISIBLE);        

            // slower flakes are drawn smaller
            if (duration <= 5000 & duration >= 4000) {
                snowflake.setImageBitmap(snowDraw);
            } else if (duration <= 6000 & duration > 5000) {
                snowflake.setImageBitmap(snowDrawSmall);
            } else if (duration > 6000) {
                snowflake.setImageBitmap(snowDrawSuperSmall);
            }

            // Passing true makes the rotation and the fall share the decelerate interpolator set
            // below.
            final AnimationSet animSet = new AnimationSet(true);
            RotateAnimation rotate;
            if (mRandom.nextBoolean()) {
              rotate = new RotateAnimation(0, 360);
            }
            else {
              rotate = new RotateAnimation(360, 0);
            }
            rotate.setRepeatCount(Animation.INFINITE);

            // The X offset is fixed at startX because each flake sits at the container's top-left
            // corner, so it falls straight down from that column.
            TranslateAnimation translate = new TranslateAnimation(startX, startX, 0, screenHeight);
            translate.setRepeatCount(Animation.INFINITE);
            animSet.addAnimation(rotate);
            animSet.addAnimation(translate);
            animSet.setInterpolator(mActivity, android.R.anim.decelerate_interpolator);
            animSet.setRepeatCount(Animation.INFINITE);
            animSet.setDuration(duration);

            // Views may only be changed on the UI thread, so adding and starting each flake is
            // handed to it.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    container.addView(snowflake);
                    snowflake.startAnimation(animSet);
                }
             });

            // Spaces the flakes 100 ms apart, so the default 50 take about five seconds to all
            // appear.
            SystemClock.sleep(100);
        }
        return null;
    }
}
