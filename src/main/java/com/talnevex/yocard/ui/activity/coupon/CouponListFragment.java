/*
 * Lists coupons from the content provider under a search bar, with one cursor loader that is
 * restarted whenever the search changes. onCreateLoader builds the query from the shared search
 * state. When setSearchByShop has stored a shop's client id, the list is filtered by that id;
 * otherwise it is filtered by the text in the search bar. Loaded cursors are swapped into a
 * private adapter that pads the first row so it sits below the search bar. Tapping a row opens the
 * card detail screen for that row's id.
 */
package com.talnevex.yocard.ui.activity.coupon;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.TableField;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.view.CouponItemView;
import com.talnevex.yocard.ui.view.SimpleSearchView;

public class CouponListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SimpleSearchView.OnSearchListener {

    /**
     * The only loader this fragment runs, so the id only needs to be unique within its own
     * LoaderManager.
     */
    private static final int COUPON_LIST_LOADER = 1;
    private SimpleSearchView mSearchBarView;
    /**
     * Set from a shop row in setSearchByShop. A positive value takes precedence over the search
     * text, and onSearch clears it when the text becomes empty.
     */
    private Integer mSearchClientId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_coupons_list, null);
        mSearchBarView = (SimpleSearchView) root.findViewById(R.id.coupons_search_view);
        mSearchBarView.setListener(this);
        mSearchBarView.setTag(getString(R.string.tag_help_key));
        mSearchBarView.setContentDescription(getString(R.string.help_inbox_propos_indicator));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new CouponsAdapter(getActivity()));

        reloadList(null);
    }

    /**
     * On the first call the loader is created and forced to load. Later calls restart it, which
     * drops the old query and calls onCreateLoader again, so each reload uses the current search
     * bar text and client id.
     */
    public void reloadList(String textFilter) {
        LoaderManager loaderManager = getLoaderManager();
        Loader<Cursor> couponsLoader = loaderManager.getLoader(COUPON_LIST_LOADER);
        if (couponsLoader == null) {
            loaderManager.initLoader(COUPON_LIST_LOADER, null, this).forceLoad();
        } else {
            loaderManager.restartLoader(COUPON_LIST_LOADER, null, this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter id is the cursor's _id column. It is narrowed to int and turned into a card
        // URI, so a coupon opens in the card detail screen, tagged as opened from the coupon list.
        CardDetailActivity.show(getActivity(), v, ProviderContract.Cards.buildUri(Integer.toString((int) id)), CardDetailActivity.OpenCardFrom.COUPONS);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle arguments) {
        // Filter builder
        CardsFilterBuilder filterBuilder = CardsFilterBuilder.getInstance();
        filterBuilder.setCouponSearchText(mSearchBarView.getSearchText());

        // For example, after setSearchByShop stores client_id 42, the selection filters on client
        // 42 and the text is ignored. With a null or 0 id, the search bar text is used and the
        // client filter is cleared.
        if (mSearchClientId != null && mSearchClientId > 0) {
            filterBuilder.setCouponClientId(String.valueOf(mSearchClientId));
            filterBuilder.setCouponSearchText(null);
        } else {
            filterBuilder.setCouponSearchText(mSearchBarView.getSearchText());
            filterBuilder.setCouponClientId(null);
        }

        String selection = filterBuilder.getCouponsSelection();
        // The selection and its arguments come from the shared filter builder as a pair. The
        // loader then queries every column of the coupon URI, sorted by card _id in descending
        // order, so the highest ids appear first.
        String[] selectionArg = filterBuilder.getCouponsSelectionArguments();

        // Get loader based on provided conditions
        return new CursorLoader(getActivity(), ProviderContract.Coupons.COUPON_CONTENT_URI, null,
                selection.toString(), selectionArg , CardsTable._id + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        CursorAdapter adapter = (CursorAdapter)getListAdapter();
        // swapCursor leaves the old cursor open, because the loader owns it and closes it itself.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CursorAdapter adapter = (CursorAdapter)getListAdapter();
        // The adapter drops its reference before the loader closes the cursor, so the list never
        // reads from a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onSearch(String searchText) {

        // Clearing the search text also clears any shop filter, so the next load goes back to a
        // text search.
        if (TextUtils.isEmpty(searchText)) {
            mSearchClientId = null;
        }

        reloadList(searchText);
    }

    @Override
    public void onButtonClicked(int butoonId) {
    }

    /**
     * Reads the shop row's name and client_id from the provider. The client id is stored before
     * the name is placed in the search bar, so any reload that follows filters by client rather
     * than by the shown text.
     */
    public void setSearchByShop(long shopId) {
        ContentValues shopValues = ProviderHelper.getRow(getActivity().getContentResolver(),
                ContentUris.withAppendedId(ProviderContract.Shops.CONTENT_URI, shopId),
                new TableField[]{BranchesTable.name, BranchesTable.client_id}, null);

        mSearchClientId = shopValues.getAsInteger(BranchesTable.client_id.name());
        mSearchBarView.setSearchText(shopValues.getAsString(BranchesTable.name.name()));
    }

    /**
     * Binds each coupon row to a CouponItemView created in code, and gives only the first row a
     * top gap equal to the search bar's space.
     */
    private static class CouponsAdapter extends CursorAdapter {
        private int mTopPadding;

        public CouponsAdapter(Context context) {
            super(context, null, 0);
            // newView builds its rows from this stored context.
            mContext = context;

            // The gap is the bar height plus its padding on both sides. For example, a 48 px bar
            // with 8 px padding gives 48 + 2 × 8 = 64 px.
            mTopPadding = context.getResources().getDimensionPixelSize(R.dimen.search_bar_height)
                    + (context.getResources().getDimensionPixelSize(R.dimen.search_bar_padding) * 2);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((CouponItemView) view).bindView(cursor);

            //Add top padding to first item only to make search bar first
            if (cursor.getPosition() == 0) {
                view.setPadding(0, mTopPadding, 0, 0);
            } else {
                // Row views are recycled, so a view that was once the first row would otherwise
                // keep its gap at a later position.
                view.setPadding(0, 0, 0, 0);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new CouponItemView(mContext);
        }
    }
}
