package com.talnevex.yocard.ui.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rounds bitmap corners. The result is always a new bitmap; the source is left to the caller.
 */
public class ImageHelper {

    private static final int BORDER_COLOR = 0x33000000;

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        return getRoundedCornerBitmap(bitmap, radius, false);
    }

    /**
     * withBorder also outlines the rounded shape with a thin translucent line. Returns null for a
     * null bitmap.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius, boolean withBorder) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xFF000000);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        if (withBorder) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(1);
            border.setColor(BORDER_COLOR);
            rectF.inset(0.5f, 0.5f);
            canvas.drawRoundRect(rectF, radius, radius, border);
        }
        return output;
    }
}
