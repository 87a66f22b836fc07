/*
 * RelativeLayout whose constructors all chain into the three-argument one. That constructor asks
 * Theming.applyTheme to swap the background for the theme package's version once super has parsed
 * attrs, except in edit mode.
 */
package com.talnevex.yocard.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talnevex.yocard.theme.Theming;

public class RelativeLayoutTheme extends RelativeLayout {

    public RelativeLayoutTheme(Context context) {
        this(context, null);
    }

    public RelativeLayoutTheme(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayoutTheme(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) Theming.applyTheme(context, this, attrs);
    }
}
