/*
 * Holds the per-row views and state for a card list item; CardsAdapterMain stores it as a view's
 * tag and reads it back when that view is recycled.
 */
package com.talnevex.yocard.ui.view;

import android.view.View;
import android.widget.ImageView;

import com.talnevex.yocard.ui.drawable.CardDrawable;

public class CardViewHolder {
    public ImageView image;
    public View infoButton;
    public String filename;
    public boolean isLoading; // card image loading;
    public boolean queryImage;
    public CardDrawable transition;
    public int cardId;
    public String title;
    public View attention;
    public View progressBar;
    public CardInfoView infoRow;
}
