/*
 * Draws a translucent overlay with a rounded-rectangle window cut out of it and outlined, framing
 * an area of whatever lies behind the view. Nothing is drawn until setPatternRect supplies the
 * window.
 */
package com.google.android.cropimage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.talnevex.yocard.R;

public final class CardPatterView extends View {

	private RectF mPatternRectF;

	private final Paint paint;
	private final int resultColor;
	private int mRoundRadius;

	private Paint borderPaint;

	public CardPatterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Software layer so the CLEAR paint can cut the pattern out of the background
		ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
		
		setBackgroundColor(Color.parseColor("#7FCCCCCC"));

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStrokeWidth(2);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.parseColor("#CC33B5E5"));

		Resources resources = getResources();
		resultColor = Color.parseColor("#7FCCCCCC");
		mRoundRadius = resources
				.getDimensionPixelSize(R.dimen.card_fav_corner_radius);
	}

	/**
	 * Copies the rect into float form without invalidating, so the caller must trigger a redraw
	 * for a new rect to show.
	 */
	public void setPatternRect(Rect rect) {
		mPatternRectF = new RectF(rect);
	}

	@Override
	public void onDraw(Canvas canvas) {

		if (mPatternRectF != null) {

			// The clear-out depends on the software layer set in the constructor, so below API 11
			// only the outline is drawn over the background.
			if (Build.VERSION.SDK_INT >= 11) {
				canvas.drawColor(resultColor);
				// CLEAR zeroes the pixels inside the rounded rect, punching the window through the
				// tint that was just drawn.
				canvas.drawRoundRect(mPatternRectF, mRoundRadius, mRoundRadius, paint);
			}
			
			
			// The border is drawn after the clear pass; in the other order, the clear pass would
			// erase the inner half of the stroke.
			canvas.drawRoundRect(mPatternRectF, mRoundRadius, mRoundRadius,
					borderPaint);
		}
	}
}
