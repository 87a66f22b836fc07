/*
 * A TextView that shows a self-refreshing time string drawn turned 90 degrees. On attach it builds
 * a ticker Runnable that formats text according to mType, prefixes mText, and re-posts itself on
 * the next whole second of uptime. On detach the ticker is stopped by a flag and by removing its
 * callbacks. onMeasure swaps the width and height specs, and onDraw rotates the canvas, so the
 * horizontal text layout appears vertical.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talnevex.yocard.ui.tools.Utils;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class VerticalClock extends TextView {

    /**
     * Selects one of the TYPE_ constants and is read on every tick; it defaults to 0, which is
     * TYPE_CLOCK.
     */
    int mType;
    /**
     * Target time in epoch milliseconds, used only by the two timer modes.
     */
    long mTimerTime;
    /**
     * Prefix put before every formatted value; the attrs constructor seeds it from the XML text.
     */
    String mText;
	/**
	 * Reused by the clock and timer modes on each tick instead of allocating a new calendar.
	 */
	Calendar mCalendar;
	/**
	 * Either FORMAT_12_HOUR or FORMAT_24_HOUR, depending on the system 24-hour setting read in
	 * setFormat.
	 */
	String mFormat;
	private FormatChangeObserver mFormatChangeObserver;

    private Runnable mTicker;
	private Handler mHandler;

    /**
     * Checked at the top of each tick, so a run already dispatched does nothing after detach.
     */
    private boolean mTickerStopped = false;
	
    public static final int TYPE_CLOCK = 0;
    public static final int TYPE_TIMER = 1;
    public static final int TYPE_COUNT_DOWN_TIMER = 2;
    private static final String FORMAT_12_HOUR = "h:mm:ss aa";
    private static final String FORMAT_24_HOUR = "H:mm:ss";
	
    public VerticalClock(Context context) {
        super(context);
        initClock(context);
    }

    public VerticalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        mText = getText().toString();
        initClock(context);
    }

    /**
     * Stores the values only; the displayed text changes on the next tick, not at once.
     */
    public void setTimer(int type, long timerTime, String text) {
        mType = type;
        mTimerTime = timerTime;
        mText = text;
    }
    
    /**
     * Creates the calendar only once and picks the hour format from the system setting.
     */
    private void initClock(Context context) {

        @SuppressWarnings("unused")
		Resources r = context.getResources();

        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        
        setFormat();
    }

    @Override
    protected void onAttachedToWindow() {
        // Reset so that a view that is detached and then re-attached starts ticking again.
        mTickerStopped = false;
        super.onAttachedToWindow();
        // The Handler binds to the looper of the calling thread, which for attach callbacks is the
        // UI thread.
        mHandler = new Handler();

        /**
         * requests a tick on the next hard-second boundary
         */
        final NumberFormat nFormat = NumberFormat.getInstance() ;
        nFormat.setMaximumFractionDigits(0);
        mTicker = new Runnable() {
            public void run() {
                if (mTickerStopped) return;
                switch (mType){
                    case TYPE_CLOCK:
                        mCalendar.setTimeInMillis(System.currentTimeMillis());
                        setText(mText + DateFormat.format(mFormat, mCalendar));
                        break;
                    case TYPE_TIMER:
                        mCalendar.setTimeInMillis(mTimerTime - System.currentTimeMillis());

                        setText(mText + DateFormat.format(mFormat, mCalendar));
                        break;

                    case TYPE_COUNT_DOWN_TIMER:
                        final long timeDelta = mTimerTime - System.currentTimeMillis();
                        // The long division already truncates to whole days, e.g. 90,000,000 ms
                        // gives 1 day, with 3,600,000 ms left for the time part.
                        int days = (int) Math.floor(timeDelta / DateUtils.DAY_IN_MILLIS);
                        // UTC keeps the time zone offset out of the formatted remainder, so
                        // 3,600,000 ms prints as "1:00:00" and the full text is "1 day 1:00:00".
                        final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        utcCalendar.setTimeInMillis(timeDelta);

                        setText(
                                mText
                                        + (days == 0 ? "" : (days + " day" + (days>1 ?"s":"") + " "))
                                        + DateFormat.format(FORMAT_24_HOUR, utcCalendar)
                        );
                        break;
                }
                invalidate();
                long now = SystemClock.uptimeMillis();
                // Rounds up to the next full second, e.g. now = 12,345 gives next = 13,000.
                // postAtTime uses the same uptime base.
                long next = now + (1000 - now % 1000);
                mHandler.postAtTime(mTicker, next);
            }
        };
        // The first tick runs synchronously, so the text is filled before the first draw.
        mTicker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTickerStopped = true;
        // Drops the pending tick; the flag set above covers a tick that is already running.
        mHandler.removeCallbacks(mTicker);
    }
    public void destroy(){
    	
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then reports the swapped result. Text measuring 200 by
        // 40 yields a view 40 wide and 200 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    
    @Override
    protected void onDraw(Canvas canvas) {
        replaced_onDraw(canvas);
    }

    private void replaced_onDraw(Canvas canvas) {
        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();

        // Moving to the right edge and then rotating 90 degrees clockwise makes the text run top
        // to bottom from the top-right corner.
        canvas.translate(getWidth(), 0);
        canvas.rotate(90);

        try{
            // Applies the text padding in the rotated frame; any exception is logged and drawing
            // goes on without the offset.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        }catch (Exception e) {
            Utils.logError("VerticalClock", e.getMessage(), e);
        }
        // The layout is null until the text has been measured, so nothing is drawn before then.
        if(getLayout() != null){
            this.getLayout().draw(canvas);
        }
        canvas.restore();

    }

    
    private boolean get24HourMode() {
        return  DateFormat.is24HourFormat(getContext());
    }
    
    private void setFormat() {
        if (get24HourMode()) {
            mFormat = FORMAT_24_HOUR;
        } else {
            mFormat = FORMAT_12_HOUR;
        }
    }

    /**
     * On a settings change it re-reads the 12/24-hour choice; its Handler uses the looper of the
     * thread that creates it.
     */
    private class FormatChangeObserver extends ContentObserver {

        public FormatChangeObserver() {
            super(new Handler());
            
        }

        @Override
        public void onChange(boolean selfChange) {
            setFormat();
        }
    }
}
