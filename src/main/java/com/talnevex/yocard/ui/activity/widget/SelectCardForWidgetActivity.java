/*
 * Lets the user choose which discount card a home-screen widget being configured should show.
 * onCreate loads the matching cards from the content provider into the grid's adapter and reads
 * the widget id from the launching intent. Each CardView the adapter builds reports clicks to this
 * activity, and onCardClicked stores the widget-to-card link, starts the widget update service and
 * returns RESULT_OK. The result is preset to cancelled, so any other way of leaving reports a
 * cancelled configuration to the host.
 */
package com.talnevex.yocard.ui.activity.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.WidgetsDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.ui.base.BaseActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.view.BaseCardView;
import com.talnevex.yocard.ui.view.CardView;
import com.talnevex.yocard.util.Lists;
import com.talnevex.yocard.widget.CardAppWidget;

import java.util.ArrayList;
import java.util.List;

public class SelectCardForWidgetActivity extends BaseActivity implements BaseCardView.OnPreviewCardListener {

    private EditCardsAdapter cardsAdapter;
    private GridView mGrid;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, in which
     * case onCreate closes the activity at once.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_cards);
        mGrid = (GridView) findViewById(R.id.cards_view);
        cardsAdapter = new EditCardsAdapter(this);

        List<BaseCard> list = Lists.newArrayList();
        // Keeps only cards that pass the shared show condition, are not categories and use the
        // discount-card template, sorted by the order column.
        Cursor cursor = getContentResolver().query(ProviderContract.Cards.CONTENT_URI, CardsDbHelper.BASE_CARD_COLUMNS,
                CardsDbHelper.getCardsToShowCondition() + " AND " + CardsTable.card_type + "<>" + BaseCard.Type.CATEGORY.code()
                        + " AND " + CardsTable.card_template_type + "=" + BaseCard.CardTemplateType.DiscountCard.code(),
                null,
                CardsTable.order.name());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new BaseCard(cursor));
            }
            cursor.close();
        }

        // setCards does not notify observers, so the list is filled before setAdapter and the grid
        // sees every card on its first layout.
        cardsAdapter.setCards(list);
        mGrid.setAdapter(cardsAdapter);

        Intent intent = getIntent();
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        // Set before any choice is made, so leaving by back or by the invalid-id finish below
        // still hands the host a cancelled result that carries the widget id.
        setConfigureResult(Activity.RESULT_CANCELED);

        if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
    }

    /**
     * Every result carries the widget id, because the host matches the result to its widget by
     * that extra.
     */
    public void setConfigureResult(int resultCode) {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(resultCode, resultValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onInfoClicked(View v, int cardId) {
        // not used
    }

    @Override
    public void onCardClicked(int cardId) {
        // The stored widget-to-card pair is saved before the update service starts, so the service
        // can find which card this widget shows.
        WidgetsDbHelper.addWidget(getContentResolver(), mAppWidgetId, cardId);

        Intent intent = new Intent(this, CardAppWidget.UpdateService.class);
        startService(intent);
        setConfigureResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Holds its own copy of the card list and builds a CardView preview for each card.
     */
    public static class EditCardsAdapter extends BaseAdapter {
        private Context mContext;
        private List<BaseCard> cards;
        private final Bitmap mDefaultCoverBitmap;
        private final FastBitmapDrawable mDefaultCover;

        public EditCardsAdapter(Context c) {
            mContext = c;
            cards = new ArrayList<BaseCard>();
            // Decoded and scaled once per adapter to the preview size from Config.
            mDefaultCoverBitmap = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kard),
                    Config.get(mContext).getPrevCardWidth(),
                    Config.get(mContext).getPrevCardHeight(), true);
            mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
        }

        public int getCount() {
            return cards.size();
        }

        public BaseCard getItem(int position) {
            return cards.get(position);
        }

        public long getItemId(int position) {
            // The card's database id, so grid item ids follow cards rather than positions.
            return cards.get(position).id;
        }

        // create or reuse a CardView showing the preview of the card at this position
        public View getView(int position, View convertView, ViewGroup parent) {
            CardView cardView;
            if (convertView == null) {
                cardView = new CardView(mContext);
                // The context must be a SelectCardForWidgetActivity; any other context makes this
                // cast throw ClassCastException.
                cardView.setOnCardListener((SelectCardForWidgetActivity) mContext);
                cardView.hideProgressBar();
            } else {
                cardView = (CardView) convertView;
            }
            BaseCard card = cards.get(position);
            if (cardView != null) {
                cardView.cardId = card.id;

                // A recycled view gets the new card id and image here, so it never keeps the
                // previous card's preview.
                cardView.setImage(ImageUtilities.getCachedCardImage(
                        mContext,
                        card.frontFilename,
                        ImageUtilities.DrawableType.preview).getBitmap());
            }

            return cardView;
        }

        /**
         * Copies the elements into the adapter's own list, so later changes to the caller's list
         * do not reach the grid.
         */
        public void setCards(List<BaseCard> cs) {
            cards.clear();
            for (BaseCard base : cs) {
                cards.add(base);
            }
        }

    }
}
