/*
 * Binds rows of the cards table to card views laid out two per row, which can be dragged to
 * reorder or dropped onto another card to form a category. The adapter is its own loader callback:
 * onCreateLoader queries the cards under mParentId with the shared filter, and the loaded cursor
 * is swapped in. A rearrange writes the new order through a reorder URI. A drop onto another card
 * either builds a new category or adds to an existing one, then rebuilds the category's preview
 * image. Cursor columns are read by the CardQuery indexes, which follow the projection order.
 */
package com.talnevex.yocard.ui.activity.dev.a3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.ui.tools.FileUtils;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.view.dgv.OnRearrangeListener;

import java.io.File;

public class CardsDragAdapter extends CursorAdapter implements OnRearrangeListener,LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "CardsDragAdapter";

    private int              mParentId;
    private OnCardClickListener mCardListener;
    /**
     * Height of one card is half the screen width divided by 1.5, so a 1080 px wide screen gives
     * 540 / 1.5 = 360 px.
     */
    private int              mCardHeight;
    /**
     * The search bar height plus its padding, added above the first row so those cards start below
     * the bar.
     */
    private int              mTopPadding;

    public CardsDragAdapter(Context context, int categoryId)
    {
        super(context, null, 0);

        mParentId = categoryId;
        mContext = context;

        mCardHeight = (int)(Config.get(context).getScreenWidth() / 2 / 1.5f);

        mTopPadding = context.getResources().getDimensionPixelSize(R.dimen.search_bar_height)
                + context.getResources().getDimensionPixelSize(R.dimen.search_bar_padding);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ((SimpleCardView)view).setCard(cursor);

        // Positions 0 and 1 form the top row of two cards, so both get the extra top padding.
        boolean topPosition = cursor.getPosition() == 0 || cursor.getPosition() == 1;

        if (topPosition)
        {
            view.setPadding(0, mTopPadding, 0, 0);
        }
        else
        {
            view.setPadding(0, 0, 0, 0);
        }

        // Top-row cards grow by the padding so the card itself keeps mCardHeight: with 360 and a
        // padding of 60 they are 420 tall.
        int height = topPosition ? mCardHeight + mTopPadding : mCardHeight;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // A fresh view from newView has no layout params yet, so they are made here; a recycled
        // view only has its height changed.
        if (layoutParams == null)
        {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);

            view.setLayoutParams(params);
        }
        else
        {
            layoutParams.height = height;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        SimpleCardView v = new SimpleCardView(context);
        v.setOnCardListener(mCardListener);
        v.setMinimumHeight(mCardHeight);
        return v;
    }

    @Override
    public Cursor getItem(int position)
    {
        return (Cursor)super.getItem(position);
    }

    @Override
    public void onRearrange(int oldIndex, int newIndex)
    {
        ContentValues cv = new ContentValues();
        // The order column is set to the target index, and the reorder URI carries the order
        // values of both the dragged card and the target card.
        cv.put(CardsTable.order.name(), newIndex);

        mContext.getContentResolver().update(
                ProviderContract.Cards.buildReorderUri(getItem(oldIndex).getString(CardQuery.ORDER),
                        getItem(newIndex).getString(CardQuery.ORDER)), cv, null, null);

        // Ids -1 and 0 are treated as no category, so only cards inside a category rebuild its
        // combined image.
        if (mParentId != -1 && mParentId != 0)
        {
            CardsDbHelper.recreateCategoryImage(mContext, Integer.toString(mParentId));
        }
    }

    @Override
    public void onCreateCategory(int itemIndex, int categoryIndex)
    {
        ContentResolver resolver = mContext.getContentResolver();

        Cursor categoryCursor = getItem(categoryIndex);
        // Columns 0 to 3 are _ID, FRONT_IMAGE, ORDER and CARD_TYPE, in CardQuery order.
        String categoryId = categoryCursor.getString(0);
        String categoryOrder = categoryCursor.getString(2);
        int cardType = categoryCursor.getInt(3);
        String categoryImageName = categoryCursor.getString(1);

        String childId = getItem(itemIndex).getString(CardQuery._ID);

        Uri categoryUri = ProviderContract.Cards.buildUri(categoryId);

        int newOrder = 1;
        String parentId = categoryId;
        //Category is not created yet
        if (cardType != BaseCard.Type.CATEGORY.code())
        {
            categoryUri = CardsDbHelper.createNewCategory(resolver, categoryOrder);

            parentId = categoryUri.getLastPathSegment();
        }
        else
        {
            // For an existing category, the old preview is removed from the cached file, the
            // in-memory cache and the files directories. The dragged card is then ordered after
            // the highest order among the category's children.
            File deleteFile = ImageUtilities.getCachedImageFile(mContext, categoryImageName, ImageUtilities.DrawableType.preview);
            deleteFile.delete();

            ImageUtilities.removeImageFromCache(categoryImageName, ImageUtilities.DrawableType.preview);

            FileUtils.deleteFileInDirs(categoryImageName, FileUtils.getFilesDirectories(mContext));

            int max = ProviderHelper.getMax(resolver, ProviderContract.Cards.CONTENT_URI, CardsTable.order, CardsTable.parent_id + "=?", parentId);

            newOrder = max + 1;
        }

        // parentId differs from categoryId only when a new category was just made, so only then is
        // the target card moved into it.
        if (!categoryId.equals(parentId))
        {
            CardsDbHelper.addCardToCategory(resolver, categoryUri, categoryId, newOrder);
            newOrder++;
        }

        CardsDbHelper.addCardToCategory(resolver, categoryUri, childId, newOrder);

        // The image is built from the images of the cards now in the category, and its new file
        // name is written to the category row.
        String newCategoryImageName = ImageUtilities.createCategoryImage(mContext,
                CardsDbHelper.getImages4Category(resolver, parentId));

        CardsDbHelper.updateCategoryImageName(resolver, parentId, newCategoryImageName);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CardsFilterBuilder cardsFilterBuilder = CardsFilterBuilder.getInstance();
        // The selection and its arguments come from the shared filter, limited to cards whose
        // parent is mParentId.
        return new CursorLoader(mContext, ProviderContract.Cards.CONTENT_URI, CardQuery.PROJECTION,
                cardsFilterBuilder.getSelectionWithParentId(mParentId),
                cardsFilterBuilder.getSelectionArg(), cardsFilterBuilder.getOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        swapCursor(null);
    }

    public void setCardListener(OnCardClickListener listener)
    {
        mCardListener = listener;
    }

    public void setParentId(int parentId)
    {
        // Clears the current cursor so rows of the old parent are not shown; new rows arrive only
        // when a loader delivers them.
        mParentId = parentId;
        swapCursor(null);
    }

    public int getParentId()
    {
        return mParentId;
    }

    /**
     * Indexes into PROJECTION; each must stay equal to its column's position in that array.
     */
    public interface CardQuery
    {
        int _ID         = 0;
        int FRONT_IMAGE = 1;
        int ORDER       = 2;
        int CARD_TYPE   = 3;
        int IS_FAVORITE = 4;
        int IS_UPDATED  = 5;
        int PARENT_ID   = 6;
        int NAME        = 7;

        int LOYALTY_ID      = 8;
        int STATUS          = 9;
        int CLIENT_TYPE_ID  = 10;
        int UPDATED_USER_CARD  = 11;

        String[] PROJECTION = {CardsTable._id.name(), CardsTable.front_image.name(), CardsTable.order.name(),
                CardsTable.card_type.name(), CardsTable.isFavorite.name(), CardsTable.updated.name(),
                CardsTable.parent_id.name(), CardsTable.name.name(), CardsTable.loyalty_program_id.name(),
                CardsTable.Status.name(), CardsTable.client_type_id.name(), CardsTable.updated_user_card.name()};
    }
}
