/*
 * Builds a vertical list of coupon groups for one loyalty program. A cursor loader first reads the
 * program's coupon categories, and onGroupsLoaded adds one LoyaltyCouponsGroupView per category
 * row. Each group then runs its own coupon loader through the same LoaderManager. Group clicks
 * come back through OnCouponListener and open a single coupon or the full list.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.LoyaltyCouponCategoryTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;

public class LoyaltyCouponsCategoriesFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, OnCouponListener {
    /**
     * Argument key; when present, its value takes priority over the loyalty id derived from the
     * activity's data URI.
     */
    private static final String EXTRA_LOYALTY_ID = "extra_loyalty_id";
    private LinearLayout mRoot;
    private static final int CARDS_COUPONS = 100;
    private static final int LOYALTIES_COUPONS = 200;
    /**
     * Sorts the activity's data URI into a card URI or a loyalty-program URI, which decides which
     * column holds the loyalty server id.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();


    private static UriMatcher buildUriMatcher() {
        UriMatcher m = new UriMatcher(UriMatcher.NO_MATCH);
        m.addURI("com.talnevex.yocard.data", "cards/*", CARDS_COUPONS);
        m.addURI("com.talnevex.yocard.data", "loyalties/*", LOYALTIES_COUPONS);
        return m;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = new LinearLayout(getActivity());
        mRoot.setOrientation(LinearLayout.VERTICAL);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getArguments();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // forceLoad is called on the returned loader because initLoader alone may not deliver a
        // fresh load.
        Loader<Cursor> loader = getLoaderManager().initLoader(0, null, this);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String loyaltyServerId = getLoyaltyServerId();

        CursorLoader cursorLoader = null;

        if (!TextUtils.isEmpty(loyaltyServerId)) {
            Uri uri = ProviderContract.LoyaltyCouponCategories.CONTENT_URI;
            cursorLoader = new CursorLoader(getActivity(), uri, null,
                    LoyaltyCouponCategoryTable.server_loyalty_id + "=?",
                    new String[]{loyaltyServerId},
                    LoyaltyCouponCategoryTable.name + " ASC");
        }

        return cursorLoader;
    }

    private String getLoyaltyServerId() {
        String loyaltyServerId;

        if (getArguments() != null && getArguments().containsKey(EXTRA_LOYALTY_ID)) {
            loyaltyServerId = getArguments().getString(EXTRA_LOYALTY_ID);
        } else {
            Uri uri = getActivity().getIntent().getData();
            int match = sUriMatcher.match(uri);

            if (match == CARDS_COUPONS) {
                loyaltyServerId = ProviderHelper.getFirst(getActivity().getContentResolver(),
                        uri, CardsTable.loyalty_program_id, null);
            } else {
                loyaltyServerId = ProviderHelper.getFirst(getActivity().getContentResolver(),
                        uri, LoyaltyProgramTable.server_id, null);
            }
        }
        return loyaltyServerId;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        onGroupsLoaded(cursor);
    }

    /**
     * Clears previous group views first, so a reload replaces the list rather than adding to it.
     */
    private void onGroupsLoaded(Cursor cursor) {
        mRoot.removeAllViews();

        // no categories: show a single group with all coupons of the loyalty program
        if (cursor == null || cursor.getCount() == 0) {
            LoyaltyCouponsGroupView group = new LoyaltyCouponsGroupView(getActivity());
            group.setListener(this);
            mRoot.addView(group);

            // Category id -1 makes the group view skip its category filter, so this single unnamed
            // group lists every valid coupon of the program.
            group.reloadGroup(-1, getLoyaltyServerId(), null, getLoaderManager());
        } else {
            // Rewinds the cursor before iterating, because a redelivered cursor may already sit
            // past its first row. Each reloadGroup call reads the row the cursor is on at that
            // moment.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                LoyaltyCouponsGroupView group = new LoyaltyCouponsGroupView(getActivity());
                group.setListener(this);

                mRoot.addView(group);
                group.reloadGroup(cursor, getLoaderManager());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public void openCoupon(long id) {
        LoyaltyCouponFragmentActivity.show(getActivity(), id);
    }

    @Override
    public void openAll(long categoryServerId) {
        Intent intent = new Intent(getActivity(), LoyaltyCouponsListActivity.class);
        intent.setData(getActivity().getIntent().getData());
        intent.putExtra("extra_category_id", categoryServerId);
        startActivity(intent);
    }
}
