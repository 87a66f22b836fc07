/*
 * Shows one offer read from the content provider, fetches its missing details from the server, and
 * lets the user claim it as a card or jump to a linked card offer. onAttach reads the local row
 * id, and onActivityCreated wires the views and starts offer loader 21 plus a bitmap loader on the
 * activity's LoaderManager. onLoadFinished fills the views; if the row lacks details,
 * GetOfferRequest stores the server copy and restarts loader 21, so the screen is drawn twice.
 * Claiming may branch through the add-email and confirm-email dialogs, which end by retrying the
 * claim. A failed request sets mErrorType so the error view's retry repeats that same call.
 */
package com.talnevex.yocard.ui.activity.offer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talnevex.yocard.App;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.OfferDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.OfferTable;
import com.talnevex.yocard.development.log.FileLog;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.Offer;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.restapi.RestApi;
import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.core.RequestCallBack;
import com.talnevex.yocard.restapi.entity.ErrorMessage;
import com.talnevex.yocard.restapi.request.CreateCardByOfferRequest;
import com.talnevex.yocard.restapi.request.GetOfferRequest;
import com.talnevex.yocard.restapi.utils.ServerCodes;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;
import com.talnevex.yocard.ui.base.BaseFragment;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.dialog.AddEmailDialog;
import com.talnevex.yocard.ui.dialog.ConfirmEmailDialog;
import com.talnevex.yocard.ui.drawable.SimpleFadeDrawable;
import com.talnevex.yocard.ui.tools.FragmentLauncher;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.view.CardDetailScrollView;
import com.talnevex.yocard.ui.view.ConnectionErrorView;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.ui.view.ScrollPager;
import com.talnevex.yocard.ui.view.ScrollViewListener;
import com.talnevex.yocard.util.DateTools;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Displays information about offer
 */

public class OfferDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Offer>, View.OnClickListener,
        ConnectionErrorView.OnActionListener, AddEmailDialog.EmailAddedListener, ConfirmEmailDialog.InputConfirmCodeListener {
    public final static String EXTRA_VIEW_RECT = "extra_rect";
    /**
     * Argument key for the offer's local row id, read in onAttach and again by the image loader,
     * with -1 meaning absent.
     */
    public final static String EXTRA_OFFER_ID = "extra_offer_id";

    /**
     * Values for mErrorType. The default field value 0 equals ERROR_TYPE_GET_OFFER, so a retry
     * before any failure repeats the details request.
     */
    private static final int ERROR_TYPE_GET_OFFER = 0;
    private static final int ERROR_TYPE_CREATE_CARD_BY_OFFER = 1;
    private View rootView;
    /**
     * Local row id of the offer. While it stays -1, onActivityCreated starts neither loader and
     * the screen stays empty.
     */
    private long mOfferId = -1;
    /**
     * Latest result of loader 21. It is null before the first load finishes and after a load that
     * found no row.
     */
    private Offer mOffer;
    /**
     * Set once a load finds less than a day left, so onResume can restart the per-second ticker
     * that onPause stopped.
     */
    private boolean mOneDayCoupon = false;

    private ImageView mBrendImage;
    private TextView mNameView;
    private TextView mDescView;
    private TextView mDistanceView;
    private View mPointsContainer;
    private TextView mPriceView;
    private Button mGetCouponButton;

    private View mBtnPanel;
    private View mGetButtonContainer;
    private TextView mCanGetContainer;
    private ConnectionErrorView mErrorView;
    private TextView mTimerView;
    private TextView mBalanceView;

    private ScrollPager mScroller;
    private ProgressDialog mDialog;
    /**
     * Header height derived from the screen width. It also bounds the parallax range in the scroll
     * listener.
     */
    private int mImageHeight;
    private ImageLoader mImageLoader;

    private AddEmailDialog mAddEmailDialog;
    private ConfirmEmailDialog mConfirmEmailDialog;
    /**
     * Holds one of the ERROR_TYPE constants. Each onErrorResponse sets it before showing the error
     * view.
     */
    private int mErrorType;

    private static final int UPDATE_TIME_MESSAGE = 1;
    private static final int DELAY_MILLIS = 1000;

    /**
     * Self-rescheduling countdown tick: each UPDATE_TIME_MESSAGE redraws the timer and queues the
     * next one a second later. The chain runs until removeMessages breaks it in onPause or
     * postUpdateTimeTickerText.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case UPDATE_TIME_MESSAGE: {
                    updateTimeTickerText();
                    sendEmptyMessageDelayed(UPDATE_TIME_MESSAGE, DELAY_MILLIS);
                    break;
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reading the id here sets mOfferId before onActivityCreated decides whether to load.
        // getArguments() must be non-null at this point.
        mOfferId = getArguments().getLong(EXTRA_OFFER_ID, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.fragment_offer_detail, null);
        View contentContainer = rootView.findViewById(R.id.content);
        contentContainer.setBackgroundColor(getResources().getColor(R.color.bg_color));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedBundle) {
        super.onActivityCreated(savedBundle);

        // This single progress dialog is reused for the claim request and the email update.
        mDialog = new ProgressDialog(getActivity());
        String message = getResources().getString(R.string.yoc_logging_in);
        mDialog.setMessage(message);

        View activityContainer = getActivity().findViewById(R.id.container);
        // Tints the hosting activity's container with a translucent black, so whatever is behind
        // the fragment looks dimmed.
        activityContainer.setBackgroundColor(Color.parseColor("#96000000"));

        mErrorView = (ConnectionErrorView) getView().findViewById(R.id.connection_error_view);
        mErrorView.setListener(this);
        CardDetailScrollView scrollView = (CardDetailScrollView) rootView.findViewById(R.id.scrollView);
        final View headerContainer = rootView.findViewById(R.id.header_container);
        final View contentContainer = rootView.findViewById(R.id.content);

        mBrendImage = (ImageView) rootView.findViewById(R.id.header_image);
        int imageWidth = getResources().getDisplayMetrics().widthPixels;
        // Header height keeps a fixed width-to-height ratio. For example, 1080 px wide gives 1080
        // / 1.5857… ≈ 681 px, and the snap point on the next line becomes 681 * 2 / 3 = 454 px.
        mImageHeight = (int) (imageWidth / 1.585772508336421);
        int topScrollPosition = mImageHeight * 2 / 3;

        // Making the content at least one screen plus the snap offset tall lets the scroll view
        // reach topScrollPosition even when the text is short.
        contentContainer.setMinimumHeight(getResources().getDisplayMetrics().heightPixels + topScrollPosition);
        headerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mImageHeight));

        // ScrollPager receives the scroll view's touch events and is given the snap position
        // computed above.
        mScroller = new ScrollPager(scrollView, topScrollPosition);
        scrollView.setOnTouchListener(mScroller);

        scrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Parallax: the header moves at 0.6 of the scroll rate in the opposite direction,
                // so y = 100 scrolls it to -60. Past mImageHeight the last offset stays as it was.
                if (y <= mImageHeight) {
                    float factor = -0.6f;
                    headerContainer.scrollTo(0, (int) (y * factor));
                }
            }
        });
        // startScroll is posted with a 100 ms delay instead of being called directly, so it runs
        // after this method returns and the view setup above is in place.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScroller.startScroll();
            }
        }, 100);

        mGetCouponButton = (Button) rootView.findViewById(R.id.get_coupon_button);
        mGetCouponButton.setOnClickListener(this);

        mNameView = (TextView) rootView.findViewById(R.id.name);
        mDescView = (TextView) rootView.findViewById(R.id.description);
        mDistanceView = (TextView) rootView.findViewById(R.id.distance);
        mBtnPanel = rootView.findViewById(R.id.btn_panel);
        // The panel stays INVISIBLE, keeping its space, until an offer with details arrives. The
        // points container stays GONE until a type 4 offer loads.
        mBtnPanel.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.coupon_in_collection).setVisibility(View.GONE);

        mPriceView = (TextView) rootView.findViewById(R.id.price);
        mBalanceView = (TextView) rootView.findViewById(R.id.balance);
        mTimerView = (TextView) rootView.findViewById(R.id.timer);
        // The timer stays hidden until updateViewAfterLoadData decides between date text and the
        // countdown.
        mTimerView.setVisibility(View.INVISIBLE);

        mPointsContainer = rootView.findViewById(R.id.points_container);
        mPointsContainer.setVisibility(View.GONE);

        mCanGetContainer = (TextView) rootView.findViewById(R.id.cant_get_container);
        mGetButtonContainer = rootView.findViewById(R.id.get_button_container);

        // Both loaders start only when the argument supplied a real id.
        if (mOfferId != -1) {
            initImageLoader();
            startLoader(21);
        }
    }

    @Override
    public void onPause() {
        // Removing the pending message breaks the tick chain, so the countdown stops while the
        // fragment is paused.
        mHandler.removeMessages(UPDATE_TIME_MESSAGE);
        super.onPause();
    }

    @Override
    public void onResume() {
        // mOneDayCoupon is only true after a load found under a day left, so a resume before any
        // load queues no tick.
        if(mOneDayCoupon) {
            postUpdateTimeTickerText();
        }
        super.onResume();
    }

    @Override
    public Loader<Offer> onCreateLoader(int loader, Bundle args) {
        // Only loader id 21 is handled; any other id returns null.
        AsyncTaskLoader<Offer> taskLoader = null;
        switch (loader) {
            case 21: {

                final String dbId = Long.toString(mOfferId);
                taskLoader = new AsyncTaskLoader<Offer>(getActivity()) {
                    @Override
                    public Offer loadInBackground() {
                        Offer offer = null;
                        // Queries by local row id on the loader's background thread and builds the
                        // Offer from the first matching row. The cursor is closed whether or not a
                        // row matched, and the result is null when none matched.
                        ContentResolver cr = getActivity().getContentResolver();
                        Cursor cursor = ProviderHelper.getCursor(cr, ProviderContract.Offer.CONTENT_URI, null,
                                OfferTable._id + " = ?", dbId);
                        if (cursor != null && cursor.moveToFirst()) {
                            offer = new Offer(cursor);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        return offer;
                    }
                };
                break;
            }
        }
        return taskLoader;
    }

    @Override
    public void onLoadFinished(Loader<Offer> loader, Offer offer) {
        // mOffer is replaced even with null, so a later click sees the not-found state and shows a
        // generic error.
        mOffer = offer;
        switch (loader.getId()) {
            case 21: {
                if (mOffer == null) {
                    Toast.makeText(getActivity(), getString(R.string.err_general), Toast.LENGTH_SHORT).show();
                } else {
                    // A row without details is drawn now from its partial data and drawn again
                    // when the server reply restarts the loader. Once the stored copy has
                    // hasDetails true, the request is not repeated.
                    if (!mOffer.isHasDetails()) {
                        requestOfferDetailFromServer(mOffer);
                    }
                    updateViewAfterLoadData(mOffer);
                }
            }
        }
    }


    /**
     * Creates loader 21 on first use and otherwise restarts it, so the row is re-read after a
     * server update or a claim. forceLoad is needed because this AsyncTaskLoader does not override
     * onStartLoading, so initLoader alone would not run loadInBackground.
     */
    public void startLoader(final int loaderId) {
        LoaderManager lm = getLoaderManager();
        Loader<Offer> loader = lm.getLoader(loaderId);
        if (loader == null) { // NOT CREATE
            loader = lm.initLoader(loaderId, null, OfferDetailFragment.this);
            if (loader != null) {
                loader.forceLoad();
            }
            return;
        }
        loader = lm.restartLoader(loaderId, null, OfferDetailFragment.this);
        loader.forceLoad();
    }


    @Override
    public void onLoaderReset(Loader<Offer> loader) {

    }

    /**
     * Bitmap loader callbacks. They are registered on the activity's LoaderManager, not the
     * fragment's, unlike loader 21.
     */
    private class ImageLoader implements LoaderManager.LoaderCallbacks<Bitmap> {

        @Override
        public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<Bitmap>(getActivity()) {
                @Override
                public Bitmap loadInBackground() {
                    Bitmap imageBitmap = null;
                    // Takes the id from the arguments rather than mOfferId, and skips all work
                    // once the fragment is no longer attached.
                    long offerId = getArguments().getLong(EXTRA_OFFER_ID, -1);
                    if (offerId != -1 && isAttached) {
                        ContentResolver cr = getActivity().getContentResolver();
                        String imageHash = ProviderHelper.getFirst(cr, ProviderContract.Offer.CONTENT_URI,
                                OfferTable.imageHash,
                                OfferTable._id + " = ?", Long.toString(offerId));
                        // When no cached file path exists for the image hash, SyncHelper is asked
                        // to load the coupon image before createLoyaltyImage builds the bitmap
                        // from the same hash.
                        String path = ImageUtilities.getCacheImagePath(getContext(), imageHash);

                        if (path == null) {
                            SyncHelper.loadCouponImage(getContext(), imageHash);
                        }
                        imageBitmap = ImageUtilities.createLoyaltyImage(getContext(), imageHash);
                    }
                    return imageBitmap;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Bitmap> loader, Bitmap imageBitmap) {
            // A null bitmap leaves the header image unchanged. Otherwise the image fades in
            // through SimpleFadeDrawable.
            if (imageBitmap != null && mBrendImage != null) {
                SimpleFadeDrawable drawable = new SimpleFadeDrawable(getResources(), imageBitmap);
                mBrendImage.setImageDrawable(drawable);
                drawable.startFadeIn();
            }
        }

        @Override
        public void onLoaderReset(Loader<Bitmap> loader) {

        }
    }

    private void initImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader();
        }

        // Same create-or-restart pattern as startLoader, but on the activity's loader id space,
        // which is why the id is offset.
        LoaderManager lm = getActivity().getSupportLoaderManager();
        // image loader ids are offset by 22 from the offer id
        int loaderId = 22 + (int) mOfferId;
        Loader<Bitmap> loader = lm.getLoader(loaderId);
        if (loader == null) { // NOT CREATE
            loader = lm.initLoader(loaderId, null, mImageLoader);
            loader.forceLoad();
            return;
        }
        loader = lm.restartLoader(loaderId, null, mImageLoader);
        loader.forceLoad();
    }

    /**
     * Fetches full details by server id and type. On success it stores them with hasDetails set to
     * true, then reloads loader 21, which re-renders the views.
     */
    private void requestOfferDetailFromServer(final Offer offer) {
        if (offer != null) {
            GetOfferRequest getOfferRequest = new GetOfferRequest(offer.getServerId(), offer.getType(),
                    new BaseYocardRequest.RequestCallback<GetOfferRequest.GetOfferResponse>() {
                @Override
                public void onResponse(GetOfferRequest.GetOfferResponse getOfferResponse) {
                    // Replies that arrive after detach are ignored, because getActivity() would
                    // then return null.
                    if(!isAttached) {
                        return;
                    }
                        // Even if building or storing the offer throws NullPointerException, the
                        // local row is still reloaded.
                        try {
                            Offer composedOffer = getOfferResponse.getOffer();
                            if (composedOffer != null) {
                                composedOffer.setHasDetails(true);
                                OfferDbHelper.updateOffer(getActivity().getContentResolver(), composedOffer);
                                startLoader(21);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            startLoader(21);
                        }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only a non-null error shows the error view, and its retry repeats this
                    // request through onTryAgain.
                    if (error != null) {
                        mErrorType = ERROR_TYPE_GET_OFFER;
                        mErrorView.show(error.getMessage(), true);
                    }
                }
            });
            App.get().addRequest(getOfferRequest);
        }
    }

    private void updateViewAfterLoadData(Offer offer) {
        // A null name shows as empty. Otherwise the name is uppercased with the default locale.
        mNameView.setText(offer.getName() == null ? "" : offer.getName().toUpperCase());
        String description = offer.getDescription();
        // An empty description leaves whatever text the view already had.
        if (!TextUtils.isEmpty(description)) {
            mDescView.setText(description);
        }
        // Distance, button state and the button panel depend on server details, so they are
        // skipped for a partial row.
        if (offer.isHasDetails()) {
            int distance = offer.getDistance();
            if (distance > 0) {
                mDistanceView.setText(getString(R.string.yoc_distance, Integer.toString(distance)));
            }
            if (offer.isCanGet()) {
                mCanGetContainer.setVisibility(View.GONE);
                mGetButtonContainer.setVisibility(View.VISIBLE);
            } else {
                // A type 4 offer with a linked card offer relabels the button, and onClick checks
                // the same condition to route to gotToOfferCard.
                if(offer.getLoyaltyCardOfferId() > 0 && offer.getType() == 4) {
                    mGetCouponButton.setText(R.string.yoc_go_to_program);
                } else if (offer.getPrice() > offer.getAvailableBalance()) {
                    int dif = offer.getPrice() - offer.getAvailableBalance();
                    mCanGetContainer.setText(getString(R.string.unlock_coupon_format, String.valueOf(dif)));
                    mCanGetContainer.setVisibility(View.VISIBLE);
                    mGetButtonContainer.setVisibility(View.GONE);
                }
            }
            mBtnPanel.setVisibility(View.VISIBLE);
        }
        mBalanceView.setText(Integer.toString(offer.getAvailableBalance()));
        boolean isFree = false;
        // The int price is turned into a string and parsed back. A value of 0 replaces the text
        // with the free label.
        String priceStr = Integer.toString(offer.getPrice());
        try {
            Double priceVal = Double.parseDouble(priceStr);
            if (priceVal == null || priceVal == 0) {
                isFree = true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (isFree) {
            priceStr = getString(R.string.coupon_price_free);
        }
        mPriceView.setText(priceStr);
        long vs = System.currentTimeMillis();
        Date validToDate = offer.getValidToDate();
        // ve is only used when validToDate is non-null.
        long ve = validToDate == null ? Integer.MAX_VALUE : validToDate.getTime();
        if (validToDate == null) {
            mTimerView.setVisibility(View.GONE);
        } else {
            long diff = ve - vs;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(diff);
            // Long division truncates toward zero, so any remaining time under one day gives 0,
            // and so does an expiry less than a day in the past (-5 h / 1 day = 0). Only a
            // positive remainder switches to the per-second ticker instead of the date text.
            int days = (int) Math.floor(diff / DateUtils.DAY_IN_MILLIS);
            if (days == 0 && diff > 0) {
                mOneDayCoupon = true;
                postUpdateTimeTickerText();
            } else {
                // With a day or more left, or with an expiry already past, shows the static expiry
                // text built from the creation date and the validTo date.
                mTimerView.setText(DateTools.
                        simpleCouponDateExpiration(getActivity(), mOffer.getCreationDate(), validToDate));
            }
            mTimerView.setVisibility(View.VISIBLE);
        }
        // The points container is visible only for type 4 offers.
        if (offer.getType() == 4) {
            mPointsContainer.setVisibility(View.VISIBLE);
        } else {
            mPointsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Removing first keeps at most one tick pending, so repeated loads or resumes don't speed up
     * the countdown.
     */
    private void postUpdateTimeTickerText() {
        mHandler.removeMessages(UPDATE_TIME_MESSAGE);
        mHandler.sendEmptyMessageDelayed(UPDATE_TIME_MESSAGE, DELAY_MILLIS);
    }

    /**
     * Sends the claim request for the offer's server id and type. A null offer only shows a
     * generic error.
     */
    private void createCardByOffer(final Offer offer) {
        if (offer == null) {
            EmoToast.makeText(getActivity(), R.string.err_general, Toast.LENGTH_LONG).show();

        } else {
            // The progress dialog is shown only if it is not already up, so repeated taps don't
            // stack show calls. It is dismissed in onResponse and onErrorResponse.
            if(mDialog != null && !mDialog.isShowing()) {
                mDialog.show();
            }
            CreateCardByOfferRequest request = new CreateCardByOfferRequest(offer.getServerId(), offer.getType(),
                    new BaseYocardRequest.RequestCallback<CreateCardByOfferRequest.CreateCardByOfferResponse>() {
                @Override
                public void onResponse(CreateCardByOfferRequest.CreateCardByOfferResponse createCardByOfferResponse) {
                    // Replies after detach return early and leave the progress dialog as it is.
                    if (!isAttached) {
                        return;
                    }
                    if(mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    ErrorMessage errorMessage = createCardByOfferResponse.getErrorMessage();
                    // Code 0 means success: it syncs events, clears the stored detail of this
                    // offer (and, for type 1, of the offers of its loyalty program), reloads
                    // loader 21 and shows the happy toast. Note that it branches on mOffer, not on
                    // the offer parameter.
                    if(errorMessage != null && errorMessage.getCode() == 0) {
                        SyncService.syncEvents(getActivity(), false);
                        if(mOffer.getType() == 4) {
                            OfferDbHelper.clearOfferDetail(getActivity().getContentResolver(), mOfferId);
                            startLoader(21);
                        } else if(mOffer.getType() == 1){
                            ContentResolver cr = getActivity().getContentResolver();
                            OfferDbHelper.clearOfferDetail(cr, mOfferId);
                            OfferDbHelper.clearOffersDetail(cr, mOffer.getLoyaltyProgramId());
                            startLoader(21);
                        }
                        EmoToast.makeText(getActivity(), EmoToast.EMOTION_HAPPY, R.string.coupon_purchased_message, Toast.LENGTH_LONG).show();
                    } else if(errorMessage != null && errorMessage.getCode() == ServerCodes.NEED_REGISTRATION_ERROR_CODE) {
                        EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD, errorMessage.getMessage(), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                        getActivity().startActivity(intent);
                    } else if(errorMessage != null && errorMessage.getCode() == ServerCodes.NO_EMAIL_ERROR_CODE) {
                        showAddEmailDialog();
                    } else {
                        // An already-owned card still triggers an event sync before its message is
                        // shown.
                        if(errorMessage != null && errorMessage.getCode() == ServerCodes.YOU_HAVE_THIS_CARD_ERROR_CODE) {
                            SyncService.syncEvents(getActivity(), false);
                        }
                        // Shows the server's message when there is one, else the generic error;
                        // this covers a null errorMessage too.
                        if(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                            EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD, errorMessage.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            EmoToast.makeText(getActivity(), R.string.err_general, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike onResponse, there is no isAttached check here: the dialog is
                    // dismissed and the error view shown either way.
                    if(mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    if (error != null) {
                        mErrorType = ERROR_TYPE_CREATE_CARD_BY_OFFER;
                        mErrorView.show(error.getMessage(), true);
                    }
                }
            });
            App.get().addRequest(request);
        }
    }

    /**
     * Runs on every tick and shows the remaining time as hh:mm:ss, clamped at zero so an expired
     * offer shows 00:00:00 instead of negative values. Example: 3,723,000 ms is 3723 s, which
     * shows 01:02:03.
     */
    private void updateTimeTickerText() {
        Date date = mOffer.getValidToDate();
        if(date != null) {
            long diff = Math.max(0, date.getTime() - System.currentTimeMillis());
            long seconds = diff / DateUtils.SECOND_IN_MILLIS;
            mTimerView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    seconds / 3600, (seconds / 60) % 60, seconds % 60));
            if (mTimerView.getVisibility() != View.VISIBLE) {
                mTimerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the get-coupon button is handled.
        switch (v.getId()) {
            case R.id.get_coupon_button:
                // Same condition that relabeled the button in updateViewAfterLoadData.
                if(mOffer != null && mOffer.getLoyaltyCardOfferId() > 0 && mOffer.getType() == 4) {
                    gotToOfferCard();
                } else {
                    createCardByOffer(mOffer);
                }
                break;
        }
    }

    /**
     * Looks up the local row whose server id equals the linked card offer id and whose type is 1,
     * then asks OfferDetailActivity to show that row. A missing row or a different host activity
     * shows a generic error.
     */
    private void gotToOfferCard() {
        if(mOffer == null) {
            EmoToast.makeText(getActivity(), R.string.err_general, Toast.LENGTH_LONG).show();
        } else {
            String loyaltyCardOfferId = Integer.toString(mOffer.getLoyaltyCardOfferId());
            String type = Integer.toString(1);
            ContentResolver cr = getActivity().getContentResolver();
            final Cursor cur = cr.query(
                    ProviderContract.Offer.CONTENT_URI,
                    new String[]{OfferTable._id.name()},
                    OfferTable.serverId + "=? AND " + OfferTable.type + "=?",
                    new String[]{loyaltyCardOfferId, type},
                    null);
            if(cur != null && cur.moveToFirst()) {
                if(getActivity() instanceof OfferDetailActivity) {
                    int cardOfferId = cur.getInt(cur.getColumnIndexOrThrow(OfferTable._id.name()));
                    ((OfferDetailActivity)getActivity()).setCurrentItem(cardOfferId);
                } else {
                    EmoToast.makeText(getActivity(), R.string.err_general, Toast.LENGTH_LONG).show();
                }
                cur.close();
            } else {
                if (cur != null) {
                    cur.close();
                }
                EmoToast.makeText(getActivity(), R.string.err_general, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Passes the id as the last path segment of the intent's data URI, not as an extra.
     */
    public static void show(final Activity activity, long id) {
        Intent intent = new Intent(activity, OfferDetailActivity.class);
        intent.setData(ContentUris.withAppendedId(ProviderContract.LoyaltyCoupons.CONTENT_URI, id));
        activity.startActivity(intent);
    }

    @Override
    public void onTryAgain() {
        // Repeats whichever request failed last, using the current mOffer.
        if(mErrorType == ERROR_TYPE_GET_OFFER) {
            requestOfferDetailFromServer(mOffer);
        } else if(mErrorType == ERROR_TYPE_CREATE_CARD_BY_OFFER) {
            createCardByOffer(mOffer);
        }
    }

    @Override
    public void onGoToSetting() {
        // Falls back to the general settings screen when no activity handles the wireless settings
        // action.
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Builds the dialog once and reuses it. It is shown only when the host is a
     * BaseFragmentActivity, whose saved-state flag is passed to FragmentLauncher.
     */
    public void showAddEmailDialog() {
        if (mAddEmailDialog == null) {
            mAddEmailDialog = new AddEmailDialog();
            mAddEmailDialog.setEmailAddedListener(this);
        }
        if (getActivity() instanceof BaseFragmentActivity) {
            String tag = AddEmailDialog.class.getSimpleName();
            FragmentLauncher.showDialogFragment(getActivity(), mAddEmailDialog, tag, ((BaseFragmentActivity)getActivity()).isSaveInstanceState());
        }
    }

    public void showConfirmEmailDialog(String identifier) {
        if (mConfirmEmailDialog == null) {
            mConfirmEmailDialog = new ConfirmEmailDialog();
            mConfirmEmailDialog.setInputConfirmCodeListener(this);
        }
        if (getActivity() instanceof BaseFragmentActivity) {
            // The identifier is set on every call, so the reused dialog refers to the latest
            // email.
            mConfirmEmailDialog.setIdentifier(identifier);
            String tag = ConfirmEmailDialog.class.getSimpleName();
            FragmentLauncher.showDialogFragment(getActivity(), mConfirmEmailDialog, tag, ((BaseFragmentActivity)getActivity()).isSaveInstanceState());
        }
    }

    @Override
    public void onEmailAdded(final String email) {
        // Registers the email as an identifier. On success it syncs identifiers and opens the
        // confirm dialog; a failure with a message reopens the add dialog, and a failure without
        // one does nothing further.
        if(mDialog != null) {
            mDialog.show();
        }
        Identifier identifier = new Identifier(email, Identifier.Type.Email.code());
        identifier.setConfirmationType(2);
        RestApi.init().updateIdentifier(identifier, new RequestCallBack<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                if(!isAttached) {
                    return;
                }
                if(mDialog != null) {
                    mDialog.dismiss();
                }
                if(response.isOk() && response.getCode() == 0) {
                    SyncService.syncActions(getActivity(), false, SyncEvent.Action.GET_USER_IDENTIFIERS);
                    showConfirmEmailDialog(email);
                } else {
                    String errorMessage = response.getErrorMessage();
                    if(!TextUtils.isEmpty(errorMessage)) {
                        FileLog.appendLog("updateIdentifier error: " + errorMessage);
                        EmoToast.makeText(getActivity(), 0, errorMessage, Toast.LENGTH_SHORT).show();
                        showAddEmailDialog();
                    }
                }
            }
        });
    }

    @Override
    public void onInputConfirmCode(final String identifier, String confirmCode) {
        // A confirmed code syncs identifiers and retries the claim with mOffer. A failure with a
        // message reopens the confirm dialog for the same identifier.
        RestApi.init().confirmIdentifier(identifier, confirmCode, new RequestCallBack<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                if(!isAttached) {
                    return;
                }
                if(response.isOk() && response.getCode() == 0) {
                    SyncService.syncActions(getActivity(), false, SyncEvent.Action.GET_USER_IDENTIFIERS);
                    createCardByOffer(mOffer);
                } else {
                    String errorMessage = response.getErrorMessage();
                    if(!TextUtils.isEmpty(errorMessage)) {
                        FileLog.appendLog("confirmIdentifier error: " + errorMessage);
                        EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD, errorMessage, Toast.LENGTH_SHORT).show();
                        showConfirmEmailDialog(identifier);
                    }
                }
            }
        });
    }

}
