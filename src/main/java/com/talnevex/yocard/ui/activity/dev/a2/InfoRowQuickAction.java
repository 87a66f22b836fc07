/*
 * Shows a full-width popup with the info_row layout just below an anchor view, and can move it
 * when the anchor moves. show stores the anchor, applies the window settings through preShow and
 * then places the window at the left edge under the anchor. updatePosition reuses that stored
 * anchor, so it only works after show.
 */
package com.talnevex.yocard.ui.activity.dev.a2;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.quickaction.PopupWindows;

public class InfoRowQuickAction extends PopupWindows
{
    private View       mAnchor;
    private ViewGroup mRootView;

    public InfoRowQuickAction(Context context)
    {
        super(context);

        mWindow = new PopupWindow(context);
        mWindow.setOutsideTouchable(false);

        LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mRootView = (ViewGroup)inflater.inflate(R.layout.info_row, null,false);

        setContentView(mRootView);
    }

    @Override
    protected void preShow()
    {
        mWindow.setBackgroundDrawable(new BitmapDrawable());
        mWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Touchable and focusable are both off, so the popup only displays and does not take touch
        // input or focus.
        mWindow.setTouchable(false);
        mWindow.setFocusable(false);
        mWindow.setOutsideTouchable(false);
        mWindow.setContentView(mRootView);
        mWindow.setClippingEnabled(false);
    }


    /**
     * Show quickactions popup window near anchor view
     */
    public void show(View anchor) {
        mAnchor = anchor;
        this.preShow();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                + anchor.getHeight());

        int xPos = 0;
        // The popup's top edge sits at the anchor's bottom on screen: an anchor at y 300 that is
        // 120 high gives a yPos of 420.
        int yPos = anchorRect.bottom;

        setAnimationStyle();
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public void updatePosition()
    {
        // Does nothing until show has stored an anchor.
        if (mAnchor == null)
        {
            return;
        }
        int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);

        mWindow.update(0, location[1] + mAnchor.getHeight(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void setAnimationStyle()
    {
        mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
    }

    public boolean isShown()
    {
        return mWindow.isShowing();
    }
}
