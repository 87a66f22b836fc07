package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.ui.MainActivity;

/**
 * Badge on a main tab with the number of new items of that tab; hidden at 0. It is the callbacks
 * of a loader whose arguments carry the tab tag under "indicator": cards tab - updated server
 * cards, coupons tab - updated coupons, inbox tab - new messages, add tab - updated retailers
 * (as AddNewFragment's update indicator). The cursor loader follows the data, so the badge updates.
 */
public class TabIndicatorView extends TextView implements LoaderManager.LoaderCallbacks<Cursor> {

    public TabIndicatorView(Context context) {
        super(context);
    }

    public TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String tag = args == null ? null : args.getString("indicator");
        Uri uri;
        String selection;
        String[] selectionArgs;
        if (MainActivity.CARDS_TAB_TAG.equals(tag)) {
            uri = ProviderContract.Cards.CONTENT_URI;
            selection = CardsDbHelper.getCardsToShowCondition() + " AND " + CardsTable.updated + "=1 AND "
                    + CardsTable.card_type + "=? AND " + CardsTable.card_template_type + " IN (?,?)";
            selectionArgs = new String[] { Integer.toString(BaseCard.Type.SERVER.code()),
                    Integer.toString(BaseCard.CardTemplateType.DiscountCard.code()),
                    Integer.toString(BaseCard.CardTemplateType.LoyaltyCard.code()) };
        } else if (MainActivity.COUPONS_TAB_TAG.equals(tag)) {
            uri = ProviderContract.Coupons.COUPON_CONTENT_URI;
            selection = CardsDbHelper.getCardsToShowCondition() + " AND " + CardsTable.updated + "=1 AND "
                    + CardsTable.card_template_type + "=?";
            selectionArgs = new String[] { Integer.toString(BaseCard.CardTemplateType.RegularCoupon.code()) };
        } else if (MainActivity.INBOX_TAB_TAG.equals(tag)) {
            uri = ProviderContract.Messages.CONTENT_URI;
            selection = MessagesTable.is_new + "=1 AND " + MessagesTable.folder + "<>?";
            selectionArgs = new String[] { Integer.toString(BaseMessage.Category.INVISIBLE.code()) };
        } else {
            uri = ProviderContract.Clients.CONTENT_URI;
            selection = ClientsTable.updated + "=1 AND " + ClientsTable.name + "<>'' AND " + ClientsTable.type + "=?";
            selectionArgs = new String[] { Integer.toString(BaseClient.Type.SERVER.code()) };
        }
        return new CursorLoader(getContext(), uri, new String[] { "COUNT(*) as count" },
                selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (count > 0) {
            setText(Integer.toString(count));
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
