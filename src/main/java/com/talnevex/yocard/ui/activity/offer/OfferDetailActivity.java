/*
 * Shows offer details as a swipeable pager with one OfferDetailFragment per offer. onCreate takes
 * the starting offer id from the intent's data URI and an optional text filter from its extras. It
 * builds a case-insensitive LIKE query over name, description, keywords and client name, then
 * loads the matching offer _id values ordered by isNew then priority. OfferDetailPageAdapter turns
 * that id list into pages, and the page's offer id doubles as its item id. onPageSelected sets the
 * action bar title to the shown offer's name. CardPageTransform shrinks neighbouring pages during
 * a swipe, and the static show overloads build the launch intent.
 */
package com.talnevex.yocard.ui.activity.offer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.OfferTable;
import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.List;

@SuppressWarnings("deprecation")
public class OfferDetailActivity extends BaseFragmentWraperActivity implements ViewPager.OnPageChangeListener {

    /**
     * Request code passed to startActivityForResult, so the launching activity can recognise this
     * activity's result.
     */
    public static final int OFFER_DETAILS_REQUEST = 1111;

    private static final Uri OFFER_URI = ProviderContract.Offer.CONTENT_URI;

    public static final String EXTRA_FILTER = "extra_filter";

    private static final String TAG = OfferDetailActivity.class.getSimpleName();

    private ViewPager mViewPager;
    private OfferDetailPageAdapter mPagerAdapter;
    /**
     * Offer _id values in page order; index i is page i. It is shared with the adapter, which
     * reads the same list.
     */
    private List<Integer> mOfferIds;

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(11L);
        setSupportProgressBarIndeterminate(true);
        super.onCreate(savedInstanceState);

        mViewPager = new ViewPager(this);
        // A fixed id keeps the FragmentPagerAdapter fragment tags stable; getFragment rebuilds
        // those tags from this id.
        mViewPager.setId(R.id.container);
        mViewPager.setPageTransformer(false, new CardPageTransform());
        setContentView(mViewPager);

        mViewPager.setOnPageChangeListener(this);

        // The starting offer id is the last path segment of the data URI that show() sets.
        long offerId = ContentUris.parseId(getIntent().getData());
        final Bundle extras = getIntent().getExtras();
        String filter = null;
        if (extras != null) {
            if (extras.containsKey(EXTRA_FILTER)) {
                filter = extras.getString(EXTRA_FILTER);
            }
        }

        // With no filter the selection stays empty and the args stay null, so every offer becomes
        // a page.
        String[] arr_args = null;
        StringBuilder selection = new StringBuilder();
        if (!TextUtils.isEmpty(filter)) {
            selection.append(" (");
            selection.append("lower(")
                     .append(OfferTable.name)
                     .append(")")
                     .append(" LIKE lower(?")
                     .append(") OR ");
            selection.append("lower(")
                     .append(OfferTable.description)
                     .append(")")
                     .append(" LIKE lower(?")
                     .append(") OR ");
            selection.append("lower(")
                     .append(OfferTable.keywords)
                     .append(")")
                     .append(" LIKE lower(?")
                     .append(") OR ");
            selection.append("lower(")
                     .append(OfferTable.clientName)
                     .append(")")
                     .append(" LIKE lower(?")
                     .append(")");
            selection.append(") ");
            // Each of the four placeholders gets the filter wrapped in % wildcards: filter "pizza"
            // binds "%pizza%" four times. An offer matches if any of the four columns contains it,
            // ignoring case.
            arr_args = new String[]{"%" + filter + "%",
                    "%" + filter + "%",
                    "%" + filter + "%",
                    "%" + filter + "%"};
        }

        // New offers come first, then lower priority values; this order is the swipe order.
        mOfferIds = ProviderHelper.getIntList(getContentResolver(), OFFER_URI,
                OfferTable.isNew + " DESC, " + OfferTable.priority + " ASC",
                OfferTable._id, selection.toString(), arr_args);
        mPagerAdapter = new OfferDetailPageAdapter(getSupportFragmentManager(),
                mOfferIds);

        mViewPager.setAdapter(mPagerAdapter);

        // Runs after setAdapter, because both setCurrentItem and onPageSelected read from the
        // adapter.
        setCurrentItem(offerId);
    }

    /**
     * Linear search for the offer's index. onPageSelected is called directly because ViewPager
     * gives no callback when the index equals the current page (for example index 0 on a fresh
     * pager). If the id is missing from the filtered list, the pager stays on page 0 and no title
     * is set.
     */
    public void setCurrentItem(long offerId) {
        if (mOfferIds != null) {
            for (int i = 0; i < mOfferIds.size(); i++) {
                if (mOfferIds.get(i).equals((int) offerId)) {
                    onPageSelected(i);
                    mViewPager.setCurrentItem(i, true);
                    break;
                }
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            // The action bar home button behaves exactly like back.
            case android.R.id.home: {
                onBackPressed();
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * With a view, its on-screen rectangle travels in the intent; without one, the rect is null.
     */
    public static void show(Activity context, View offerView, Uri offerUri, String filter) {
        if (offerView != null) {
            Rect rect = new Rect();
            offerView.getGlobalVisibleRect(rect);
            show(context, offerUri, rect, filter);
            return;
        }
        show(context, offerUri, filter);
    }

    public static void show(Activity context, Uri offerUri, String filter) {
        show(context, offerUri, null, filter);
    }

    public static void show(Activity context, Uri offerUri, Rect rect, String filter) {
        Intent intent = new Intent(context, OfferDetailActivity.class);
        intent.putExtra("extra_rect", rect);
        // The offer id travels twice: as a long extra and as the data URI that onCreate parses.
        intent.putExtra("extra_offer_id", ContentUris.parseId(offerUri));
        intent.putExtra(EXTRA_FILTER, filter);
        intent.setData(offerUri);
        context.startActivityForResult(intent, OFFER_DETAILS_REQUEST);
        // Default window animation is turned off only when a source rectangle was supplied.
        if (rect != null) {
            context.overridePendingTransition(0, 0);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.logError(TAG, "orientation:" + newConfig.orientation);
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives its fragments from the pager id and the current
     * item id, that is, the offer _id. A lookup past the end uses item id -1 and finds nothing.
     */
    public Fragment getFragment() {
        final int id = (int) mPagerAdapter.getItemId(mViewPager.getCurrentItem());
        return getSupportFragmentManager().findFragmentByTag(OfferDetailPageAdapter.makeFragmentName(
                mViewPager.getId(), id));
    }

    @SuppressLint("NewApi")
    public static class CardPageTransform implements ViewPager.PageTransformer {

        /**
         * Smallest page scale; reached once |position| is at least 0.15.
         */
        private static final float MIN_SCALE = 0.85f;

        private static final float MIN_ALPHA = 0.5f;

        public CardPageTransform() {
        }

        /**
         * Worked example: position 0.5 on a 1000x800 page gives scale max(0.85, 0.5) = 0.85,
         * vertMargin 800*0.15/2 = 60, horzMargin 1000*0.15/2 = 75, so translationX = -75 + 30 =
         * -45.
         */
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as
                // well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Alpha is reset to 1 because a page hidden by an outer branch can swipe back into
                // range.
                view.setAlpha(1);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }

        }
    }

    /**
     * Item ids are offer _id values rather than positions, so FragmentPagerAdapter tags and reuses
     * fragments per offer.
     */
    public static class OfferDetailPageAdapter extends FragmentPagerAdapter {

        private List<Integer> mOfferIds;

        private boolean mPlayStartAnimation = true;

        public OfferDetailPageAdapter(FragmentManager fm, List<Integer> offerServerIds) {
            super(fm);
            mOfferIds = offerServerIds;
        }

        @Override
        public int getCount() {
            return mOfferIds.size();
        }

        @Override
        public long getItemId(int position) {
            // Positions past the end return -1 instead of throwing.
            return position >= getCount() ? -1 : mOfferIds.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment offerFragment;
            if (position >= getCount()) {
                offerFragment = null;
            } else {
                Bundle args = new Bundle();
                // Each page's fragment receives its offer id under "extra_offer_id".
                args.putLong("extra_offer_id", mOfferIds.get(position));
                offerFragment = new OfferDetailFragment();
                if (mPlayStartAnimation) {
                    mPlayStartAnimation = false;
                }

                offerFragment.setArguments(args);
            }
            return offerFragment;
        }

        public static String makeFragmentName(int viewId, int index) {
            return "android:switcher:" + viewId + ":" + index;
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Reads the offer name by _id for the selected page and shows it as the action bar title, if
     * there is an action bar.
     */
    public void onPageSelected(int page) {
        long offerId = mPagerAdapter.getItemId(page);
        String cardName = ProviderHelper.getFirst(getContentResolver(), OFFER_URI, OfferTable.name,
                OfferTable._id + "=?", Long.toString(offerId));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(cardName);
        }
    }

    public void onPageScrollStateChanged(int state) {
    }
}
