/*
 * Builds a small dropdown with Delete and Edit entries and shows it centered below an anchor view.
 * Each entry is a MenuItemViewBuiler row that passes the clicked view itself to the
 * OnMenuClickListener. The caller tells the entries apart by view id (R.id.delete or R.id.edit),
 * and the row then closes the shared popup.
 */
package com.talnevex.yocard.ui.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;

public class InfoRowMoreMenu extends PopupWindows {

    public interface OnMenuClickListener {
        void onMenuClick(View v);
    }

    private LinearLayout mRootView;

    public InfoRowMoreMenu(Context context, OnMenuClickListener listener) {
        super(context);

        // Set once here, so every show uses the drop-down animation.
        mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);

        mRootView = new LinearLayout(context);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        mRootView.setBackgroundResource(R.drawable.popup_gray);

        setContentView(mRootView);

        // Titles are literal strings, and the order of the addView calls puts Delete above Edit in
        // the vertical layout.
        mRootView.addView(new MenuItemViewBuiler(context, listener, this).setItemId(R.id.delete).setTitle("Delete"));
        mRootView.addView(new MenuItemViewBuiler(context, listener, this).setItemId(R.id.edit).setTitle("Edit"));
    }

    /**
     * Show menu
     */
    public void show(View anchor) {
        preShow();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidth = mRootView.getMeasuredWidth();

        // Always opens below the anchor, centered: an anchor centerX of 300 and a menu width of
        // 200 give an xPos of 200, and yPos is the anchor's bottom.
        int xPos = anchorRect.centerX() - (rootWidth / 2);
        int yPos = anchorRect.bottom;

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Row view that inflates the menu item layout into itself and offers chainable setters, so an
     * entry can be set up in one expression.
     */
    public static class MenuItemViewBuiler
            extends LinearLayout
            implements View.OnClickListener {

        private ImageView mIcon;
        private TextView mTitle;
        private TextView mSubTitle;

        private OnMenuClickListener mListener;
        private PopupWindows mMenuWindow;

        public MenuItemViewBuiler(Context context, OnMenuClickListener listener, PopupWindows menuWindow) {
            super(context);
            init(context, listener, menuWindow);
        }

        private void init(Context context, OnMenuClickListener listener,
                                PopupWindows menuWindow) {
            mMenuWindow = menuWindow;
            mListener = listener;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Attaching to this makes the row the parent, so the findViewById calls below search
            // the inflated children.
            inflater.inflate(R.layout.item_main_menu, this, true);

            setBackgroundResource(R.drawable.menu_item_selector);

            mTitle = (TextView) findViewById(R.id.text1);
            mSubTitle = (TextView) findViewById(R.id.text2);
            mIcon = (ImageView) findViewById(R.id.icon);

            setOnClickListener(this);
        }

        public MenuItemViewBuiler setItemId(int id) {
            setId(id);
            return this;
        }

        public MenuItemViewBuiler setTitle(String text) {
            mTitle.setText(text);
            return this;
        }

        public MenuItemViewBuiler setSubTitle(String text) {
            mSubTitle.setText(text);
            return this;
        }

        /**
         * Besides setting the image, forces the icon visible.
         */
        public MenuItemViewBuiler setIcon(int resId) {
            mIcon.setImageResource(resId);
            mIcon.setVisibility(VISIBLE);
            return this;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Receives the row itself, whose id was set through setItemId.
                mListener.onMenuClick(v);
            }
            // dismiss the popup after the click has been handled
            post(new Runnable() {
                @Override
                public void run() {
                    // Closes the popup passed in at construction, which must not be null.
                    mMenuWindow.dismiss();
                }
            });

        }
    }
}
