/*
 * Drawable form of the rounded-window overlay: it fills the canvas with a translucent tint, clears
 * a rounded rectangle out of it, then outlines that rectangle. The rectangle is given in canvas
 * coordinates through setPatternRect, and getBounds is never consulted. The caller must therefore
 * pass coordinates that match where the drawable is drawn.
 */
package com.google.android.cropimage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.talnevex.yocard.R;

public class CropPatternDrawable extends Drawable {

	private RectF mPatternRectF;

	private int resultColor;

	private final Context mContext;

	private int mRoundRadius;

	private final Paint mPaint;
	private Paint mBorderPaint;

	public CropPatternDrawable(Context context) {
		mContext = context;

		// Clears the pattern area out of the tinted background
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStrokeWidth(2);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.parseColor("#CC33B5E5"));

		Resources resources = mContext.getResources();
		// The corner radius is a dimension resource in pixels and is shared by the clear pass and
		// the border pass, so the outline follows the cut-out exactly.
		resultColor = Color.parseColor("#7FCCCCCC");
		mRoundRadius = resources
				.getDimensionPixelSize(R.dimen.card_fav_corner_radius);
	}

	public void setPatternRect(Rect rect) {
		mPatternRectF = new RectF(rect);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
	}

	@Override
	public void draw(Canvas canvas) {

		if (mPatternRectF != null) {

			// Below API 11 the tint and clear passes are skipped, leaving only the outline.
			if (Build.VERSION.SDK_INT >= 11) {
				canvas.drawColor(resultColor);
				canvas.drawRoundRect(mPatternRectF, mRoundRadius, mRoundRadius, mPaint);
			}
			
			canvas.drawRoundRect(mPatternRectF, mRoundRadius, mRoundRadius,
					mBorderPaint);
		}
	}

	@Override
	public int getOpacity() {
		// TRANSLUCENT because the tint is partly transparent and the window is fully cleared.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and the color filter reach only the clearing paint; the border paint keeps its own
		// settings.
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

}
