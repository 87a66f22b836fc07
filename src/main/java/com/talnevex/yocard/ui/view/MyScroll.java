/*
 * A ScrollView that calls one registered listener after every layout request, passing itself.
 * Setting a new listener replaces the old one. The null check covers requests made before any
 * listener is set, including those during construction.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class MyScroll extends ScrollView {

    public interface OnMyScrollMeasureListener {
        public void onMeasure(ScrollView v);
    }

    private OnMyScrollMeasureListener listener;

    public MyScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasureListener(OnMyScrollMeasureListener listener) {
        this.listener = listener;
    }

    @Override
    public View findFocus() {
        View res = super.findFocus();
        return res;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        if (listener != null) {
            listener.onMeasure(this);
        }
    }


}
