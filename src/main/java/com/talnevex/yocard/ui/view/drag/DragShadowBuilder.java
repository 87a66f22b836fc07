/*
 * Contract for an object that reports a drag shadow's size and touch point, draws that shadow, and
 * exposes its source view.
 */
package com.talnevex.yocard.ui.view.drag;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public interface DragShadowBuilder {
    public void onProvideShadowMetrics(Point dimensions, Point touch);
    public void doDraw(Canvas canvas);
    public View getView();
}
