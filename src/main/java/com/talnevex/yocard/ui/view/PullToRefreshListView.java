package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that refreshes when pulled down from its top: while the first row is at the top, a
 * downward drag opens a gap above the rows with a wheel that fills as the pull grows; releasing it
 * past the threshold keeps the gap with a spinning wheel and calls OnRefreshListener.onRefresh(),
 * until onRefreshComplete(). Without a listener the gap just closes again. No header row is added,
 * so adapter positions are unchanged.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mOnRefreshListener;
    private final int mThreshold;
    private final int mBasePaddingTop;
    private float mStartY = -1;
    private boolean mPulling;
    private int mPull;
    private boolean mRefreshing;
    private float mSpinAngle;

    private final Paint mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mWheelRect = new RectF();

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        mBasePaddingTop = getPaddingTop();
        mWheelPaint.setStyle(Paint.Style.STROKE);
        mWheelPaint.setStrokeWidth(mThreshold / 15f);
        mWheelPaint.setColor(Color.parseColor("#005a94"));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Ends the refresh: the gap closes and the list can be pulled again.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        setPull(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mRefreshing) {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStartY < 0 && isAtTop()) {
                    mStartY = ev.getY();
                }
                if (mStartY >= 0) {
                    int pull = (int) ((ev.getY() - mStartY) / 2);
                    if ((pull > 0 && isAtTop()) || mPull > 0) {
                        if (!mPulling) {
                            // The list itself stops tracking the gesture (no tap, no long press).
                            mPulling = true;
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.onTouchEvent(cancel);
                            cancel.recycle();
                        }
                        setPull(Math.max(0, Math.min(pull, mThreshold * 2)));
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean pulling = mPulling;
                mStartY = -1;
                mPulling = false;
                if (mPull >= mThreshold && mOnRefreshListener != null) {
                    mRefreshing = true;
                    setPull(mThreshold);
                    mOnRefreshListener.onRefresh();
                } else if (mPull > 0) {
                    setPull(0);
                }
                if (pulling) {
                    return true;
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= mBasePaddingTop + mPull);
    }

    private void setPull(int pull) {
        mPull = pull;
        setPadding(getPaddingLeft(), mBasePaddingTop + pull, getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPull <= 0) {
            return;
        }
        float radius = Math.min(mPull, mThreshold) / 3f;
        float cx = getWidth() / 2f;
        float cy = mBasePaddingTop + mPull / 2f;
        mWheelRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (mRefreshing) {
            canvas.drawArc(mWheelRect, mSpinAngle, 270, false, mWheelPaint);
            mSpinAngle = (mSpinAngle + 10) % 360;
            postInvalidateDelayed(16);
        } else {
            canvas.drawArc(mWheelRect, -90, 360f * Math.min(mPull, mThreshold) / mThreshold, false, mWheelPaint);
        }
    }
}
