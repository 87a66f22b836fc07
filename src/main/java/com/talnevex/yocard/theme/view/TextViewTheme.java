/*
 * TextView whose constructors chain to the three-argument form, defaulting to the platform
 * textViewStyle, then let Theming.applyTheme replace background and text color with same-named
 * resources from the theme package.
 */
package com.talnevex.yocard.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talnevex.yocard.theme.Theming;

public class TextViewTheme extends TextView {

    public TextViewTheme(Context context) {
        this(context, null);
    }

    public TextViewTheme(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewTheme(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Theming.applyTheme(context, this, attrs);
    }
}
