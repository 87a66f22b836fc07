/*
 * LinearLayout whose constructor lets Theming.applyTheme replace the background from the selected
 * theme package, skipping it when isInEditMode reports the layout editor.
 */
package com.talnevex.yocard.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.talnevex.yocard.theme.Theming;

public class LinearLayoutTheme extends LinearLayout {
    public LinearLayoutTheme(Context context) {
        this(context, null);
    }

    public LinearLayoutTheme(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) Theming.applyTheme(context, this, attrs);
    }
}
