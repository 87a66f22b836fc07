// Stand-in for zxing Android client com.google.zxing.client.android.encode.QRCodeEncoder (not served by any registry): encodes with zxing core into a mutable bitmap.
package com.google.zxing.client.android.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public final class QRCodeEncoder {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encodeAsBitmap(contents, format, width, height, WHITE, BLACK);
    }

    /** background fills the empty modules, foreground the set ones. */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height, int background,
                                        int foreground) throws WriterException {
        Hashtable<EncodeHintType, Object> hints = null;
        if (needsUtf8(contents)) {
            hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix result;
        // Unlike the zxing Android client, whose encodeAsBitmap returns null when
        // MultiFormatWriter rejects the arguments with IllegalArgumentException, this stub
        // rethrows that case as a WriterException.
        try {
            result = new MultiFormatWriter().encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException e) {
            // contents the format cannot carry
            throw new WriterException(e.getMessage());
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? foreground : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static boolean needsUtf8(String contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return true;
            }
        }
        return false;
    }
}
