/*
 * Shows the details of one card in a swipeable pager of all cards that match the current card or
 * coupon filter, starting at the card whose id is in the intent's data URI. The static show
 * methods build that intent, and CardsPageAdapter creates one CardDetailsFragment per card id,
 * caching each by position in a static map. Page selection sets the action bar title from the
 * provider, records the card as opened and asks its cached fragment to run checkBleDialog. Back
 * press plays the fragment's close animation before finishing, finish returns RESULT_OK only if a
 * user card changed, and onStop writes a statistic for each opened card.
 */
package com.talnevex.yocard.ui.activity.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.ui.activity.loyalty.LoyaltyCouponFragmentActivity;
import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.DeviceHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardDetailActivity extends BaseFragmentWraperActivity implements ViewPager.OnPageChangeListener,
        CardDetailsFragment.UserCardChangeListener {
    public static final int CARD_DETAILS_REQUEST = 1111;
    private static final String EXTRA_LOYALTY_PROGRAM_COUPON_ID = "extra_loyalty_program_coupon_id";
    private static final String EXTRA_OPEN_FROM = "extra_open_from";
    private static final String TAG = "CardDetailActivity";
    /**
     * Position-to-fragment cache filled by CardsPageAdapter.getItem and read by onPageSelected; it
     * is static, so a new adapter clears it.
     */
    private static HashMap<Integer, CardDetailsFragment> fragments = new HashMap<Integer, CardDetailsFragment>();
    private static final boolean SWIPE_CARDS = true;

    private FrameLayout mContainer1;
    private FrameLayout mContainer2;

    private CardsPageAdapter mPagerAdapter;

    private ViewPager mViewPager;
    private int mScreenWidth;

    /**
     * Distinct ids of cards shown since the last onStop, in the order first shown; onStop drains
     * it.
     */
    private List<Integer> mOpenedCardList;

    boolean mLeftSwipe = false;
    boolean mRightSwipe = false;
    /**
     * Stays true until the first animated close, so a second back press falls through to the
     * default behaviour, and finish only suppresses the window transition while it is still true.
     */
    boolean mCloseAnimation = true;
    private AnimatorProxy mContainerProxy2;
    private AnimatorProxy mContainerProxy1;
    private AnimatorProxy mProxyViewToShow;
    private FrameLayout mViewToHide;
    private FrameLayout mViewToShow;
    private AnimatorProxy mProxyViewToHide;
    private ViewGroup mRoot;
    /**
     * Set by onUserCardChanged and turned into RESULT_OK by finish.
     */
    private boolean mUserCardUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(11L);
        setSupportProgressBarIndeterminate(true);
        super.onCreate(savedInstanceState);
        mOpenedCardList = new ArrayList<Integer>();

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.container);
        mViewPager.setPageTransformer(false, new CardPageTransform());
        setContentView(mViewPager);

        mViewPager.setOnPageChangeListener(this);
        String selection;
        String[] selectionArg;

        CardsFilterBuilder filterBuilder = CardsFilterBuilder.getInstance();
        // The coupon filter is used only when the caller passed OpenCardFrom.COUPONS; a missing
        // extra defaults to CARDS and uses the general card filter.
        if (getIntent().getIntExtra(EXTRA_OPEN_FROM, OpenCardFrom.CARDS) == OpenCardFrom.COUPONS) {
            selection = filterBuilder.getCouponsSelection();
            selectionArg = filterBuilder.getCouponsSelectionArguments();
        } else {
            selection = filterBuilder.getSelection();
            // Appends an exclusion of category rows, so a filter "X" becomes "X AND card_type<>"
            // followed by the category code, and category entries never become pages.
            selection += " AND " + CardsTable.card_type + "<>" + BaseCard.Type.CATEGORY.code();
            selectionArg = filterBuilder.getSelectionArg();
        }

        // The data URI is the one show sets with setData; its last path segment is parsed as the
        // starting card id.
        long cardId = ContentUris.parseId(getIntent().getData());
        List<Integer> mCardList = ProviderHelper.getIntList(getContentResolver(),
                ProviderContract.Cards.CONTENT_URI, CardsTable._id, selection,
                selectionArg);

        mPagerAdapter = new CardsPageAdapter(getSupportFragmentManager(), cardId, mCardList);
        mViewPager.setAdapter(mPagerAdapter);
        // Finds the page holding the starting card; if the id is not in the filtered list, no page
        // is selected here and the pager stays at position 0.
        for (int i = 0; i < mCardList.size(); i++) {
            if (mCardList.get(i).equals((int) cardId)) {
                // Called directly because ViewPager does not report a selection for the page it
                // already shows, for example when the card is at position 0.
                onPageSelected(i);
                mViewPager.setCurrentItem(i, false);
                // Runs the selection again after the pager has laid out, by which time its
                // fragments may have been created and cached, so checkBleDialog can reach the
                // current one.
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        onPageSelected(mViewPager.getCurrentItem());
                    }
                });
                break;
            }
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A coupon id passed through showCoupon opens the loyalty coupon screen on top of this
            // one right away.
            if (extras.containsKey(EXTRA_LOYALTY_PROGRAM_COUPON_ID)) {
                final int loyaltyProgramCouponId = extras.getInt(EXTRA_LOYALTY_PROGRAM_COUPON_ID);

                LoyaltyCouponFragmentActivity.show(this, loyaltyProgramCouponId);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    // Swaps the two card containers when a swipe starts near a screen edge.
    private boolean dispatchEdgeSwipe(MotionEvent ev) {
        boolean consumed = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Edge zones are the outer tenth of the width on each side: with a width of 1000,
                // a press at x < 100 starts a left swipe and one at x > 900 a right swipe.
                if (ev.getX() < mScreenWidth * 0.1f) {
                    mLeftSwipe = true;
                } else if (ev.getX() > mScreenWidth * 0.9f) {
                    mRightSwipe = true;
                }
                // Whichever container is not visible becomes the one to slide in, and the visible
                // one the one to slide out.
                if (mContainer2.getVisibility() != View.VISIBLE) {
                    mProxyViewToShow = mContainerProxy2;
                    mViewToShow = mContainer2;
                    mProxyViewToHide = mContainerProxy1;
                    mViewToHide = mContainer1;
                } else {
                    mProxyViewToShow = mContainerProxy1;
                    mViewToShow = mContainer1;
                    mProxyViewToHide = mContainerProxy2;
                    mViewToHide = mContainer2;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The swipe is committed only if the finger is released past the middle in the
                // swipe's direction: with width 1000, a left swipe released at 600 commits, one
                // released at 400 does not.
                if (ev.getX() > mScreenWidth * 0.5f && mLeftSwipe
                        || ev.getX() <= mScreenWidth * 0.5f && mRightSwipe) {
                    FragmentManager fm = getSupportFragmentManager();
                    // Drops the fragment of the outgoing container and makes the incoming
                    // container's fragment the current one before resetting its position and
                    // scale.
                    fm.beginTransaction().remove(fm.findFragmentById(mViewToHide.getId())).commit();
                    mFragment = fm.findFragmentById(mViewToShow.getId());
                    mViewToHide.setVisibility(View.INVISIBLE);
                    mViewToShow.setBackgroundDrawable(null);
                    mProxyViewToShow.setX(0);
                    mProxyViewToShow.setScaleX(1f);
                    mProxyViewToShow.setScaleY(1f);

                }
                // Reset happens on every release, committed or not, so the next press starts from
                // clear flags.
                mRoot.setBackgroundColor(Color.TRANSPARENT);
                mRightSwipe = false;
                mLeftSwipe = false;

                mProxyViewToShow = null;
                mProxyViewToHide = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLeftSwipe) {
                    swipeView(true, ev);

                    if (mViewToShow.getVisibility() != View.VISIBLE) {
                        // The first move of a left swipe fills the incoming container with a new
                        // fragment, shows it under a shadow background and keeps the outgoing one
                        // in front.
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(mViewToShow.getId(), new CardDetailsFragment());
                        fragmentTransaction.commit();
                        mViewToShow.setVisibility(View.VISIBLE);
                        mViewToShow.setBackgroundResource(R.drawable.bg_card_shadow);
                        mViewToHide.bringToFront();
                        mViewToHide.setBackgroundResource(R.drawable.bg_card_shadow);
                        mRoot.setBackgroundColor(Color.parseColor("#96000000"));
                    }
                    // Shrinks both containers as the finger moves, but never below 0.9: with width
                    // 1000 and x = 500, 1 - 100/500 = 0.8 is raised to 0.9.
                    float scale = Math.max(1 - mScreenWidth * 0.1f / ev.getX(), 0.9f);
                    mProxyViewToHide.setX(ev.getX());
                    mProxyViewToHide.setScaleX(scale);
                    mProxyViewToHide.setScaleY(scale);

                    // Places the incoming container one container width to the left of the finger,
                    // so it follows just behind the outgoing one's left edge.
                    mProxyViewToShow.setX(ev.getX() - mContainer1.getWidth());
                    mProxyViewToShow.setScaleX(scale);
                    mProxyViewToShow.setScaleY(scale);

                } else if (mRightSwipe) {
                    swipeView(false, ev);
                }
                break;
        }
        // Reports the event as consumed while a swipe is active; on release the flags are already
        // cleared, so the release returns false.
        return mLeftSwipe || mRightSwipe ? true : consumed;
    }

    private void swipeView(boolean left, MotionEvent ev) {
    }

    @SuppressLint("NewApi")
    public static class CardPageTransform implements ViewPager.PageTransformer {

        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        /**
         * position is the page's offset from the centre in page widths: 0 is centred, -1 is one
         * full page to the left, 1 one to the right.
         */
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // These margins pull a shrunk page back toward the centre: with a 1000 by 1600
                // page at scale 0.85, horzMargin is 75 and vertMargin 120, so a page on the left
                // moves by 75 - 60 = 15 pixels.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Restores full opacity for pages that were hidden while they were far off screen.
                view.setAlpha(1);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routes the Up button through onBackPressed so it gets the same close animation
                // as the back key.
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Pages are keyed by card id: getItemId returns the card id, and FragmentPagerAdapter builds
     * each fragment's tag from it, which is what getFragment relies on.
     */
    public static class CardsPageAdapter extends FragmentPagerAdapter {
        /**
         * Only the first fragment the adapter creates is told to play its start animation; every
         * later one gets false.
         */
        private boolean mPlayStartAnimation = true;

        private List<Integer> mCardList;

        public CardsPageAdapter(FragmentManager fm, long cardId, List<Integer> cardList) {
            super(fm);
            this.mCardList = cardList;
            // Clears the shared static cache so positions from a previous adapter are not mistaken
            // for pages of this one.
            fragments.clear();
        }

        @Override
        public int getCount() {
            return mCardList.size();
        }

        /**
         * Empties the backing list the caller passed in and tells the pager to drop every page.
         */
        public void clear() {
            mCardList.clear();
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Returns -1 for positions past the end instead of throwing.
            return position >= getCount() ? -1 : mCardList.get(position);
        }

        @Override
        public Fragment getItem(int pos) {

            if (pos >= getCount()) {
                return null;
            }

            CardDetailsFragment fragment;
            Bundle args = new Bundle();
            // Each fragment reads its card id and animation flag from these argument keys.
            args.putLong("extra_card_id", mCardList.get(pos));
            args.putBoolean("extra_play_animation", mPlayStartAnimation);
            fragment = new CardDetailsFragment();
            if (mPlayStartAnimation) {
                mPlayStartAnimation = false;
            }
            fragment.setArguments(args);
            fragments.put(pos, fragment);
            return fragment;
        }

        /**
         * Builds the tag FragmentPagerAdapter gives the fragment at a specified index.
         */
        public static String makeFragmentName(int viewId, int index) {
            return "android:switcher:" + viewId + ":" + index;
        }
    }

    /**
     * Values for the EXTRA_OPEN_FROM extra; onCreate compares the received value only against
     * COUPONS.
     */
    public interface OpenCardFrom {
        public static final int COUPONS = 1;
        public static final int CARDS = 2;
    }

    /**
     * With a view, its on-screen bounds are sent as the start rectangle; without one, no rectangle
     * is sent.
     */
    public static void show(Activity fromWhere, View view, Uri card_uri,
            int traffic_source) {
        if (view != null) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            show(fromWhere, card_uri, rect, traffic_source, 0);
        } else {
            show(fromWhere, card_uri, traffic_source);
        }
    }

    public static void show(Activity fromWhere, Uri card_uri,
            int traffic_source) {
        show(fromWhere, card_uri, null, traffic_source, 0);
    }

    public static void show(Activity fromWhere, Uri card_uri, Rect rect,
            int traffic_source, int loyaltyProgramCouponId) {
        Intent intent = new Intent(fromWhere, CardDetailActivity.class);
        // The card id is sent both as an extra and as the data URI; onCreate reads the URI.
        intent.putExtra("extra_limit", 3);
        intent.putExtra("extra_rect", rect);
        intent.putExtra("extra_card_id", ContentUris.parseId(card_uri));
        intent.putExtra(EXTRA_OPEN_FROM, traffic_source);
        // A coupon id of 0 means no coupon, so the extra and FLAG_ACTIVITY_CLEAR_TOP are added
        // only for a non-zero id.
        if (loyaltyProgramCouponId != 0) {
            intent.putExtra(EXTRA_LOYALTY_PROGRAM_COUPON_ID, loyaltyProgramCouponId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.setData(card_uri);
        fromWhere.startActivityForResult(intent, CARD_DETAILS_REQUEST);
        // When a start rectangle is given, the system window transition is turned off for the
        // launch.
        if (rect != null) {
            fromWhere.overridePendingTransition(0, 0);
        }
    }

    public static void showCoupon(Activity fromWhere, View view, Uri card_uri,
            int traffic_source, int loyaltyProgramCouponId) {
        if (view != null) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            show(fromWhere, card_uri, rect, traffic_source, loyaltyProgramCouponId);
        } else {
            show(fromWhere, card_uri, null, traffic_source, loyaltyProgramCouponId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.logError(TAG, "orientation:" + newConfig.orientation);
    }

    @Override
    public void onBackPressed() {
        if (!closeWithAnimation()) {
            super.onBackPressed();
        }
    }

    /**
     * Animates only once, only when a current fragment exists and DeviceHelper.isNewApi() is true;
     * otherwise it returns false and the caller falls back to the default back behaviour.
     */
    private boolean closeWithAnimation() {
        boolean closed = false;
        final Fragment f = getFragment();
        if (mCloseAnimation && f != null && DeviceHelper.isNewApi()) {
            getSupportActionBar().hide();
            mViewPager.setBackgroundDrawable(null);
            if (f != null && f instanceof CardDetailsFragment) {
                ((CardDetailsFragment) f).closeAnimation(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        finish();
                    }
                });
            }
            mCloseAnimation = false;
            closed = true;
        }
        return closed;
    }

    @Override
    public void finish() {
        // The result intent carries no extras; RESULT_OK alone tells the caller a user card
        // changed.
        if (mUserCardUpdated) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
        }
        super.finish();

        // Still true only when the activity closes without the animated close, for example on
        // older devices, and then no closing transition plays.
        if (mCloseAnimation) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public Fragment getFragment() {
        // Looks the fragment up by the tag FragmentPagerAdapter gave it, built from the pager id
        // and the current page's card id.
        return getSupportFragmentManager().findFragmentByTag(
                CardsPageAdapter.makeFragmentName(mViewPager.getId(), (int) mPagerAdapter.getItemId(mViewPager.getCurrentItem())));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The pager position is turned into a card id, and that id is used to look up the card's
        // name for the title.
        final long cardId = mPagerAdapter.getItemId(position);
        String cardName = ProviderHelper.getFirst(getContentResolver(), ProviderContract.Cards.CONTENT_URI,
                CardsTable.name, "_id=?", Long.toString(cardId));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(cardName);
        }

        // Each card is recorded once, however often its page is revisited.
        if (!mOpenedCardList.contains((int) cardId)) {
            mOpenedCardList.add((int) cardId);
        }
        // The cache is keyed by position, so a page whose fragment has not been created yet is
        // skipped.
        if ((fragments != null) && !fragments.isEmpty() && (fragments.get(position) != null)) {
            CardDetailsFragment f = fragments.get(position);
            if (f != null) {
                f.checkBleDialog();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onStop() {
        // The i <= 20 bound caps the work at 21 cards (indices 0 to 20); each gets a details-shown
        // statistic and has its updated flag cleared.
        for (int i = 0; i < mOpenedCardList.size() && i <= 20; i++) {
            final Integer cardId = mOpenedCardList.get(i);
            StatisticDbHelper.addStatistic(getContentResolver(), new BaseStat(BaseStat.Types.CARD, cardId, BaseStat.Events.CardDetailesShown));
            CardsDbHelper.setCardUpdated(getContentResolver(), cardId, false);
        }
        // Clearing the list means a later stop does not record the same cards again.
        mOpenedCardList.clear();
        super.onStop();
    }

    @Override
    public void onUserCardChanged(long id) {
        mUserCardUpdated = true;
    }
}
