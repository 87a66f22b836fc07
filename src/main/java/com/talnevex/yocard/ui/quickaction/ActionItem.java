package com.talnevex.yocard.ui.quickaction;

import android.view.View;

/**
 * An action of a quick action popup, given as the ready view to show for it.
 */
public class ActionItem {
    private final View mView;

    public ActionItem(View view) {
        mView = view;
    }

    public View getViev() {
        return mView;
    }
}
