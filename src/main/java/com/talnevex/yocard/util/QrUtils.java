/*
 * Renders QR codes and 1D barcodes as bitmaps through ZXing's QRCodeEncoder in a fixed blue,
 * optionally drawing a template image over the result. createYoBarcode normalizes the digits for
 * UPC-A and EAN-13 before encoding, and any other case is encoded as CODE_39.
 * barcodeWithEan13CheksumDigit computes the check digit it needs, and checkStandardUPCEANChecksum
 * verifies a complete code.
 */
package com.talnevex.yocard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.tools.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.google.zxing.oned.UPCAWriter;

public class QrUtils {
	private static final String TAG = "QrUtils";

    public static Bitmap createYoTag(Context context, String contents, int width, int height) {
        return createYoTag(context, BarcodeFormat.QR_CODE, contents, width, height);
    }

    public static Bitmap createYoTag(Context context, BarcodeFormat format, String contents, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = QRCodeEncoder.encodeAsBitmap(contents, format, width, height, 0, Color.parseColor("#006297"));
        } catch(Exception ex) {
            Utils.logError(TAG + " -> createYoTag", ex);
        }

        // A failed encode leaves bitmap null, and createCodeWithTemplate passes that null back.
        return createCodeWithTemplate(context, bitmap);
    }

    public static Bitmap createYoBarcode(Context context, BarcodeFormat format, String barcode, int width, int height, boolean useTemplate) throws WriterException {
        Bitmap bitmap = null;

        if (format == null) {
            format = BarcodeFormat.CODE_39;
        }

        if (format == BarcodeFormat.UPC_A) {
            // Codes shorter than 11 are left-padded with zeros, e.g. "123" becomes "00000000123",
            // before the check digit is added. Longer than 12 keeps the last 12; 11 or 12 pass unchanged.
            if (barcode.length() < 11) {
                StringBuilder b = new StringBuilder("00000000000");
                barcode = b.replace(b.length() - barcode.length(), b.length(), barcode).toString();
                // Prefixing "0" forms the 12 digits the EAN-13 routine needs. Its check digit
                // equals the UPC-A one, and substring(1) drops the zero again. For example,
                // "00000000123" becomes "000000001236".
                barcode = barcodeWithEan13CheksumDigit("0" + barcode).substring(1);
            } else if (barcode.length() > 12) {
                barcode = barcode.substring(barcode.length() - 12, barcode.length());
            }
        } else if (format == BarcodeFormat.EAN_13 && isEna13Right(barcode)) {
            if (barcode.length() < 12) {
                StringBuilder b = new StringBuilder("000000000000");
                barcode = b.replace(b.length() - barcode.length(), b.length(), barcode).toString();
                barcode = barcodeWithEan13CheksumDigit(barcode);
            }
            if (barcode.length() > 13) {
                barcode = barcode.substring(0,13);
            }
        } else {
            format = BarcodeFormat.CODE_39;
        }

        try {
            bitmap = QRCodeEncoder.encodeAsBitmap(barcode, format, width, height, 0, Color.parseColor("#006297"));
        } catch(Exception ex) {
            Utils.logError(TAG + " -> createYoTag", ex);
        }

        if (useTemplate) {
            bitmap = createCodeWithTemplate(context, bitmap);
        }

        return bitmap;
    }

    public static Bitmap createCodeWithTemplate(Context context, Bitmap bitmap) {
        // nothing to decorate when encoding failed
        if (bitmap == null) {
            return null;
        }
        Bitmap template  = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_qr_template);
        // The template is scaled to the code's exact size, so drawn from the top-left corner it
        // covers the whole code.
        Bitmap templateScaled = Bitmap.createScaledBitmap(template, bitmap.getWidth(), bitmap.getHeight(), true);
        template.recycle();

        if (bitmap != null) {
            Canvas c = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            c.drawBitmap(templateScaled, 0, 0, paint);
        }
        // The code bitmap is returned with the template drawn over it, and the scaled copy is
        // freed after drawing.
        templateScaled.recycle();

        return bitmap;
    }

    // check EAN-13 barcode
    private static boolean isEna13Right(String barcode) {
        return (!(barcode == null)
                && (barcode.length() == 13)
                && (isNumeric(barcode)));
    }
    // check for numeric character
    private static boolean isNumeric(String string) {
        return string.matches("-?\\d+(\\.\\d+)?");
    }

    public static String barcodeWithEan13CheksumDigit(String barcode) {
        // Only the first 12 characters count; a 13th, such as an old check digit, is ignored and
        // replaced.
        StringBuilder tmp = new StringBuilder(barcode.substring(0, 12));
        int oddSum = 0;
        int evenSum = 0;

        for (int i = tmp.length(); i > 0; i--) {
            // For even i the digit sits at odd index 1, 3, ..., 11, the positions weighted by 3.
            if (i % 2 == 0) {
                oddSum += Integer.parseInt(String.valueOf(tmp.charAt(i - 1)));
            } else {
                evenSum += Integer.parseInt(String.valueOf(tmp.charAt(i - 1)));
            }
        }
        int sum = evenSum + oddSum * 3;
        // Rounds sum up to the next multiple of 10 and takes the gap, e.g. sum 14 gives 20 - 14 =
        // 6. A sum that is already a multiple of 10 gives 10, which is reset to 0 below.
        int chek = ((sum + 10) / 10) * 10 - sum;
        if (chek == 10) {
            chek = 0;
        }

        return tmp.append(chek).toString();
    }

    /**
     * Implements plain UPC-A, EAN-13 and EAN-8 checksum algorithm
     */
    public static boolean checkStandardUPCEANChecksum(String s) {
        int length = s.length();
        if (length == 0) {
            return false;
        }
        int sum = 0;
        // Walks leftwards from the second-to-last digit, and these digits get weight 3. For
        // example, "0000000001236" gives (3+1)*3 = 12, and the second loop adds 6+2 for a total of
        // 20, which is valid.
        for (int i = length - 2; i >= 0; i -= 2) {
            int digit = (int) s.charAt(i) - (int) '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            sum += digit;
        }
        sum *= 3;
        for (int i = length - 1; i >= 0; i -= 2) {
            int digit = (int) s.charAt(i) - (int) '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
