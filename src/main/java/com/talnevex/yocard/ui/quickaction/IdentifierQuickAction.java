package com.talnevex.yocard.ui.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talnevex.yocard.R;

/**
 * Popup quickaction where layout is defined depending of request, it is for showing menu when for
 * example identifer is pressed
 */
public class IdentifierQuickAction extends PopupWindows {

    // animation types
    protected static final int ANIM_GROW_FROM_LEFT = 1;
    protected static final int ANIM_GROW_FROM_RIGHT = 2;
    protected static final int ANIM_GROW_FROM_CENTER = 3;
    protected static final int ANIM_REFLECT = 4;
    protected static final int ANIM_AUTO = 5;

    /**
     * LISTENER
     */
    public interface OnIdentifierActionItemClickListener {
        void onItemClick(int pos);
    }

    private OnIdentifierActionItemClickListener mListener;

    /**
     * Counts the items added so far. This gives the click position of the next item and the index
     * where it is inserted.
     */
    private int mChildPos;
    private ViewGroup mRootView;

    private int anchorId; // the anchor popup was shown

    private int animStyle;

    public IdentifierQuickAction(Context context) {
        super(context);
        mRootView = new LinearLayout(mContext);
        setContentView(mRootView);

        // animStyle is stored but show always applies the right-hand pop-up animation.
        animStyle = ANIM_AUTO;
        mChildPos = 0;
    }

    /**
     * Set animation style
     *
     * @param animStyle desired animation style, see constants for references
     */
    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public void setOnActionItemClickListener(OnIdentifierActionItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Add action item
     *
     * @param action  {@link ActionItem}
     */
    public void addActionItem(ActionItem action) {
        View container = action.getViev();

        // The position is captured per item, so clicks report insertion order starting at 0, not
        // the view id.
        final int pos = mChildPos;

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(pos);
                }
                dismiss();
            }
        });

        container.setFocusable(true);
        container.setClickable(true);

        // Inserting at mChildPos appends only as long as items are added through this method
        // alone.
        mRootView.addView(container, mChildPos);
        mChildPos++;
    }

    /**
     * Show quickaction popup, aligned to the right edge of the anchor view.
     *
     */
    public void show(View anchor) {
        preShow();

        int xPos, yPos;

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());

        // This should be done to get proper dimensions
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight = mRootView.getMeasuredHeight();
        int rootWidth = mRootView.getMeasuredWidth();

        // Right-aligns the popup with the anchor. For example, a right edge of 700 and a root
        // width of 200 give xPos 500.
        xPos = anchorRect.right - rootWidth;

        // For example, top 500, anchor height 100 and root height 60 give 500 - 50 + 30 = 480.
        yPos = anchorRect.top - (anchorRect.height() / 2) + (rootHeight / 2);

        setAnimationStyle();
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        // Recorded after showing, so getAhchorId returns the last anchor shown, or 0 before the
        // first show.
        anchorId = anchor.getId();
    }

    /**
     * Set animation style
     *
     */
    private void setAnimationStyle() {
        mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
    }

    public int getAhchorId() {
        return anchorId;
    }

}
