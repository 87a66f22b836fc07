/*
 * Callback that receives a view and this package's DragEvent for each drag event.
 */
package com.talnevex.yocard.ui.view.drag;

import android.view.View;

public interface OnDragListenerCompat {
    public void onDrag(View v, DragEvent event);
}
