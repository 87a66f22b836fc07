package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page dots of the add-card wizard (R.id.indicator in activity_add_card_new).
 */
public class CustomCirclePageIndicator extends CirclePageIndicator {

    public CustomCirclePageIndicator(Context context) {
        super(context);
    }

    public CustomCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
