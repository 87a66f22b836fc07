package com.talnevex.yocard.image;

import android.graphics.Bitmap;

/**
 * Simple template for image processing
 */
public interface ImageProcessor {
    /**
     * Processes image
     *
     * @param in input image
     * @return processed image
     */
    Bitmap processImage(Bitmap in);
}
