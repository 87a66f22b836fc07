package com.talnevex.yocard.ui.activity.loyalty;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.view.LoyaltyItemView;

/**
 * Rows of the loyalty program list. Starts without a cursor; the list's loader swaps them in.
 */
public class LoyaltyCursorAdapter extends CursorAdapter {
    private int mTopPadding;

    public LoyaltyCursorAdapter(Context context) {
        super(context, null, 0);
        // The search bar lies over the list, so the first row starts below it.
        mTopPadding = context.getResources().getDimensionPixelSize(R.dimen.search_bar_height)
                + (context.getResources().getDimensionPixelSize(R.dimen.search_bar_padding) * 2);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((LoyaltyItemView) view).bindView(cursor);

        if (cursor.getPosition() == 0) {
            view.setPadding(0, mTopPadding, 0, 0);
        } else {
            view.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new LoyaltyItemView(context);
    }
}
