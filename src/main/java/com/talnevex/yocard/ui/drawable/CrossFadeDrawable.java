package com.talnevex.yocard.ui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Draws a start bitmap and fades an end bitmap in over it once startTransition is called. With
 * cross-fade enabled the start bitmap fades out at the same time; otherwise it stays opaque
 * under the end one. Both bitmaps are drawn into the bounds; the intrinsic size is the start's.
 */
public class CrossFadeDrawable extends Drawable {
    private static final int TRANSITION_STARTING = 0;
    private static final int TRANSITION_RUNNING = 1;
    private static final int TRANSITION_NONE = 2;

    protected Bitmap mStart;
    protected Bitmap mEnd;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean mCrossFade;
    /** Alpha of the end bitmap: 0 before the transition, 255 after it. */
    private int mAlpha;
    private int mDuration;
    private long mStartTimeMillis;
    private int mTransitionState = TRANSITION_NONE;

    public CrossFadeDrawable(Bitmap start, Bitmap end) {
        mStart = start;
        mEnd = end;
    }

    /** Fades the end bitmap in from transparent to opaque over the given time. */
    public void startTransition(int durationMillis) {
        mAlpha = 0;
        mDuration = durationMillis;
        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }

    /** Back to the start bitmap alone. */
    protected void resetTransition() {
        mAlpha = 0;
        mTransitionState = TRANSITION_NONE;
        invalidateSelf();
    }

    public void setCrossFadeEnabled(boolean enabled) {
        mCrossFade = enabled;
    }

    /** Whether the start bitmap is painted when the end bitmap is fully shown. */
    protected boolean isStartShownUnderEnd() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        boolean done = true;
        switch (mTransitionState) {
            case TRANSITION_STARTING:
                // The clock starts at the first frame, so a late first draw does not cut the fade.
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;
            case TRANSITION_RUNNING:
                float normalized = mDuration > 0
                        ? (float) (SystemClock.uptimeMillis() - mStartTimeMillis) / mDuration : 1.0f;
                done = normalized >= 1.0f;
                mAlpha = (int) (0xFF * Math.min(normalized, 1.0f));
                if (done) {
                    mTransitionState = TRANSITION_NONE;
                }
                break;
        }

        final int alpha = mEnd != null ? mAlpha : 0;
        final Rect bounds = getBounds();
        final Paint paint = mPaint;

        if (mStart != null && (alpha < 0xFF || isStartShownUnderEnd())) {
            int startAlpha = mCrossFade ? 0xFF - alpha : 0xFF;
            if (startAlpha > 0) {
                paint.setAlpha(startAlpha);
                canvas.drawBitmap(mStart, null, bounds, paint);
            }
        }
        if (alpha > 0) {
            paint.setAlpha(alpha);
            canvas.drawBitmap(mEnd, null, bounds, paint);
        }
        paint.setAlpha(0xFF);

        if (!done) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap b = mStart != null ? mStart : mEnd;
        return b != null ? b.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap b = mStart != null ? mStart : mEnd;
        return b != null ? b.getHeight() : -1;
    }

    /** Ignored; the alpha comes from the transition. */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
