/*
 * ImageView that, once the superclass constructor has parsed attrs, lets Theming.applyTheme
 * replace its background and image source with same-named drawables from the selected theme
 * package.
 */
package com.talnevex.yocard.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talnevex.yocard.theme.Theming;

public class ImageViewTheme extends ImageView {

    public ImageViewTheme(Context context) {
        this(context, null);
    }

    public ImageViewTheme(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewTheme(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Theming.applyTheme(context, this, attrs);
    }
}
