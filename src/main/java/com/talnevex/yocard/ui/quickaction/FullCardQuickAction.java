/*
 * Popup menu shown over a full card image. It offers a light action and, when the card has points
 * enabled, actions to add and withdraw points. show measures the inflated layout, centers it
 * horizontally on the anchor, and opens it above or below the anchor depending on which half of
 * the screen the anchor is in. Each click is passed to the listener and then closes the popup.
 */
package com.talnevex.yocard.ui.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.Card;

/**
 * Quickaction menu for showing on Full card image view
 */
public class FullCardQuickAction extends PopupWindows implements View.OnClickListener {

    public interface OnActionItemClickListener {
        public void onAddPoints();
        public void onWithdrawPoints();
        public void onTurnOnLight();
    }

    private ViewGroup mRootView;
    private OnActionItemClickListener mListener;

    public FullCardQuickAction(Context context, Card card) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) inflater.inflate(R.layout.popup_full_card_menu, null, false);

        setContentView(mRootView);

        View pointsButton = mRootView.findViewById(R.id.popup_add_points);
        View withdrawButton = mRootView.findViewById(R.id.popup_withdraw_points);
        View turnOnLightButton = mRootView.findViewById(R.id.turn_on_light);

        turnOnLightButton.setOnClickListener(this);

        // Without points enabled, both point buttons are hidden and never get a click listener, so
        // only the light action can fire.
        if (card.isPointsEnabled()) {
            pointsButton.setOnClickListener(this);
            withdrawButton.setOnClickListener(this);
        } else {
            pointsButton.setVisibility(View.GONE);
            withdrawButton.setVisibility(View.GONE);
        }
    }

    /**
     * May stay unset; onClick checks for null and still dismisses.
     */
    public void setListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Show full card quickaction menu
     * @param anchor card view
     */
    public void show(View anchor) {
        preShow();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Anchor bounds in absolute screen coordinates, matching showAtLocation with NO_GRAVITY.
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // This should be done to get proper dimensions
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight = mRootView.getMeasuredHeight();
        int rootWidth = mRootView.getMeasuredWidth();

        // Centers the popup on the anchor: an anchor centerX of 540 and a popup width of 400 give
        // an xPos of 340.
        int xPos = (anchorRect.centerX() - (rootWidth / 2));

        // Get screen height for make a decision where to show popup menu - on top or bottom of anchor
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        int yPos;

        // Anchors in the lower half open upward: on a 1920 px screen, an anchor spanning 1200 to
        // 1400 has a centerY of 1300, which is above 960, so a 300 px popup gets a yPos of 900.
        if (anchorRect.centerY() > screenHeight / 2) {
            yPos = anchorRect.top - rootHeight;
            mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
        } else {
            yPos = anchorRect.bottom;
            mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
        }

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.turn_on_light:
                if (mListener != null) {
                    mListener.onTurnOnLight();
                }
                break;
            case R.id.popup_add_points:
                if (mListener != null) {
                    mListener.onAddPoints();
                }
                break;
            case R.id.popup_withdraw_points:
                if (mListener != null) {
                    mListener.onWithdrawPoints();
                }
                break;
        }
        // Runs for every click, including ids not matched above.
        dismiss();
    }
}
