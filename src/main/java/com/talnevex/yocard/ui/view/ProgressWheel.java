/*
 * Draws a ring fitted into the largest square centered in the padded area: a faint full rim, an
 * arc whose sweep in degrees equals mProgress, and text centered in the ring. onDraw recomputes
 * the oval from the current size each time. No method lowers the progress; it only rises, one step
 * per incrementProgress call.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Round countdown wheel: a rim with a bar that grows clockwise from the top by one degree per
 * incrementProgress() (progress 0..360), and a text in the middle.
 */
public class ProgressWheel extends View {

    /**
     * One degree per step, so a full circle takes 360 calls; later calls only change the text.
     */
    private static final int MAX_PROGRESS = 360;

    private int mProgress = 0;
    private String mText = "";

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4dp in pixels, shared by rim and bar so the bar exactly covers the rim; at density 2 it
        // is 8px.
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(barWidth);
        mRimPaint.setColor(Color.parseColor("#33005a94"));
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(barWidth);
        mBarPaint.setColor(Color.parseColor("#005a94"));
        mTextPaint.setColor(Color.parseColor("#005a94"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * @param size text size in pixels
     */
    public void setTextSize(int size) {
        mTextPaint.setTextSize(size);
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Advances the bar by one degree (up to a full circle) and shows newText.
     */
    public void incrementProgress(String newText) {
        if (mProgress < MAX_PROGRESS) {
            mProgress++;
        }
        setText(newText);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke, which is centered on the path; otherwise the outer half of the
        // ring would be cut off at the edges.
        float half = mBarPaint.getStrokeWidth() / 2;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // Example: 200x120 content with no padding gives size 120, left 40 and top 0.
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        mOval.set(left + half, top + half, left + size - half, top + size - half);

        canvas.drawArc(mOval, 0, 360, false, mRimPaint);
        // Starts at twelve o'clock and sweeps clockwise; progress 90 fills the top-right quarter.
        canvas.drawArc(mOval, -90, mProgress, false, mBarPaint);

        // ascent is negative, so subtracting half of descent plus ascent moves the baseline below
        // centerY. Ascent -20 and descent 5 put it 7.5px lower, centering the glyphs.
        float textY = mOval.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mOval.centerX(), textY, mTextPaint);
    }
}
