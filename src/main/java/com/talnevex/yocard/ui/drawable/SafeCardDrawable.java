/*
 * A fixed-size drawable that fades a bitmap in or out and draws a plain rectangle while it is
 * invisible. startTransition and reverseTransition set the start and end alpha and the duration,
 * then mark the state STARTING. draw stamps the start time on the first frame and interpolates
 * alpha on later frames. While running, draw posts invalidateSelf through a Handler, so the fade
 * advances only as long as the drawable keeps being drawn. With alpha 0 or no bitmap, draw fills
 * mRect with mPaint instead.
 */
package com.talnevex.yocard.ui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;

public class SafeCardDrawable extends Drawable {
    /**
     * The state moves from STARTING to RUNNING on the next draw, then to NONE once elapsed time
     * reaches mDuration.
     */
    private static final int TRANSITION_STARTING = 0;
    private static final int TRANSITION_RUNNING = 1;
    private static final int TRANSITION_NONE = 2;

    private Bitmap mBitmap;
    private Rect mBitmapSrcRect;
    private final Paint mPaint;
    private final Handler mHandler;
    private int mFrom;
    private int mTo;
    private int mDuration;
    private boolean mReverse;
    /**
     * Set by draw on the first frame after a start, not when the transition is requested.
     */
    private long mStartTimeMillis;
    private Rect mRect;
    /**
     * Full length of the current direction; reverseTransition uses it to work out the time left.
     */
    private int mOriginalDuration;
    private int mAlpha;
    private int mTransitionState = TRANSITION_NONE;
    private final Runnable mInvalidater;
    private boolean mCrossFade;

    public SafeCardDrawable(int wight, int height) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // This fixed rect is both the draw target and the intrinsic size; draw uses it, not the
        // bounds passed to setBounds.
        mRect = new Rect(0, 0, wight, height);
        // new Handler() binds to the looper of the constructing thread, which must have one.
        mHandler = new Handler();
        mInvalidater = new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        };
        mCrossFade = true;
    }

    public void startTransition(int durationMillis) {
        mFrom = 0;
        mTo = 0xFF;
        mAlpha = 0x00;
        mDuration = durationMillis;
        mOriginalDuration = durationMillis;
        mReverse = false;
        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }

    /**
     * Stops at once at alpha 0, so the next draw shows the plain rectangle.
     */
    public void resetTransition() {
        mAlpha = 0x00;
        mTransitionState = TRANSITION_NONE;
        invalidateSelf();
    }

    public void reverseTransition(int duration) {
        long now = SystemClock.uptimeMillis();
        // If the last transition has finished, a new one starts from whichever end alpha is at:
        // fade in from 0, otherwise fade out from 255.
        if (now - mStartTimeMillis > mOriginalDuration) {
            if (mAlpha == 0x00) {
                mFrom = 0x00;
                mTo = 0xFF;
                mAlpha = 0x00;
                mReverse = false;
            } else {
                mFrom = 0xFF;
                mTo = 0x00;
                mAlpha = 0xFF;
                mReverse = true;
            }

            mOriginalDuration = duration;
            mDuration = duration;
            mTransitionState = TRANSITION_STARTING;
            mHandler.post(mInvalidater);
        } else {
            // Mid-flight reversal: with 400 ms, 100 ms into a fade-in (alpha 63), the fade-out
            // runs from 63 to 0 over 100 ms; reversing a fade-out gives 400 - 100 = 300 ms.
            mReverse = !mReverse;
            mFrom = mAlpha;
            mTo = mReverse ? 0x00 : 0xFF;
            mDuration = (int) (mReverse ? now - mStartTimeMillis : mOriginalDuration - (now -
                    mStartTimeMillis));
            // Nothing is posted here; the new leg begins on the next draw, which restarts the
            // clock.
            mTransitionState = TRANSITION_STARTING;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        boolean done = true;

        switch (mTransitionState) {
            case TRANSITION_STARTING:
                // The first frame only starts the clock; alpha is unchanged and a redraw is posted
                // below.
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;

            case TRANSITION_RUNNING:
                if (mStartTimeMillis >= 0) {
                    // For example, 200 ms into a 400 ms fade-in gives 0.5, and alpha = 0 + 255 *
                    // 0.5 = 127.
                    float normalized = (float) (SystemClock.uptimeMillis() -
                            mStartTimeMillis) / mDuration;
                    done = normalized >= 1.0f;
                    mAlpha = (int) (mFrom + (mTo - mFrom) * Math.min(normalized, 1.0f));
                    if (done) {
                        mTransitionState = TRANSITION_NONE;
                        mHandler.post(mInvalidater);
                    }
                }
                break;
        }

        final int alpha = mAlpha;
        final boolean crossFade = mCrossFade;
        final Bitmap bitmap = mBitmap;
        final Paint paint = mPaint;

        // Paint alpha goes back to 255 after the bitmap so the rectangle fill stays opaque.
        if (alpha > 0 && bitmap != null) {
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, mBitmapSrcRect, mRect, paint);
            paint.setAlpha(0xFF);
        } else {
            canvas.drawRect(mRect, mPaint);
        }

        if (!done) {
            // Each unfinished frame schedules the next.
            mHandler.post(mInvalidater);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The bitmap must be non-null; its full area is scaled into mRect.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mBitmapSrcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidateSelf();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    /**
     * Intrinsic and minimum sizes all come from the constructor's dimensions.
     */
    @Override
    public int getIntrinsicWidth() {
        return mRect.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return mRect.height();
    }

    @Override
    public int getMinimumWidth() {
        return mRect.width();
    }

    @Override
    public int getMinimumHeight() {
        return mRect.height();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter applies to both the bitmap and the rectangle fill.
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setDither(boolean dither) {
        mPaint.setDither(true);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        mPaint.setFilterBitmap(true);
    }

    public void setCrossFadeEnabled(boolean enabled) {
        mCrossFade = enabled;
    }

    boolean isCrossFadeEnabled() {
        return mCrossFade;
    }
}
