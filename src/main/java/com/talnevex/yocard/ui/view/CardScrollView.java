package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Scroll view of the card table; reports scroll changes like CardDetailScrollView.
 */
public class CardScrollView extends CardDetailScrollView {

    public CardScrollView(Context context) {
        super(context);
    }

    public CardScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
