package com.talnevex.yocard.ui.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popup menus: wraps a PopupWindow that shows the content view set by the subclass
 * and closes on a touch outside it.
 */
public class PopupWindows {
    protected Context mContext;
    protected PopupWindow mWindow;
    private View mContentView;

    public PopupWindows(Context context) {
        mContext = context;
        mWindow = new PopupWindow(context);
    }

    /**
     * Prepares the window before it is shown: wrap-content size, transparent background (needed
     * for outside touches to dismiss it), touchable and focusable.
     */
    protected void preShow() {
        if (mContentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mContentView);
    }

    public void setContentView(View root) {
        mContentView = root;
        mWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
