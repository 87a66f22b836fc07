/*
 * Keeps one process-wide LRU cache of bitmap drawables. Its budget, in bytes, is an eighth of the
 * app's memory class, and sizeOf weighs each entry by its bitmap's byte count so that eviction
 * matches that budget.
 */
package com.talnevex.yocard.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.talnevex.yocard.App;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.Utils;

public class ImageCache extends LruCache<String, FastBitmapDrawable> {
    private static final String TAG = "ImageCache";
    private static ImageCache instance;

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            ActivityManager am = ((ActivityManager) App.get().getSystemService(Context.ACTIVITY_SERVICE));

            // memory class in MB, convert it to bytes
            int memoryClassBytes = am.getMemoryClass() * 1024 * 1024;
            // For example, a 64 MB memory class gives 67108864 bytes and a limit of 8388608,
            // logged as 8 Mb.
            instance = new ImageCache(memoryClassBytes / 8);
        }
        return instance;
    }

    private ImageCache(int maxSize) {
        super(maxSize);
        instance = this;
        Utils.logError(TAG, "ImageCache instance with: " + maxSize / 1024 / 1024 + " Mb");
    }

    @Override
    public int sizeOf(String key, FastBitmapDrawable value) {
        Bitmap bitmap = value.getBitmap();
        // A drawable with no bitmap counts as zero bytes.
        return bitmap != null ? value.getBitmap().getRowBytes() * value.getBitmap().getHeight() : 0;
    }
}
