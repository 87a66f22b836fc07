/*
 * Turns ScrollView scroll changes into callbacks: after the framework updates its own state, the
 * view and its new and old offsets go to the single listener, if one is set.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its ScrollViewListener.
 */
public class CardDetailScrollView extends ScrollView {

    /**
     * Null until setScrollViewListener; each call replaces the previous listener.
     */
    private ScrollViewListener mScrollViewListener;

    public CardDetailScrollView(Context context) {
        super(context);
    }

    public CardDetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardDetailScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        mScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // l and t are the new horizontal and vertical offsets; oldl and oldt are the previous
        // ones.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
