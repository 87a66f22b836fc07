/*
 * ProgressBar subclass that has only constructors, so any countdown has to be driven by callers
 * setting its progress.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Count down progress bar
 */
public class CountdownProgress extends ProgressBar {

    public CountdownProgress(final Context context) {
        this(context, null);
    }

    public CountdownProgress(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
