/*
 * Places a horizontal row of three round image buttons under a favourite card view. `show` records
 * the anchor's card id, works out a position centred under the anchor's visible area and moves the
 * panel into the anchor's parent when needed. `hide` detaches it. The constructor casts its
 * context to FavoritesActivity, so it must be created from that activity.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.activity.tab.FavoritesActivity;

/**
 * Button panel for favorite cards
 *
 */
public class FavoritesButtonPanel extends LinearLayout implements View.OnClickListener {
    private ImageButton mShowOnMapButton;
    private ImageButton mShareButton;
    private ImageButton mShowNewsButton;
    private RelativeLayout.LayoutParams mLayoutPar;

    private OnFavoriteActionListener mListener;
    private int mCardId;

    public FavoritesButtonPanel(Context context) {
        super(context);
        // Throws ClassCastException if the context is not a FavoritesActivity.
        mListener = (FavoritesActivity) context;
        // views
        mShowOnMapButton = newRoundButton(context, R.drawable.ic_btn_branch);
        mShareButton     = newRoundButton(context, R.drawable.ic_btn_share);
        mShowNewsButton  = newRoundButton(context, R.drawable.ic_btn_news);
        addView(mShowOnMapButton);
        addView(mShareButton);
        addView(mShowNewsButton);
        // layout params
        mLayoutPar = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The same params object is reused, and `show` only updates its margins.
        setLayoutParams(mLayoutPar);
    }

    private ImageButton newRoundButton(Context context, int iconId) {
        ImageButton newBtn = new ImageButton(context);

        newBtn.setBackgroundResource(R.drawable.round_btn_info_selector);
        newBtn.setImageResource(iconId);
        newBtn.setPadding(0, 0, 0, 0);

        newBtn.setOnClickListener(this);

        return newBtn;
    }

    public void show(FavoriteCardView anchor) {

        mCardId = anchor.getCardId();

        android.graphics.Rect anchorRect = new android.graphics.Rect();
        anchor.getLocalVisibleRect(anchorRect);
        // The visible rect is in the anchor's own coordinates, and offsetting by left and top
        // moves it into the parent's coordinates.
        anchorRect.offset(anchor.getLeft(), anchor.getTop());
        android.graphics.Rect result = new android.graphics.Rect();
        // Example: anchor rect (0,100)-(1080,800) and a 300x100 panel give left 390 and top 700,
        // so y is 740. The panel's size is 0 before its first layout.
        Gravity.apply(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                getWidth(), getHeight(), anchorRect, result);

        int x = result.left;
        // Shift down by 40% of the panel height
        int y = result.top + (int) (getHeight() * 0.40);

        mLayoutPar.setMargins(x, y, 0, 0);
        setLayoutParams(mLayoutPar);

        // Move the panel to the anchor's parent if needed
        ViewParent anchorParent = anchor.getParent();
        ViewParent currentParent = getParent();

        // The panel is moved only when the parents differ, so repeated `show` calls on the same
        // parent just update the margins.
        if (anchorParent != currentParent) {
            // Remove from previous parent
            if (currentParent != null) {
                ((ViewGroup) currentParent).removeView(this);
            }
            if (anchorParent != null) {
                ((ViewGroup) anchorParent).addView(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
    }


    public void hide() {
        ViewParent anchorParent = getParent();
        // When detached, `hide` does nothing.
        if (anchorParent != null) {
            ((ViewGroup)anchorParent).removeView(this);
        }
    }


    /**
     * Interface for handling actions on Card panel
     */
    public interface OnFavoriteActionListener {
        void onShowMap(int cardId);
        void onShareCard(int cardId);
        void onShowNews(int cardId);
    }
}
