package com.talnevex.yocard;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

/** What a camera would show the scanner: preview frames with a code on them. */
public final class CameraFrames {

    /** Robolectric's camera preview size. */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    private CameraFrames() {
    }

    /** An NV21 preview frame showing the code, encoded with zxing, in black on white. */
    public static byte[] frame(String text, BarcodeFormat format) {
        BitMatrix code;
        try {
            code = new MultiFormatWriter().encode(text, format, 400, 300);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        int left = (WIDTH - code.getWidth()) / 2;
        int top = (HEIGHT - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * WIDTH + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
