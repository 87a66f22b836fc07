package com.talnevex.yocard.model.loader.core;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * This class holds the per-configuration state of a loader.
 */
public class InterestedConfigChanges {
    /**
     * Holds the config from the previous applyNewConfig call, so each call compares against the
     * last one.
     */
    final Configuration mLastConfiguration = new Configuration();
    int mLastDensity;

    /**
     * @return if the loader needs to reload for the new config.
     */
    boolean applyNewConfig(Resources res) {
        boolean hasChanges = false;
        int changedBits = mLastConfiguration.updateFrom(res.getConfiguration());
        // mLastDensity starts at 0, so the first call always reports a change when densityDpi is
        // non-zero.
        if (mLastDensity != res.getDisplayMetrics().densityDpi) {
            mLastDensity = res.getDisplayMetrics().densityDpi;
            hasChanges = true;
        }
        // Only locale, UI mode and screen layout changes force a reload; other changed bits are
        // ignored.
        if ((changedBits & (ActivityInfo.CONFIG_LOCALE
                | ActivityInfo.CONFIG_UI_MODE
                | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
            hasChanges = true;
        }
        return hasChanges;
    }
}
