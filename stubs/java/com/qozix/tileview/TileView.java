// Stand-in for TileView 1.x com.qozix.tileview.TileView (not served by any registry): lays out its markers at the current scale and scroll over the downsample image of the current detail level (an asset, stretched to the map's size at that scale), and calls its listeners; no tiles are drawn.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.markers.MarkerEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TileView extends ViewGroup {

    /**
     * Of these, this stub calls only onFingerDown, onFingerUp, onDrag, onTap, onScaleChanged and
     * onScrollChanged; the pinch, double-tap, fling, zoom, detail-level and render callbacks that
     * the library fires never come.
     */
    public interface TileViewEventListener {
        void onFingerDown(int x, int y);

        void onFingerUp(int x, int y);

        void onDrag(int x, int y);

        void onDoubleTap(int x, int y);

        void onTap(int x, int y);

        void onPinch(int x, int y);

        void onPinchStart(int x, int y);

        void onPinchComplete(int x, int y);

        void onFling(int startX, int startY, int endX, int endY);

        void onFlingComplete(int x, int y);

        void onScaleChanged(double scale);

        void onScrollChanged(int x, int y);

        void onZoomStart(double scale);

        void onZoomComplete(double scale);

        void onDetailLevelChanged();

        void onRenderStart();

        void onRenderComplete();
    }

    /** Where a marker sits in map coordinates, and which fraction of its size it is shifted by. */
    private static class MarkerParams extends LayoutParams {
        final double x, y;
        final float anchorX, anchorY;

        MarkerParams(double x, double y, float anchorX, float anchorY) {
            super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    private final List<TileViewEventListener> mListeners = new ArrayList<TileViewEventListener>();
    private final List<MarkerEventListener> mMarkerListeners = new ArrayList<MarkerEventListener>();
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Downsample image of each detail level, by the level's scale. */
    private final TreeMap<Float, Bitmap> mDetailImages = new TreeMap<Float, Bitmap>();
    private final Paint mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mBaseWidth, mBaseHeight;
    private double mScale = 1, mMinScale = 0, mMaxScale = 1;
    private float mAnchorX, mAnchorY;
    private int mLastX, mLastY;
    private boolean mDragged;

    public TileView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setColor(0xFF3366CC);
        mPathPaint.setStrokeWidth(7);
    }

    public void setSize(int width, int height) {
        mBaseWidth = width;
        mBaseHeight = height;
        requestLayout();
    }

    /** Tiles are not drawn by the stand-in; the level's downsample image (an asset path) is, if it can be read. */
    public void addDetailLevel(float scale, String pattern, String downsample) {
        // The pattern argument is never read.
        try {
            InputStream in = getContext().getAssets().open(downsample);
            try {
                Bitmap image = BitmapFactory.decodeStream(in);
                if (image != null) {
                    mDetailImages.put(scale, image);
                    invalidate();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // no image for this level: the plain surface shows
        }
    }

    public void setMarkerAnchorPoints(float anchorX, float anchorY) {
        mAnchorX = anchorX;
        mAnchorY = anchorY;
    }

    public void setScaleLimits(double min, double max) {
        mMinScale = min;
        mMaxScale = max;
        setScale(mScale);
    }

    /**
     * Ignored here; in the library it turns tile fade-in transitions on or off.
     */
    public void setTransitionsEnabled(boolean enabled) {
    }

    /**
     * Ignored here; in the library it turns tile caching on or off.
     */
    public void setCacheEnabled(boolean enabled) {
    }

    public Paint getPathPaint() {
        return mPathPaint;
    }

    public View addMarker(View view, double x, double y) {
        return addMarker(view, x, y, mAnchorX, mAnchorY);
    }

    public View addMarker(View view, double x, double y, float anchorX, float anchorY) {
        addView(view, new MarkerParams(x, y, anchorX, anchorY));
        return view;
    }

    public void addMarkerEventListener(MarkerEventListener listener) {
        mMarkerListeners.add(listener);
    }

    public void addTileViewEventListener(TileViewEventListener listener) {
        mListeners.add(listener);
    }

    public double getScale() {
        return mScale;
    }

    /** Never below the limit, nor below the scale at which the map fills the view; listeners hear only changes. */
    public void setScale(double scale) {
        double min = mMinScale;
        if (mBaseWidth > 0 && mBaseHeight > 0 && getWidth() > 0) {
            min = Math.max(min, Math.max(getWidth() / (double) mBaseWidth, getHeight() / (double) mBaseHeight));
        }
        scale = Math.max(min, Math.min(mMaxScale, scale));
        if (scale == mScale) {
            return;
        }
        mScale = scale;
        requestLayout();
        for (TileViewEventListener listener : new ArrayList<TileViewEventListener>(mListeners)) {
            listener.onScaleChanged(mScale);
        }
    }

    /** Scrolls so that the map point (x, y) at the current scale is in the middle of the view. */
    public void moveToAndCenter(double x, double y) {
        scrollToClamped((int) (x * mScale) - getWidth() / 2, (int) (y * mScale) - getHeight() / 2);
    }

    private void scrollToClamped(int x, int y) {
        int maxX = Math.max(0, (int) (mBaseWidth * mScale) - getWidth());
        int maxY = Math.max(0, (int) (mBaseHeight * mScale) - getHeight());
        scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
        for (TileViewEventListener listener : new ArrayList<TileViewEventListener>(mListeners)) {
            listener.onScrollChanged(getScrollX(), getScrollY());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(mScale);
    }

    /** The current level is the one of the smallest scale not below the map's scale, else the largest; its image lies under the markers. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        Map.Entry<Float, Bitmap> level = mDetailImages.ceilingEntry((float) mScale);
        if (level == null) {
            level = mDetailImages.lastEntry();
        }
        if (level != null) {
            canvas.drawBitmap(level.getValue(), null, new RectF(0, 0, (float) (mBaseWidth * mScale), (float) (mBaseHeight * mScale)), mImagePaint);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            child.measure(childSpec(lp.width), childSpec(lp.height));
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private static int childSpec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof MarkerParams) {
                MarkerParams p = (MarkerParams) child.getLayoutParams();
                // measured again: a listener may have resized it on a scale change within this layout pass
                child.measure(childSpec(p.width), childSpec(p.height));
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int left = (int) (p.x * mScale + p.anchorX * w);
                int top = (int) (p.y * mScale + p.anchorY * h);
                child.layout(left, top, left + w, top + h);
            }
        }
    }

    /**
     * Handles only one-finger drags and taps; the library also zooms on pinch and double tap and
     * keeps scrolling after a fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        List<TileViewEventListener> listeners = new ArrayList<TileViewEventListener>(mListeners);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mDragged = false;
                for (TileViewEventListener listener : listeners) {
                    listener.onFingerDown(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mDragged = true;
                scrollToClamped(getScrollX() + mLastX - x, getScrollY() + mLastY - y);
                mLastX = x;
                mLastY = y;
                for (TileViewEventListener listener : listeners) {
                    listener.onDrag(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                for (TileViewEventListener listener : listeners) {
                    listener.onFingerUp(x, y);
                }
                if (!mDragged) {
                    for (TileViewEventListener listener : listeners) {
                        listener.onTap(x, y);
                    }
                    tapMarkers(x + getScrollX(), y + getScrollY());
                }
                break;
        }
        return true;
    }

    /** A tap on a marker reaches the marker listeners; the topmost marker wins. */
    private void tapMarkers(int x, int y) {
        Rect hit = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(hit);
            if (child.getVisibility() == VISIBLE && hit.contains(x, y)) {
                for (MarkerEventListener listener : new ArrayList<MarkerEventListener>(mMarkerListeners)) {
                    listener.onMarkerTap(child, x, y);
                }
                return;
            }
        }
    }
}
