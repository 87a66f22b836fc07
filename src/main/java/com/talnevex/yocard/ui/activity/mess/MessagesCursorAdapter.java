/*
 * Binds cursor rows to BaseMessageView items, starting with no cursor so one must be supplied
 * later, and pushes the first row down by the search bar's height.
 */
package com.talnevex.yocard.ui.activity.mess;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.view.BaseMessageView;

public class MessagesCursorAdapter extends CursorAdapter {
    private int mTopPadding;

    public MessagesCursorAdapter(Context context) {
        super(context, null, 0);
        // Bar height plus padding above and below; with a 48px bar and 8px padding this is 48 +
        // 8*2 = 64px.
        mTopPadding = context.getResources().getDimensionPixelSize(R.dimen.search_bar_height)
                + (context.getResources().getDimensionPixelSize(R.dimen.search_bar_padding) * 2);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        BaseMessageView messageView = (BaseMessageView) view;
        messageView.update(cursor);

        // Other rows are reset to zero because recycled views may still carry the padding from
        // position 0.
        if (cursor.getPosition() == 0) {
            messageView.setPadding(0, mTopPadding, 0, 0);

        } else {
            messageView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        BaseMessageView messageView = new BaseMessageView(context);
        return messageView;
    }
}
