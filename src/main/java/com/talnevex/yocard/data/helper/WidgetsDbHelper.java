/*
 * Keeps the link between app widget ids and card ids through the provider's CARDS_WIDGET_URI.
 * addWidget inserts a pair, getWidgetCardId looks a widget's card up, and deleteWidget removes
 * that widget's rows.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardWidgetsTable;

/**
 * Helper for the card widgets table
 */
public class WidgetsDbHelper {

    private static final String TAG = WidgetsDbHelper.class.getSimpleName();

    public static int getWidgetCardId(ContentResolver cr, int widgetId) {

        // Stays -1 when the cursor is null or no row matches; if several rows share the widget id,
        // the first one returned is used.
        int res = -1;

        Cursor cursor = cr.query(ProviderContract.Cards.CARDS_WIDGET_URI, new String[]{CardWidgetsTable.card_id.name()}, CardWidgetsTable.widget_id + "=?", new String[]{Integer.toString(widgetId)}, null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    public static Uri addWidget(ContentResolver cr, int appWidgetId, int cardId) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(CardWidgetsTable.card_id.name(), cardId);
        initialValues.put(CardWidgetsTable.widget_id.name(), appWidgetId);

        return cr.insert(ProviderContract.Cards.CARDS_WIDGET_URI, initialValues);
    }

    public static int deleteWidget(ContentResolver cr, int appWidgetId) {
        // Returns the number of rows the provider reports deleted, which is 0 for an unknown
        // widget id.
        return cr.delete(ProviderContract.Cards.CARDS_WIDGET_URI, CardWidgetsTable.widget_id + "=?", new String[] { Integer.toString(appWidgetId) });

    }
}
