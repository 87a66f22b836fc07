package com.talnevex.yocard.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class SizeUtility {

    /**
     * The display size in pixels as { width, height }.
     */
    public static Integer[] getDisplaySize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new Integer[] { metrics.widthPixels, metrics.heightPixels };
    }
}
