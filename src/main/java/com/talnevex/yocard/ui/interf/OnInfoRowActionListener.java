/*
 * Callbacks for actions on a card's info row; most of them take the id of the card they act on.
 */
package com.talnevex.yocard.ui.interf;

public interface OnInfoRowActionListener {
    void onShowNews(int cardId);
    void onShowBranches(int cardId);

    void onInfoRowShow();

    void onEditCard(int cardId);
    void onAddToFavorites(int cardId);
    void onShareCard(int cardId);
    void onDeleteCard(int cardId);
}
