package com.talnevex.yocard.ui.activity.map.utils;

import android.graphics.drawable.Drawable;

import com.talnevex.yocard.entries.BaseShop;

/**
 * One entry of the map's category picker: icon, title, the shop category it stands for (none for
 * "all") and whether it is ticked.
 */
public class MapActionItem {

    private Drawable mIcon;
    private String mTitle;
    private boolean mSelected;
    private BaseShop.Categories mCategory;

    public MapActionItem(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public BaseShop.Categories getCategory() {
        return mCategory;
    }

    public void setCategory(BaseShop.Categories category) {
        mCategory = category;
    }
}
