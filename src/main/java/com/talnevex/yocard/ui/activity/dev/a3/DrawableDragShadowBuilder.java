/*
 * Draws a drag shadow from a bitmap-backed drawable with a translucent paint, and shifts the touch
 * anchor by half the source view's size.
 */
package com.talnevex.yocard.ui.activity.dev.a3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.view.drag.DragShadowBuilder;

@SuppressWarnings("UnusedDeclaration")
public class DrawableDragShadowBuilder implements DragShadowBuilder {
    private View mView;
    private Point mTouchPoint;
    private Drawable mDrawable;
    private boolean mEntered;
    private Paint paint;

    public DrawableDragShadowBuilder(View view, Drawable drawable, Point touchPoint) {
        mView = view;
        mTouchPoint = touchPoint;
        mDrawable = drawable;
        mEntered = false;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // At an alpha of 125 out of 255, the shadow is drawn roughly half transparent while
        // mEntered is false.
        paint.setAlpha(125);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outTouchPoint) {
        // Adds half the view's size to the incoming touch point and leaves outShadowSize
        // untouched. The alpha is also refreshed here, so a change to mEntered shows from the next
        // metrics call.
        outTouchPoint.x += mView.getWidth()/2;
        outTouchPoint.y += mView.getHeight()/2;
        if(mEntered) {
            paint.setAlpha(255);
        } else {
            paint.setAlpha(125);
        }
    }

    @Override
    public void doDraw(Canvas canvas) {
        // The cast requires a FastBitmapDrawable, and any other Drawable throws
        // ClassCastException; the bitmap is drawn at the canvas origin.
        Bitmap bitmap = ((FastBitmapDrawable)mDrawable).getBitmap();
        // Uses the shared Paint, whose alpha follows mEntered.
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
    }
}
