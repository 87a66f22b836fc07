package com.talnevex.yocard.ui.activity.dev.a3;

import android.net.Uri;
import android.view.View;

/**
 * Callbacks for opening a category, a full card, or card information from a grid.
 */
@SuppressWarnings("UnusedDeclaration")
public interface OnCardClickListener {

    /**
     * called to open a category
     *
     * @param id of Category
     */
    void onOpenCategory(int id);

    /**
     * called to open a card in full
     *
     * @param view View was be clicked
     * @param position in parent grid
     */
    void onOpenFullCard(View view, int position);

    void onOpenCardInfo(View view, Uri uri);
}
