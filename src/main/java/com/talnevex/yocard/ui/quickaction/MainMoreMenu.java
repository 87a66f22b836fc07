/*
 * Builds the main overflow dropdown with map and settings entries, each with a title, summary and
 * icon taken from resources, and shows it centered below an anchor. Each entry is a
 * MenuItemViewBuiler row that reports its view id to the OnMainMenuClickListener and then closes
 * the popup that owns it. The id is set through setItemId, so the listener can compare it with
 * R.id.show_on_map or R.id.settings.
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

public class MainMoreMenu extends PopupWindows {

    public interface OnMainMenuClickListener {
        void onMainMenuClick(int menuItemId);
    }

    private LinearLayout mRootView;

    public MainMoreMenu(Context context, OnMainMenuClickListener listener) {
        super(context);

        // Chosen once in the constructor, so every show uses the drop-down animation.
        mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);

        mRootView = new LinearLayout(context);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        mRootView.setBackgroundResource(R.drawable.popup_gray);

        setContentView(mRootView);

        // SHOW ON MAP
        mRootView.addView(new MenuItemViewBuiler(context, listener, this).setItemId(R.id.show_on_map)
                .setTitle(context.getString(R.string.menu_main_map_label))
                .setSubTitle(context.getString(R.string.menu_main_map_summary))
                .setIcon(R.drawable.ic_btn_branch));

        // SETTINGS
        mRootView.addView(new MenuItemViewBuiler(context, listener, this).setItemId(R.id.settings)
                .setTitle(context.getString(R.string.menu_main_settings_label))
                .setSubTitle(context.getString(R.string.menu_main_settings_summary))
                .setIcon(R.drawable.ic_menu_preferences));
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

        // Horizontally centered under the anchor: an anchor from x 600 to 1000 (centerX 800) and a
        // 320 px menu give an xPos of 640. yPos is the anchor's bottom, so this menu never opens
        // upward.
        int xPos = anchorRect.centerX() - (rootWidth / 2);
        int yPos = anchorRect.bottom;

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Row view used for both entries: it inflates the menu item layout into itself, holds the
     * title, subtitle and icon views, and keeps the listener and owning popup for its click.
     */
    public static class MenuItemViewBuiler
            extends LinearLayout
            implements View.OnClickListener {

        private ImageView mIcon;
        private TextView mTitle;
        private TextView mSubTitle;

        private OnMainMenuClickListener mListener;
        private PopupWindows mMenuWindow;

        public MenuItemViewBuiler(Context context, OnMainMenuClickListener listener, PopupWindows menuWindow) {
            super(context);
            init(context, listener, menuWindow);
        }

        private void init(Context context, OnMainMenuClickListener listener,
                          PopupWindows menuWindow) {
            mMenuWindow = menuWindow;
            mListener = listener;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with this as the parent and attach set to true lets the findViewById calls
            // below find the row's children.
            inflater.inflate(R.layout.item_main_menu, this, true);

            setBackgroundResource(R.drawable.menu_item_selector);

            mTitle = (TextView) findViewById(R.id.text1);
            mSubTitle = (TextView) findViewById(R.id.text2);
            mIcon = (ImageView) findViewById(R.id.icon);

            setOnClickListener(this);
        }

        /**
         * Sets the view id that onClick later reports to the listener.
         */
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
         * Also makes the icon visible, which the other setters leave alone.
         */
        public MenuItemViewBuiler setIcon(int resId) {
            mIcon.setImageResource(resId);
            mIcon.setVisibility(VISIBLE);
            return this;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Reports getId() rather than the view, so a row built without setItemId reports
                // View.NO_ID.
                mListener.onMainMenuClick(getId());
            }
            // dismiss the popup after the click has been handled
            post(new Runnable() {
                @Override
                public void run() {
                    // Uses the popup passed in at construction; a null one would fail only here,
                    // when the posted task runs.
                    mMenuWindow.dismiss();
                }
            });

        }
    }
}
