package com.talnevex.yocard.ui.interf;

/**
 * Cards list listener
 */
public interface CardsListListener {
}
