/*
 * Shows one loyalty-program coupon, named by the intent's data URI, and lets the user get it
 * either with points or through a web payment. onCreate reads the coupon row into mValues at once
 * and renders it. Two cursor loaders then refresh the row and the program balance, and a third
 * loader fetches the header image, downloading it when it is not cached, and fades it in.
 * updateViewFromValues renders everything from mValues, and the purchase, payment and
 * open-owned-coupon actions read the same map. A Handler ticks once a second for a countdown when
 * less than a day is left; onPause stops it and onResume restarts it.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talnevex.yocard.App;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.remote.JoinLoyaltyProgramRequest;
import com.talnevex.yocard.remote.PurchaseCouponRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.request.StartPaymentRequest;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.dialog.ConfirmFragmentDialog;
import com.talnevex.yocard.ui.drawable.SimpleFadeDrawable;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.view.CardDetailScrollView;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.ui.view.ScrollPager;
import com.talnevex.yocard.ui.view.ScrollViewListener;
import com.talnevex.yocard.util.DateTools;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LoyaltyCouponFragmentActivity extends BaseFragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String LOYALTY_SERVER_ID = "loyalty_server_id";

    /**
     * The 'what' code of the self-rescheduling countdown message handled by mHandler.
     */
    private static final int UPDATE_TIME_MESSAGE = 1;

    /**
     * Loader ids within this activity's LoaderManager. 12 and 14 use the activity's own cursor
     * callbacks, while 13 has separate Bitmap callbacks in initImageLoader, so the three values
     * must stay distinct.
     */
    private static final int LOYALTY_COUPON_LOADER = 12;
    private static final int LOYALTY_BALANCE_LOADER = 14;
    private static final int COUPON_IMAGE_LOADER = 13;
    /**
     * Interval between countdown ticks, in milliseconds.
     */
    private static final int DELAY_MILLIS = 1000;

    private TextView mNameView;
    private TextView mDescView;
    private TextView mPriceView;
    private TextView mBalanceView;
    private TextView mTimerView;
    private TextView mDiscountView;
    private TextView mOldPriceView;
    private TextView mNewPriceView;
    private View mPointsContainer;
    private View mMoneyContainer;
    private Button mGetCouponButton;

    private View mCouponExistView;
    private ImageView mBrendImage;

    private ScrollPager mScroller;
    /**
     * Header size in pixels, set in onCreate from the screen width. The height also limits how far
     * the parallax scroll listener moves the header.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * The current coupon row keyed by column name. It is filled in onCreate and replaced whenever
     * the coupon loader delivers, and it is read by rendering, the loaders and every purchase
     * path.
     */
    private ContentValues mValues = new ContentValues();
    private TextView mCanGetContainer;
    private View mGetButtonContainer;
    /**
     * Each UPDATE_TIME_MESSAGE redraws the countdown and queues the next one. The chain therefore
     * runs until removeMessages is called in onPause or postUpdateTimeTickerText.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case UPDATE_TIME_MESSAGE:
                    updateTimeTickerText();
                    sendEmptyMessageDelayed(UPDATE_TIME_MESSAGE, DELAY_MILLIS);
                    break;
            }
        }
    };
    /**
     * Set only to true, when a render finds less than a whole day left, so that onResume knows to
     * restart the ticker.
     */
    private boolean mOneDayCoupon = false;

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        setContentView(R.layout.activity_loyalty_coupon);

        final CardDetailScrollView scrollView = (CardDetailScrollView) findViewById(R.id.scrollView);
        final View headerContainer = findViewById(R.id.header_container);
        View contentContainer = findViewById(R.id.content);

        mBrendImage = (ImageView) findViewById(R.id.header_image);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mImageWidth = metrics.widthPixels;
        // header keeps the width-to-height ratio of a card
        mImageHeight = (int) (mImageWidth / 1.585772508336421);

        // Example: a screen 1080 px wide gives a header of 681 px and a top position of 454 px.
        // The content's minimum height is the screen height plus 454, so the view can always
        // scroll that far even when the coupon text is short.
        int topScrollPosition = mImageHeight * 2 / 3;
        contentContainer.setMinimumHeight(metrics.heightPixels + topScrollPosition);
        headerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mImageHeight));
        // The pager gets the scroll view's touch events and the two-thirds position. Its
        // startScroll is posted with a 100 ms delay, so it runs after onCreate has returned.
        mScroller = new ScrollPager(scrollView, topScrollPosition);
        scrollView.setOnTouchListener(mScroller);
        scrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY) {
                // Parallax: the header scrolls 0.6 times the content offset in the opposite
                // direction; for example, y = 100 gives scrollTo(0, -60). Past mImageHeight the
                // header keeps its last offset.
                if (y <= mImageHeight) {
                    headerContainer.scrollTo(0, (int) (y * -0.6f));
                }
            }
        });
        scrollView.postDelayed(new Runnable() {
            public void run() {
                mScroller.startScroll();
            }
        }, 100);

        mGetCouponButton = (Button) findViewById(R.id.get_coupon_button);
        mGetCouponButton.setOnClickListener(this);

        mNameView = (TextView) findViewById(R.id.name);
        mDescView = (TextView) findViewById(R.id.description);
        mCouponExistView = findViewById(R.id.coupon_in_collection);
        mCouponExistView.setOnClickListener(this);

        mPriceView = (TextView) findViewById(R.id.price);
        mBalanceView = (TextView) findViewById(R.id.balance);

        mTimerView = (TextView) findViewById(R.id.timer);
        // The timer and discount start hidden. updateViewFromValues shows them only when the row
        // has an end date or a non-zero discount.
        mTimerView.setVisibility(View.INVISIBLE);
        mDiscountView = (TextView) findViewById(R.id.discount);
        mDiscountView.setVisibility(View.INVISIBLE);

        mOldPriceView = (TextView) findViewById(R.id.old_price);
        mNewPriceView = (TextView) findViewById(R.id.new_price);

        mPointsContainer = findViewById(R.id.points_container);
        mPointsContainer.setVisibility(View.GONE);

        mMoneyContainer = findViewById(R.id.money_container);
        mMoneyContainer.setVisibility(View.GONE);

        mCanGetContainer = (TextView) findViewById(R.id.cant_get_container);
        mGetButtonContainer = findViewById(R.id.get_button_container);

        // Synchronous fill, so the screen renders before any loader returns. It must run before
        // initLoader, because the balance loader's selection argument is read from mValues.
        ProviderHelper.fillRow(mValues, getContentResolver(), getIntent().getData(), null, null);
        updateViewFromValues();

        getSupportLoaderManager().initLoader(LOYALTY_COUPON_LOADER, null, this);
        getSupportLoaderManager().initLoader(LOYALTY_BALANCE_LOADER, null, this);

        // Started last; it only reads the intent URI, not mValues.
        initImageLoader();
    }

    @Override
    protected void onPause() {
        // Drops the pending tick so no countdown updates run while the activity is paused.
        mHandler.removeMessages(UPDATE_TIME_MESSAGE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restarts ticking only if an earlier render found a coupon ending within the day.
        if (mOneDayCoupon) {
            postUpdateTimeTickerText();
        }
        super.onResume();
    }

    private void initImageLoader() {
        // forceLoad is needed because a plain AsyncTaskLoader does nothing in onStartLoading, so
        // initLoader alone would never start the load.
        getSupportLoaderManager().initLoader(COUPON_IMAGE_LOADER, null, new LoaderManager.LoaderCallbacks<Bitmap>() {
            @Override
            public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<Bitmap>(LoyaltyCouponFragmentActivity.this) {
                    @Override
                    public Bitmap loadInBackground() {
                        // Runs on the loader's background thread. It looks up the coupon's
                        // image_hash, downloads the image only when no cached path exists, and
                        // then builds the bitmap from the cache.
                        String imageHash = ProviderHelper.getFirst(getContentResolver(), getIntent().getData(),
                                LoyaltyProgramCouponsTable.image_hash, null);
                        if (ImageUtilities.getCacheImagePath(getContext(), imageHash) == null) {
                            SyncHelper.loadCouponImage(getContext(), imageHash);
                        }
                        return ImageUtilities.createLoyaltyImage(getContext(), imageHash);
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
                // Wraps the bitmap in a fade drawable and starts the fade once it is attached to
                // the header view.
                SimpleFadeDrawable drawable = new SimpleFadeDrawable(getResources(), data);
                mBrendImage.setImageDrawable(drawable);
                drawable.startFadeIn();
            }

            @Override
            public void onLoaderReset(Loader<Bitmap> loader) {
            }
        }).forceLoad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOYALTY_COUPON_LOADER:
                // Loads the whole coupon row at the intent URI. A CursorLoader redelivers when the
                // provider reports changes, which keeps mValues current.
                loader = new CursorLoader(this, getIntent().getData(), null, null, null, null);
                break;
            case LOYALTY_BALANCE_LOADER:
                // Selects only current_balance from the program whose server_id equals the
                // coupon's loyalty_server_id.
                loader = new CursorLoader(this,
                        ProviderContract.Loyalties.CONTENT_URI,
                        new String[] {
                            LoyaltyProgramTable.current_balance.name()
                        },
                        LoyaltyProgramTable.server_id + "=?",
                        new String[] {
                            mValues.getAsString(LoyaltyProgramCouponsTable.loyalty_server_id.name())
                        }, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // An empty or null cursor leaves the screen and mValues as they were.
        if (c != null && c.moveToFirst()) {
            switch (loader.getId()) {
                case LOYALTY_COUPON_LOADER:
                    // Cleared first so that columns missing from the new row do not survive from
                    // the old one.
                    mValues.clear();
                    DatabaseUtils.cursorRowToContentValues(c, mValues);
                    updateViewFromValues();
                    break;
                case LOYALTY_BALANCE_LOADER:
                    // Column 0 is the single projected column, current_balance. Its raw text
                    // replaces the number written by updateViewFromValues.
                    String balance = c.getString(0);
                    mBalanceView.setText(balance);
                    break;
            }
        }
    }

    private void updateViewFromValues() {
        String couponName = mValues.getAsString(LoyaltyProgramCouponsTable.name.name());
        mNameView.setText(couponName == null ? "" : couponName.toUpperCase());
        getSupportActionBar().setTitle(couponName);
        mDescView.setText(mValues.getAsString(LoyaltyProgramCouponsTable.description.name()));
        // This balance is read synchronously with getMax. It is shown right away and is also used
        // below to decide whether points suffice.
        int balance = ProviderHelper.getMax(getContentResolver(), ProviderContract.Loyalties.CONTENT_URI,
                LoyaltyProgramTable.current_balance, LoyaltyProgramTable.server_id + "=?",
                mValues.getAsString(LoyaltyProgramCouponsTable.loyalty_server_id.name()));
        // The row is expected to carry a payment_type, since the value is unboxed to int.
        int paymentType = mValues.getAsInteger(LoyaltyProgramCouponsTable.payment_type.name());

        mBalanceView.setText(Integer.toString(balance));
        mOldPriceView.setText(mValues.getAsString(LoyaltyProgramCouponsTable.old_price.name()));
        // ORs the strike-through flag into the existing paint flags, so the other flags are kept.
        mOldPriceView.setPaintFlags(mOldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        String priceStr = mValues.getAsString(LoyaltyProgramCouponsTable.payment_amount.name());
        boolean isFree = false;
        // A price that parses to zero, such as "0" or "0.00", is shown as the free label. Text
        // that does not parse, such as "abc", is shown as it is.
        try {
            Double priceVal = Double.parseDouble(priceStr);
            isFree = priceVal == null || priceVal == 0;
        } catch (NumberFormatException ex) {
            // ignore
        }
        if (isFree) {
            priceStr = getString(R.string.coupon_price_free);
        }
        mNewPriceView.setText(priceStr);
        mPriceView.setText(priceStr);

        Date validFromDate = DateTools.fromSQL(mValues.getAsString(LoyaltyProgramCouponsTable.valid_from_date.name()));
        Date validToDate = DateTools.fromSQL(mValues.getAsString(LoyaltyProgramCouponsTable.valid_to_date.name()));

        long currentTimeMillis = System.currentTimeMillis();

        long expireTimeStatr = validFromDate == null ? 0 : validFromDate.getTime();
        long expireTimeEnd = validToDate == null ? Integer.MAX_VALUE : validToDate.getTime();

        // With no end date the timer is removed from the layout entirely.
        if (validToDate == null) {
            mTimerView.setVisibility(View.GONE);
        } else {
            // Whole days left are counted by long integer division by 86,400,000 ms. Example: 30
            // hours left gives 1, so the date text is shown; 5 hours gives 0, so the per-second
            // countdown starts. A time 5 hours past the end also gives 0.
            long diff = expireTimeEnd - currentTimeMillis;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(diff);
            int days = (int) Math.floor(diff / (1000 * 60 * 60 * 24));
            if (days == 0) {
                mOneDayCoupon = true;
                postUpdateTimeTickerText();
            } else {
                mTimerView.setText(DateTools.simpleCouponDateExpiration(this, validFromDate,
                        validToDate));
            }
            mTimerView.setVisibility(View.VISIBLE);
        }

        // ContentValues converts the stored value to an Integer, so 15 is shown as "15%". Values
        // that don't convert, and zero, hide the badge.
        Integer discountVal = mValues.getAsInteger(LoyaltyProgramCouponsTable.discount.name());
        String discount = discountVal == null
                ? mValues.getAsString(LoyaltyProgramCouponsTable.discount.name())
                : discountVal + "%";
        if (discountVal == null || TextUtils.isEmpty(discount) || discountVal == 0) {
            mDiscountView.setVisibility(View.GONE);
        } else {
            mDiscountView.setText(discount);
            mDiscountView.setVisibility(View.VISIBLE);
        }

        // Payment type 2 can always be chosen; otherwise the price must not exceed the balance.
        // Example: price 150 and balance 100 gives the unlock text with the shortfall "50",
        // truncated to an int.
        Double price = mValues.getAsDouble(LoyaltyProgramCouponsTable.payment_amount.name());
        boolean canPurchase = (paymentType == 2)
                || ((price != null) && (price <= balance));
        if (canPurchase) {
            mCanGetContainer.setVisibility(View.GONE);
            mGetButtonContainer.setVisibility(View.VISIBLE);
        } else {
            mCanGetContainer.setText(getString(R.string.unlock_coupon_format, String.valueOf((int) (price - balance))));
            mCanGetContainer.setVisibility(View.VISIBLE);
            mGetButtonContainer.setVisibility(View.GONE);
        }
        mGetCouponButton.setEnabled(canPurchase);

        // The coupon counts as owned when a shown card has template_id equal to the coupon's
        // server_id. Only then is the link to that card visible.
        boolean couponAlreadyExist = ProviderHelper.hasData(getContentResolver(),
                ProviderContract.Cards.CONTENT_URI,
                CardsDbHelper.getCardsToShowCondition() + " AND "
                        + CardsTable.template_id + "=?",
                mValues.getAsString(LoyaltyProgramCouponsTable.server_id.name()));
        mCouponExistView.setVisibility(couponAlreadyExist ? View.VISIBLE : View.GONE);
        switch (paymentType) {
            case 2:
                mGetCouponButton.setText(R.string.buy_coupon);
                mMoneyContainer.setVisibility(View.VISIBLE);
                mPointsContainer.setVisibility(View.GONE);
                break;
            case 1:
            default:
                // The same joined test as joinLoyalty: any card of this program that is not a
                // regular coupon. Together with couponAlreadyExist it picks one of four button
                // labels.
                boolean loyaltyJoined = ProviderHelper.hasData(getContentResolver(),
                        ProviderContract.Cards.CONTENT_URI,
                        CardsTable.loyalty_program_id + "=? AND "
                                + CardsTable.card_template_type + "<>" + BaseCard.CardTemplateType.RegularCoupon.code(),
                        mValues.getAsString(LoyaltyProgramCouponsTable.loyalty_server_id.name()));
                if (loyaltyJoined) {
                    mGetCouponButton.setText(couponAlreadyExist ? R.string.get_coupon_more :
                            R.string.get_coupon);
                } else {
                    mGetCouponButton.setText(couponAlreadyExist ? R.string.get_coupon_more_join :
                            R.string.get_coupon_join);
                }
                mPointsContainer.setVisibility(View.VISIBLE);
                mMoneyContainer.setVisibility(View.GONE);
                break;
        }
    }

    private void postUpdateTimeTickerText() {
        // Removing first means repeated renders never start parallel tick chains.
        mHandler.removeMessages(UPDATE_TIME_MESSAGE);
        mHandler.sendEmptyMessageDelayed(UPDATE_TIME_MESSAGE, DELAY_MILLIS);
    }

    private void updateTimeTickerText() {
        // Re-reads the end date each tick. A UTC calendar makes the remaining milliseconds format
        // as a plain duration with no time-zone offset; for example, 3,723,000 ms shows
        // "01:02:03".
        if (mOneDayCoupon && mValues != null && mValues
                .containsKey(LoyaltyProgramCouponsTable.valid_to_date.name())) {
            Date validToDate = DateTools.fromSQL(mValues
                    .getAsString(LoyaltyProgramCouponsTable.valid_to_date.name()));
            if (validToDate != null) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(validToDate.getTime() - System.currentTimeMillis());
                mTimerView.setText(DateFormat.format("HH:mm:ss", cal));
                // The first tick makes the timer visible, because a same-day render sets no text
                // itself.
                if (mTimerView.getVisibility() != View.VISIBLE) {
                    mTimerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_coupon_button:
                purchaseCoupon();
                break;
            case R.id.coupon_in_collection:
                openCouponInList(v);
                break;
        }
    }

    private void openCouponInList(View v) {
        String couponTemplateId = mValues.getAsString(LoyaltyProgramCouponsTable.server_id.name());
        // Finds the first card whose template_id is the coupon's server id. A result of 0 or less
        // means no card was found, and nothing opens.
        int couponId = ProviderHelper.getFirstInt(getContentResolver(),
                ProviderContract.Cards.CONTENT_URI, CardsTable._id,
                CardsTable.template_id + " = ?", couponTemplateId);
        if (couponId > 0) {
            CardDetailActivity.show(this, v, ContentUris.withAppendedId(
                    ProviderContract.Cards.CONTENT_URI, couponId), 1);
        }
    }

    private void purchaseCoupon() {
        int paymentType = mValues.getAsInteger(LoyaltyProgramCouponsTable.payment_type.name());
        // Type 1 runs the point purchase task, and type 2 asks for confirmation before the web
        // payment. Any other value does nothing here.
        switch (paymentType) {
            case 1:
                new PurchaseCouponTask(this).execute();
                break;
            case 2:
                ConfirmFragmentDialog.show(getSupportFragmentManager(),
                        new ConfirmFragmentDialog.ConfirmationListener() {
                            @Override
                            public void onConfirm(boolean done) {
                                startPaiment();
                            }
                        },
                        null,
                        getString(R.string.purchase_coupon_redirecting_to_web_message),
                        false, null);
                break;
        }
    }

    protected void startPaiment() {
        // Ids and type come from mValues as it stands when the user confirms.
        int loyaltyServerId = mValues.getAsInteger(LoyaltyProgramCouponsTable.loyalty_server_id.name());
        int couponServerId = mValues.getAsInteger(LoyaltyProgramCouponsTable.server_id.name());
        int paymentType = mValues.getAsInteger(LoyaltyProgramCouponsTable.payment_type.name());

        // An indeterminate, cancelable dialog. Cancelling it cancels the queued request through
        // the listener below.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, null,
                true, true);
        // addRequest returns the queued request, so the cancel listener can reach it. On success
        // the server's redirect URL is opened; on failure the error message is toasted.
        final Request<?> request = App.get().addRequest(
                new StartPaymentRequest(loyaltyServerId, couponServerId, paymentType,
                        new BaseYocardRequest.RequestCallback<StartPaymentRequest.StartPaymentResult>() {

                            @Override
                            public void onResponse(StartPaymentRequest.StartPaymentResult response) {
                                progressDialog.dismiss();
                                String url = response.data.redirectUrl;
                                openPaimentUrl(url);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressDialog.dismiss();
                                EmoToast.makeText(LoyaltyCouponFragmentActivity.this,
                                        error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                ));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                request.cancel();
            }
        });

    }

    protected void openPaimentUrl(String url) {
        // Opens the redirect URL in whatever app handles ACTION_VIEW for it, using request code 1.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivityForResult(intent, 1);
    }

    /**
     * Entry point: the coupon URI built here is the one that onCreate, the coupon loader and the
     * image loader read.
     */
    public static void show(Activity activity, long couponServerId) {
        Intent intent = new Intent(activity, LoyaltyCouponFragmentActivity.class);
        intent.setData(ContentUris.withAppendedId(ProviderContract.LoyaltyCoupons.CONTENT_URI,
                couponServerId));
        activity.startActivity(intent);
    }

    /**
     * An inner class, so it reads the activity's mValues and can finish the activity.
     */
    class PurchaseCouponTask extends UiBlockingAsyncTask<Boolean> {
        public PurchaseCouponTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean loadRemotely() throws RemoteException {
            // A missing coupon server id is sent as -1.
            int loyaltyServerId = mValues.getAsInteger(LoyaltyProgramCouponsTable.loyalty_server_id.name());
            Integer couponServerIdVal = mValues.getAsInteger(LoyaltyProgramCouponsTable.server_id.name());
            int couponServerId = couponServerIdVal == null ? -1 : couponServerIdVal;

            // The purchase request is sent only after the join succeeds. A failed join yields
            // FALSE without contacting the purchase endpoint.
            boolean loyaltyJoined = joinLoyalty(loyaltyServerId);
            return loyaltyJoined ? new PurchaseCouponRequest(loyaltyServerId, couponServerId).execute() : Boolean.FALSE;
        }

        private boolean joinLoyalty(int loyaltyServerId) throws RemoteException {
            // Skips the join request when a program card other than a regular coupon already
            // exists locally.
            boolean loyaltyJoined = ProviderHelper.hasData(getContentResolver(),
                    ProviderContract.Cards.CONTENT_URI,
                    CardsTable.loyalty_program_id + "=? AND "
                            + CardsTable.card_template_type + "<>" + BaseCard.CardTemplateType.RegularCoupon.code(),
                    mValues.getAsString(LoyaltyProgramCouponsTable.loyalty_server_id.name()));
            if (!loyaltyJoined) {
                loyaltyJoined = new JoinLoyaltyProgramRequest(loyaltyServerId).execute();
            }
            return loyaltyJoined;
        }

        @Override
        protected void onResult(Boolean result) {

            // On a false result nothing happens and the screen stays open.
            if (result) {
                ContentResolver resolver = getContext().getContentResolver();

                int cardId = -1;
                try {
                    // The first card of this program. A null or non-numeric id fails to parse,
                    // leaving -1, so no status update follows.
                    cardId = Integer.parseInt(
                            ProviderHelper.getFirst(resolver, ProviderContract.Cards.CONTENT_URI, CardsTable._id,
                            CardsTable.loyalty_program_id + "=?",
                            mValues.getAsString(LoyaltyProgramCouponsTable.loyalty_server_id.name()))
                    );
                } catch (NumberFormatException ignore) {
                }
                if (cardId > 0) {
                        CardsDbHelper.updateCardStatus(resolver, cardId, Card.State.OPEN);
                }
                // Triggers an event sync and confirms the purchase to the user before leaving.
                SyncService.syncEvents(getContext(), false);
                EmoToast.makeText(getContext(), 1, R.string.coupon_purchased_message, Toast.LENGTH_LONG).show();

                // Finishes this screen, then brings up MainActivity. CLEAR_TOP removes any
                // activities above an existing MainActivity, and the data URI selects the coupon
                // list.
                finish();

                Intent intent = new Intent(LoyaltyCouponFragmentActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setData(MainActivity.Uris.COMMON_COUPONS_URI);
                startActivity(intent);
            }
        }
    }


    /**
     * The action bar is hidden and the content fades out while the header image moves in two
     * stages. Each play(a).before(b) starts b after a ends, and setDuration gives every child 2000
     * ms, so each stage lasts 2 s. Example with a width of 1080: the image moves to (+270, +540)
     * at half scale, then to (-540, -540) at scale 0, and the activity finishes without a
     * transition.
     */
    public void startLoosAnimationAndClose() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        getSupportActionBar().hide();

        AnimatorSet set = new AnimatorSet();

        set.play(ObjectAnimator.ofFloat(findViewById(R.id.content), "alpha", 1.0f, 0.0f));
        // A single-value ofFloat animates from the property's current value to the given one.
        set.play(ObjectAnimator.ofFloat(mBrendImage, "translationX", width / 4.0f)).before(ObjectAnimator.ofFloat(mBrendImage, "translationX", -width / 2.0f));
        set.play(ObjectAnimator.ofFloat(mBrendImage, "translationY", width / 2.0f)).before(ObjectAnimator.ofFloat(mBrendImage, "translationY", -width / 2.0f));
        set.play(ObjectAnimator.ofFloat(mBrendImage, "scaleX", 0.5f)).before(ObjectAnimator.ofFloat(mBrendImage, "scaleX", 0));
        set.play(ObjectAnimator.ofFloat(mBrendImage, "scaleY", 0.5f)).before(ObjectAnimator.ofFloat(mBrendImage, "scaleY", 0));
        set.setDuration(2000);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
        set.start();
    }
}
