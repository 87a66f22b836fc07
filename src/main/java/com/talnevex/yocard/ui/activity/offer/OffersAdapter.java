package com.talnevex.yocard.ui.activity.offer;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talnevex.yocard.ui.view.OffersItemView;

/**
 * Cells of the offers grid. Starts without a cursor; the grid's loader swaps them in.
 */
public class OffersAdapter extends CursorAdapter {

    public OffersAdapter(Context context) {
        super(context, null, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((OffersItemView) view).bindView(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new OffersItemView(context);
    }
}
