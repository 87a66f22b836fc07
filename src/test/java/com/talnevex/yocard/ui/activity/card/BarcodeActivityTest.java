/*
 * Checks the two full-screen code views by reading back what they draw: BarcodeActivity, opened
 * from the card details, and QRCodeActivity, opened from the full card. scan turns the shown
 * bitmap into greyscale and decodes it with zxing's MultiFormatReader, so the test compares the
 * decoded text with the card number. The QR test draws the code natively and compares every pixel
 * inside the frame with a QR matrix encoded from the expected text. Each test builds its wallet on
 * a new AppHost.
 */
package com.talnevex.yocard.ui.activity.card;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.LuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The card's code full screen, as a barcode (from the details) or a QR code (from the full card). */
@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The text a scanner reads from the code on the screen. */
    private static String scan(Activity screen) throws Exception {
        // Takes the bitmap straight from the image view's drawable, that is, the pixels the screen
        // shows.
        Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.barcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        final byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Seen over the screen's white: transparent pixels are white.
            int alpha = pixels[i] >>> 24;
            // A weighted grey of (red + 2 * green + blue) / 4; pure green (0, 255, 0) gives 127.
            int rgb = ((pixels[i] >> 16 & 0xFF) + (pixels[i] >> 8 & 0xFF) * 2 + (pixels[i] & 0xFF)) / 4;
            // Blends toward white by alpha: alpha 0 gives 255, alpha 255 keeps the grey, and
            // half-transparent black (alpha 128) gives 255 * 127 / 255 = 127.
            grey[i] = (byte) ((rgb * alpha + 255 * (255 - alpha)) / 255);
        }
        // Serves the grey array row by row, in row-major order, with rows as wide as the bitmap.
        LuminanceSource source = new LuminanceSource(code.getWidth(), code.getHeight()) {
            @Override
            public byte[] getRow(int y, byte[] row) {
                // Reuses the caller's row array when it is large enough, and otherwise allocates
                // one.
                row = row != null && row.length >= getWidth() ? row : new byte[getWidth()];
                System.arraycopy(grey, y * getWidth(), row, 0, getWidth());
                return row;
            }

            @Override
            public byte[] getMatrix() {
                return grey;
            }
        };
        // HybridBinarizer turns the grey values into black and white; decode throws when no code
        // is found, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void barcodeButtonOfTheDetailsShowsTheNumberAsABarcode() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.COFFEE_GIFT);
        CardDetailActivity details = wallet.open(0);
        String number = host.server.cards(Wallet.EMAIL).get(0).get("FullNumber").getAsString();

        details.findViewById(R.id.show_barcode).performClick();
        BarcodeActivity barcode = host.await(BarcodeActivity.class, 5000);

        // The scanned code and the printed text under it must both equal the number the server
        // issued.
        assertEquals(number, scan(barcode));
        assertEquals(number, ((TextView) barcode.findViewById(R.id.barcode_text)).getText().toString());
        assertEquals("Coffee Point Gift Card", ((TextView) barcode.findViewById(R.id.card_name)).getText().toString());
    }

    @Test
    // The QR code gets a frame drawn over it; only real graphics keep the code under the frame's
    // transparent middle.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void codeButtonOfTheFullCardShowsTheQrCode() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.BOOK_NOOK);
        wallet.open(0).findViewById(R.id.header_card_image).performClick();
        CardActivity card = host.await(CardActivity.class, 5000);
        JsonObject issued = host.server.cards(Wallet.EMAIL).get(0);

        card.findViewById(R.id.show_barcode).performClick();
        QRCodeActivity qr = host.await(QRCodeActivity.class, 5000);

        // The expected QR text is the main URL, "retrieve/", the card's hash, a slash and its full
        // number.
        String text = Config.YOCARD_MAIN_URL + "retrieve/" + issued.get("CardHash").getAsString() + "/"
                + issued.get("FullNumber").getAsString();
        // zxing 1.7's reader misses some valid QR codes, so the modules are compared with the
        // code of the expected text instead: all of them, inside the frame drawn over the border.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.barcode_image)).getDrawable()).getBitmap();
        // Encoding at the bitmap's own size gives one matrix cell per pixel, so both are read at
        // the same x and y.
        BitMatrix expected = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, code.getWidth(), code.getHeight());
        // A twelfth of the width is skipped on every side, where the frame covers the code: a
        // 600-pixel-wide image leaves 50 pixels out on each edge.
        int margin = code.getWidth() / 12;
        for (int y = margin; y < code.getHeight() - margin; y++) {
            for (int x = margin; x < code.getWidth() - margin; x++) {
                int pixel = code.getPixel(x, y);
                // A pixel counts as dark only when it is mostly opaque and its average channel is
                // below 128, so transparent pixels read as light.
                boolean dark = pixel >>> 24 > 128 && ((pixel >> 16 & 0xFF) + (pixel >> 8 & 0xFF) + (pixel & 0xFF)) / 3 < 128;
                assertEquals("module at " + x + "," + y, expected.get(x, y), dark);
            }
        }
    }
}
