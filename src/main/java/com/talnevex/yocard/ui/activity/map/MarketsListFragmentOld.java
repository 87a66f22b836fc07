/*
 * Shows shops in a dialog, filters them by a prefix search over a full-text keyword table, and
 * hands the chosen shop's local id to the host activity before closing. A CursorLoader fetches
 * only ids from the content provider. Each row view then queries the provider again by its id to
 * fill its title, location and image. Every search restarts the loader, so the query is rebuilt
 * from the current search text each time.
 */
package com.talnevex.yocard.ui.activity.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BranchKeywordsFTSTable;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.ui.base.OldBaseDialogFragment;
import com.talnevex.yocard.ui.view.HashImageView;
import com.talnevex.yocard.ui.view.SimpleSearchView;

public class MarketsListFragmentOld extends OldBaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>
        , SimpleSearchView.OnSearchListener, AdapterView.OnItemClickListener {

    private ListView mListView;
    private SimpleSearchView mSearchView;
    private ShopsAdapter mShopsAdapter;
    private ShopSelectedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is the normal dialog style, paired with a light theme that has no title bar.
        setStyle(0, android.R.style.Theme_Light_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the XML root are not applied.
        return inflater.inflate(R.layout.fragment_shops_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(R.string.map_shops_list);
        mShopsAdapter = new ShopsAdapter(getActivity());

        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mShopsAdapter);
        mListView.setOnItemClickListener(this);
        mSearchView = (SimpleSearchView) view.findViewById(R.id.shops_search_view);
        mSearchView.setListener(this);
        // Starts with the first flag false; onLoadFinished sets it to true once a cursor arrives.
        setDataShown(false, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is optional: if the activity does not implement it, a click only dismisses
        // the dialog.
        if (activity instanceof ShopSelectedListener) {
            mListener = (ShopSelectedListener) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until here because onCreateLoader reads mSearchView, which
        // onViewCreated assigns earlier.
        reloadList();
    }

    private void reloadList() {
        // restartLoader drops the previous loader under id 1, so onCreateLoader runs again with
        // the current search text.
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String selection = BranchesDbHelper.BRANCHES_SEARCH_WHERE;
        String[] selectionArgs = null;
        String searchText = mSearchView.getSearchText();
        if (!TextUtils.isEmpty(searchText)) {
            // The table name is kept as it stands. Searching "caf" binds "caf*", an FTS prefix
            // query that matches words starting with "caf".
            selection += " AND branch_keywods_virtual_table MATCH ?";
            selectionArgs = new String[]{searchText + "*"};
        }
        // local_id is aliased to _id because CursorAdapter needs an _id column, and that value
        // becomes the row id passed to onItemClick. Rows are ordered by name.
        return new CursorLoader(getActivity(), ProviderContract.Shops.KEYWORDS_URI,
                new String[]{BranchKeywordsFTSTable.local_id.name() + " as _id"},
                selection,
                selectionArgs,
                BranchKeywordsFTSTable.name.name()
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mShopsAdapter.swapCursor(cursor);
        // The second flag is true when the fragment is not yet resumed.
        setDataShown(true, isResumed() == false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mShopsAdapter.swapCursor(null);
    }

    @Override
    public void onSearch(String searchText) {
        reloadList();
    }

    @Override
    public void onButtonClicked(int butoonId) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mListener != null) {
            // l is the _id alias, that is local_id, narrowed to int.
            mListener.onShopSelected((int) l);
        }
        dismiss();
    }

    interface ShopSelectedListener {
        public void onShopSelected(int localId);
    }

    class ShopsAdapter extends CursorAdapter {

        public ShopsAdapter(Context context) {
            // The null cursor and flags 0 mean no automatic requery; data arrives only through
            // swapCursor.
            super(context, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((ShopItemView) view).bind(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return new ShopItemView(context);
        }
    }

    class ShopItemView extends FrameLayout {
        private HashImageView mIcon;
        private TextView mTitle;
        private TextView mLocationView;
        private TextView mCountView;
        private TextView mBonusView;

        private ContentValues mValues;

        public ShopItemView(Context context) {
            this(context, null);
        }

        public ShopItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(getContext()).inflate(R.layout.item_checkin_shop, this);
            mIcon = (HashImageView) findViewById(R.id.icon);
            // The width comes from a dimension resource and the height is passed as 0.
            mIcon.setImageSize(getResources().getDimensionPixelSize(R.dimen.coupon_preview_image_width), 0);
            mTitle = (TextView) findViewById(R.id.subject);
            mLocationView = (TextView) findViewById(R.id.body);
            mCountView = (TextView) findViewById(R.id.checkin_count);
            mBonusView = (TextView) findViewById(R.id.checkin_bonus);
            mValues = new ContentValues();
        }

        public void bind(Cursor cursor) {
            // Column 0 is the _id alias. Each bind runs a separate provider query on the calling
            // thread, refilling the one mValues object this view reuses.
            ProviderHelper.fillRow(mValues, getContext().getContentResolver(), ProviderContract.Shops.buildUri(cursor.getString(0)), null, null);
            mTitle.setText(mValues.getAsString(BranchesTable.name.name()));
            mLocationView.setText(mValues.getAsString(BranchesTable.location.name()));
            // The icon gets null first and then the new image value, because the adapter reuses
            // row views from earlier rows.
            mIcon.update(null);
            mIcon.update(mValues.getAsString(BranchesTable.image.name()));
        }

        public void showCheckin() {
        }
    }
}
