/*
 * Loads a shop logo bitmap on a background thread. It fetches an image by hash at a requested
 * width, trims empty pixels, and scales results narrower than that width up to it while keeping
 * the aspect ratio. The hash and width arrive in the args bundle under the two public keys.
 */
package com.talnevex.yocard.ui.activity.map.indoor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.talnevex.yocard.ui.tools.ImageUtilities;

public class ShopLogoImageLoader extends AsyncTaskLoader<Bitmap> {

    public static final String EXTRA_IMAGE_HASH = "extra_image_hash";
    public static final String EXTRA_CARD_WIDTH = "extra_image_width";
    private static final int BAD_QUALITY_WIDTH = 100;
    private String mImageHash;
    private int mImageWidth;

    public ShopLogoImageLoader(Context context, Bundle args) {
        super(context);

        // The args are read once, here. A missing width reads as 0, and loadInBackground then uses
        // the fallback of 100.
        mImageHash = args.getString(EXTRA_IMAGE_HASH);
        mImageWidth = args.getInt(EXTRA_CARD_WIDTH);
    }

    @Override
    public Bitmap loadInBackground() {
        // A width of 0 means none was given, so the 100 fallback is used.
        int width = mImageWidth != 0 ? mImageWidth : BAD_QUALITY_WIDTH;
        Bitmap downloadedBmp = ImageUtilities.remoteLoadBitmapByHashAndStoreToCache(getContext(), Integer.toString(width), mImageHash, width);

        Bitmap barcodeOptimizedSizeLogo = ImageUtilities.createBitmapWithoutEmptyPixelsByRatio(downloadedBmp, -1, false, Bitmap.Config.ARGB_4444);
        Bitmap scaledLogo = null;
        // When the trimmed bitmap is null, the loader returns null.
        if (barcodeOptimizedSizeLogo != null) {
            // Multiplying before dividing keeps precision: a trimmed 50 by 20 logo at width 100
            // gets height 20 times 100 divided by 50, which is 40. Logos already as wide as the
            // target or wider are returned as they are, not shrunk.
            int scaledHeight = barcodeOptimizedSizeLogo.getHeight() * width / barcodeOptimizedSizeLogo.getWidth();
            if (barcodeOptimizedSizeLogo.getWidth() < width) {
                scaledLogo = Bitmap.createScaledBitmap(barcodeOptimizedSizeLogo, width, scaledHeight, true);
                // The source is recycled only when a scaled copy replaced it; in the other branch
                // the same bitmap is returned, so it must not be recycled.
                barcodeOptimizedSizeLogo.recycle();
            } else {
                scaledLogo = barcodeOptimizedSizeLogo;
            }
        }
        return scaledLogo;
    }
}
