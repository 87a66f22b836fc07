package com.talnevex.yocard.ui.activity.loyalty;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talnevex.yocard.ui.view.LoyaltyCouponItemView;

/**
 * Rows of the loyalty coupon list, in the list form of LoyaltyCouponItemView. The list's own
 * header keeps the first row clear of the search bar.
 */
public class LoyaltyCouponsCursorAdapter extends CursorAdapter {

    public LoyaltyCouponsCursorAdapter(Context context) {
        super(context, null, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((LoyaltyCouponItemView) view).bindView(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new LoyaltyCouponItemView(context, null, cursor);
    }
}
