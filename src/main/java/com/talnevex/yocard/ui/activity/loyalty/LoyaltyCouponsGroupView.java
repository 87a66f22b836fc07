/*
 * Shows one coupon category: a title, a show-all link, and up to four coupon previews. reloadGroup
 * stores the program and category ids and starts a loader keyed on them. onCreateLoader uses those
 * stored ids, so they must be set before the load. onLoadFinished fills the first four matching
 * coupons, and clicks are passed on to the OnCouponListener set by the host.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.LoyaltyCouponCategoryTable;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.ui.view.LoyaltyCouponItemView;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyCouponsGroupView extends FrameLayout implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private TextView mGroupNameView;
    private LinearLayout mCouponsContainer;
    private String mLoyaltyServerId;
    /**
     * Values of zero or below turn off the category filter in onCreateLoader. The fragment passes
     * -1 for its all-coupons group.
     */
    private int mCategoryServerId;
    private int mCouponPadding;
    /**
     * Fixed at four slots. Only the first four rows of the coupon cursor are ever shown.
     */
    private LoyaltyCouponItemView[] mCouponViews = new LoyaltyCouponItemView[4];
    private OnCouponListener mListener;


    public LoyaltyCouponsGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public LoyaltyCouponsGroupView(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.coupon_group_item, this, true);

        mGroupNameView = (TextView) findViewById(R.id.group_name);
        findViewById(R.id.show_all).setOnClickListener(this);

        mCouponViews[0] = (LoyaltyCouponItemView) findViewById(R.id.coupon1);
        mCouponViews[1] = (LoyaltyCouponItemView) findViewById(R.id.coupon2);
        mCouponViews[2] = (LoyaltyCouponItemView) findViewById(R.id.coupon3);
        mCouponViews[3] = (LoyaltyCouponItemView) findViewById(R.id.coupon4);

        for (LoyaltyCouponItemView cv : mCouponViews) {
            cv.setOnClickListener(this);
            // Previews stay hidden until the first load decides which of them have data.
            cv.setVisibility(INVISIBLE);
        }

        mCouponPadding = getResources().getDimensionPixelSize(R.dimen.coupon_item_padding);

        // The size is computed after the first layout pass, because getWidth() is 0 before then.
        // The listener removes itself, so resizing happens once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                recalculateSize();
            }
        });
    }


    /**
     * Each preview gets half the width left after one padding. For example, width 720 and padding
     * 16 give (720-16)/2 = 352 pixels per coupon.
     */
    protected void recalculateSize() {
        int width = getWidth() - mCouponPadding;
        int width_onehalf = width / 2;
        for (LoyaltyCouponItemView cv : mCouponViews) {
            cv.updateWidth(width_onehalf);
        }
    }

    /**
     * Reads name, server_id and server_loyalty_id from the cursor's current row. The caller must
     * have positioned the cursor on a row.
     */
    public void reloadGroup(Cursor cursor, LoaderManager loaderManager) {
        String name = cursor.getString(cursor.getColumnIndexOrThrow(LoyaltyCouponCategoryTable.name.name()));
        int categoryServerId = cursor.getInt(cursor.getColumnIndexOrThrow(LoyaltyCouponCategoryTable.server_id.name()));
        String loyaltyServerId = cursor.getString(cursor.getColumnIndexOrThrow(LoyaltyCouponCategoryTable.server_loyalty_id.name()));

        reloadGroup(categoryServerId, loyaltyServerId, name, loaderManager);
    }

    public void reloadGroup(int categoryServerId, String loyaltyServerId, String name,
                            LoaderManager loaderManager) {
        mGroupNameView.setText(name);
        mCategoryServerId = categoryServerId;
        mLoyaltyServerId = loyaltyServerId;

        // The loader id is the hash of the program and category ids together, so each group gets
        // its own loader. initLoader reuses an existing loader with the same id.
        loaderManager.initLoader((mLoyaltyServerId + ":" + mCategoryServerId).hashCode(), null, this).forceLoad();
    }

    /**
     * Filters coupons by loyalty program, and by category when the category id is positive. A null
     * or empty valid_from_date or valid_to_date counts as open. Otherwise the from date must be at
     * or before datetime('now') and the to date at or after it, compared as SQLite text.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String search = null;
        List<String> args = new ArrayList<String>();

        StringBuilder where = new StringBuilder();

        where.append(LoyaltyProgramCouponsTable.loyalty_server_id + "=?");
        args.add(mLoyaltyServerId);


        // Binds the category id as a string and checks that it is among the values of the
        // categories column expression.
        if (mCategoryServerId > 0) {
            where.append(" AND ? IN (" + LoyaltyProgramCouponsTable.categories + ")");
            args.add(String.valueOf(mCategoryServerId));
        }

        where.append(" AND " + "CASE WHEN " + LoyaltyProgramCouponsTable.valid_from_date + " IS NULL OR " +
                LoyaltyProgramCouponsTable.valid_from_date + "=''" + " THEN 1 ELSE " +
                LoyaltyProgramCouponsTable.valid_from_date + " <= datetime('now') END");

        where.append(" AND CASE WHEN " + LoyaltyProgramCouponsTable.valid_to_date + " IS NULL OR " +
                LoyaltyProgramCouponsTable.valid_to_date + "=''" + " THEN 1 ELSE " +
                LoyaltyProgramCouponsTable.valid_to_date + " >= datetime('now') END");

        if (!TextUtils.isEmpty(search)) {
            where.append(" AND (lower(" + LoyaltyProgramCouponsTable.name + ") LIKE lower(?) " +
                    "OR lower(" + LoyaltyProgramCouponsTable.description + ") LIKE lower(?)) ");

            args.add("%" + search + "%");
            args.add("%" + search + "%");
        }

        Uri uri = ProviderContract.LoyaltyCoupons.CONTENT_URI;

        // Cheapest coupons come first, then the lowest payment amount, then the highest _id.
        return new CursorLoader(getContext(), uri,
                LoyaltyCouponsListFragment.Query.PROJECTION,
                where.toString(),
                args.toArray(new String[args.size()]),
                "loyalty_program_coupons_table." + LoyaltyProgramCouponsTable.price + " ASC," +
                LoyaltyProgramCouponsTable.payment_amount + " ASC," +
                "loyalty_program_coupons_table._id DESC"
        );
    }

    /**
     * Binds the first four rows in order. For example, a two-row cursor shows coupons one and two
     * and sets three and four to GONE, so they take no space.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursor != null) {
            cursor.moveToPosition(-1);
        }

        int count = mCouponViews.length;

        for (int i = 0; i < count; i++) {
            boolean next = cursor != null && cursor.moveToNext();
            LoyaltyCouponItemView cv = mCouponViews[i];

            // Skips a slot whose view was not found in the inflated layout.
            if (cv == null) continue;

            if (next) {
                cv.bindView(cursor);
                cv.setVisibility(VISIBLE);

                // Each bound preview fades in from transparent on every load.
                animateItemView(cv);
            } else {
                cv.setVisibility(GONE);
            }
        }

    }

    private void animateItemView(LoyaltyCouponItemView cv) {
        ObjectAnimator.ofFloat(cv, "alpha", 0f, 1f).start();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * The listener is called directly, so setListener must run before the view can receive clicks.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.coupon1:
            case R.id.coupon2:
            case R.id.coupon3:
            case R.id.coupon4:
                LoyaltyCouponItemView cv = (LoyaltyCouponItemView) view;
                mListener.openCoupon(cv.getCouponId());
                break;

            case R.id.show_all:
                // Passes the stored category id, or -1 for the all-coupons group.
                mListener.openAll(mCategoryServerId);

                break;
        }
    }

    public void setListener(OnCouponListener listener) {
        mListener = listener;
    }
}
