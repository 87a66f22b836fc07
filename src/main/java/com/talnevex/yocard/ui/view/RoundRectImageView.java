/*
 * Clips normal ImageView drawing to a rounded rectangle over the whole view, rebuilding the path
 * on every draw from the current size; a radius of zero or less draws unclipped.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is clipped to a rectangle with rounded corners.
 */
public class RoundRectImageView extends ImageView {

    /**
     * Starts at 0, so nothing is clipped until setCornerRadius gets a positive value.
     */
    private int mCornerRadius;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundRectImageView(Context context) {
        super(context);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param radius corner radius in pixels
     */
    public void setCornerRadius(int radius) {
        mCornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCornerRadius <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Bounds include the padding, so the corners round at the view edges rather than at the
        // image.
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        // save and restore keep the clip to this draw only, so later drawing on the same canvas is
        // not cut.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
