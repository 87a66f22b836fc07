/*
 * CursorAdapter that shows each row as a RetailerView and passes that row's _ID to an optional
 * callback each time the row is bound, so the same retailer can be reported many times as rows
 * scroll back into view.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talnevex.yocard.ui.activity.retailer.RetailerView;

public class ClientsAdapter extends CursorAdapter {
    protected static final String TAG = ClientsAdapter.class.getSimpleName();

    public interface RetailerViewedCallback {
        void onViewed(int retailerId);
    }

    private RetailerViewedCallback mListener;

    public ClientsAdapter(final Context context) {
        // Starts with no cursor and flags 0, so rows appear only after a cursor is supplied later,
        // for example through swapCursor or changeCursor.
        super(context, null, 0);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return new RetailerView(context);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ((RetailerView) view).updateViewByCursor(cursor);
        if (mListener != null) {
            // The cursor must contain the _id column, or getColumnIndexOrThrow throws.
            mListener.onViewed(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        }
    }

    public void setCallbackListener(final RetailerViewedCallback listener) {
        mListener = listener;
    }
}
