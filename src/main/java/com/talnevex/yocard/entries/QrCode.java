/*
 * Adds a card id and card name to what BaseQrCode reads, taken by position: the query must put
 * card name at column 4 and card id at column 5.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;

public class QrCode extends BaseQrCode {

    private final int cardId;
    private final String cardName;

    public QrCode(Cursor cur) {
        super(cur);
        cardId = cur.getInt(5);
        cardName = cur.getString(4);
    }

    public int getCardId() {
        return cardId;
    }

    public String getCardName() {
        return cardName;
    }
}
