package com.talnevex.yocard.ui.view;

import android.widget.ScrollView;

/**
 * Receives the scroll changes of a CardDetailScrollView or CardScrollView.
 */
public interface ScrollViewListener {
    void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);
}
