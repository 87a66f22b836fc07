/*
 * Shows the detail screen for one stored card or coupon. onAttach reads the card row synchronously
 * into mCardValues, so onCreateView and onViewCreated can choose which buttons and panels exist
 * before any loader runs. A cursor loader then keeps mCardValues current and calls
 * updateFromValues on each delivery, while separate loaders fetch the header bitmap, whether the
 * merchant has branches, and the loyalty coupon categories. The entry animation grows the header
 * image out of the tapped view's rect, and its end listener fades in the panels. Clicks,
 * options-menu items and popup items all go through onOperation, keyed by view or item id.
 */
package com.talnevex.yocard.ui.activity.card;

import static android.provider.BaseColumns._ID;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.App;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.FeedBackTable;
import com.talnevex.yocard.data.table.LoyaltyCouponCategoryTable;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.data.table.RedeemCodeTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.CouponCard;
import com.talnevex.yocard.entries.FeedBack;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.pref.PreferencesProvider;
import com.talnevex.yocard.ui.activity.addcard.EditCardActivity;
import com.talnevex.yocard.ui.activity.coupon.UseCouponFragmentActivity;
import com.talnevex.yocard.ui.activity.loyalty.LoyaltyCouponFragmentActivity;
import com.talnevex.yocard.ui.activity.loyalty.LoyaltyCouponsGroupView;
import com.talnevex.yocard.ui.activity.loyalty.LoyaltyCouponsListActivity;
import com.talnevex.yocard.ui.activity.loyalty.LoyaltyInfoFragmentDialog;
import com.talnevex.yocard.ui.activity.loyalty.OnCouponListener;
import com.talnevex.yocard.ui.activity.map.indoor.IndoorMapActivity;
import com.talnevex.yocard.ui.activity.share.ShareActivity;
import com.talnevex.yocard.ui.dialog.BleDialog;
import com.talnevex.yocard.ui.dialog.CheckUploadedSuccessfullyDialog;
import com.talnevex.yocard.ui.dialog.ConfirmFragmentDialog;
import com.talnevex.yocard.ui.dialog.ExpireCouponFragmentDialog;
import com.talnevex.yocard.ui.dialog.TermsOfUseFragmentDialog;
import com.talnevex.yocard.ui.drawable.SimpleFadeDrawable;
import com.talnevex.yocard.ui.interf.OnInfoRowActionListener;
import com.talnevex.yocard.ui.loading.RemoteTaskListener;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.CardApproveItemView;
import com.talnevex.yocard.ui.view.CardDetailScrollView;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.ui.view.ScrollPager;
import com.talnevex.yocard.ui.view.ScrollViewListener;
import com.talnevex.yocard.util.DeviceHelper;
import com.talnevex.yocard.util.Preferences;
import com.talnevex.yocard.util.TakePictureHelper;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the loader callback for the card row, the click listener for every button, the
 * info-row and coupon-group listener, and the receiver of check-photo upload results.
 */
public class CardDetailsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                     View.OnClickListener, OnInfoRowActionListener,
                                                                     OnCouponListener,
                                                                     UploadCheckAsyncTask.OnUploadCheckListener {

  /**
   * Argument key for the card row _id; onAttach treats a missing value (-1) or 0 as no card and
   * finishes the host activity.
   */
  public static final String EXTRA_CARD_ID = "extra_card_id";
  /**
   * Argument flag that allows the entry animation; it defaults to true and is cleared after the
   * first fade-in has played.
   */
  public static final String EXTRA_PLAY_ANIMATION = "extra_play_animation";
  /**
   * Extra read from the host activity's intent, not from the fragment arguments: the screen rect
   * of the tapped view, used as the start of the open animation and the target of closeAnimation.
   */
  public static final String EXTRA_VIEW_RECT = "extra_rect";
  private static final String TAG = "CardDetailsFragment";
  private static final int CARD_FRONT_IMAGE_LOADER = 102;
  protected static final int CARD_BACK_IMAGE_LOADER = 103;
  private static final int CARD_INFO_LOADER = 1000;
  /**
   * Base added to the card _id to form the image loader id, so each card gets its own id; for
   * example _id 7 gives 1507.
   */
  private static final int IMAGE_LOADER = 1500;
  private static final int SHOW_ON_MAP_LOADER = 105;
  private static final int POINT_BALANCE_LOADER = 106;
  private static final int GROUPS_LOADER = 107;
  /**
   * The redeem button is enabled only when the typed code has exactly this many characters, so
   * this must match the literal 4 given to the field's LengthFilter in onCreateView.
   */
  private static final int COUPON_REDEMPTION_CODE_LENGHT = 4;
  /**
   * Request code for EditCardActivity; a RESULT_OK reply reloads the card and its image and
   * notifies mUserCardChangeListener.
   */
  private static final int EDIT_REQUEST_CODE = 10;
  private static final String CARD_URI_KEY = "card_uri_key";
  /**
   * Request code for UseCouponFragmentActivity; a RESULT_OK reply closes this screen.
   */
  private static final int USE_COUPON_REQUEST_CODE = 1;
  private static final int MAX_COUPON_COUNT_IN_LIST = 3;
  // width / height ratio of the header card image
  private static final double VAL_PHOTO_RATIO = 1.585772508336421;
  Handler mHandler = new Handler();
  /**
   * Runs as the end listener of the entry animation, or directly with a null argument when there
   * is no animation, so the panels appear in both cases; the argument is never read.
   */
  Animator.AnimatorListener mCardShownListener = new AnimatorListenerAdapter() {

    @Override
    public void onAnimationEnd(Animator animation) {

      FragmentActivity activity = getActivity();

      if (activity != null) {

        // The dimmed backdrop behind the card is applied only once the header has reached its
        // place, so the opening image moves over the previous screen.
        activity.findViewById(R.id.container).setBackgroundColor(Color.parseColor("#96000000"));
        // The content background is set before it is read on the next line, so the alpha animator
        // below fades in this color drawable from 0 to 255.
        mContentContainer.setBackgroundColor(getResources().getColor(R.color.bg_color));
        Drawable background = mContentContainer.getBackground();

        // Both panels were INVISIBLE since onCreateView; they become visible here, and the alpha
        // animators start them at 0.
        mButonsPanewWithPointsContainer.setVisibility(View.VISIBLE);
        mDescriptionContainer.setVisibility(View.VISIBLE);

        AnimatorSet set = new AnimatorSet();

        AnimatorSet.Builder play =
            set.play(ObjectAnimator.ofFloat(mButonsPanewWithPointsContainer, "alpha", 0.f, 1.f));
        play.with(ObjectAnimator.ofFloat(mDescriptionContainer, "alpha", 0.f, 1.f));
        play.with(ObjectAnimator.ofInt(background, "alpha", 0, 255));

        // For code-redeemed coupons, the code field is shown and the redeem button stays disabled
        // until the text watcher sees a full-length code.
        if (isCardCoupon()) {
          CouponCard.RedemptionType redemptionType = CouponCard.RedemptionType
              .byCode(mCardValues.getAsInteger(CardsTable.redemption_type.name()));
          if (redemptionType == CouponCard.RedemptionType.Code) {
            mRedeemByCodeContainer.setVisibility(View.VISIBLE);
            mRedeemCouponButton.setEnabled(false);
          }
          mRedeemPanel.setVisibility(View.VISIBLE);
          // the measured panel height is the start offset of the slide-in animation
          mRedeemPanel.measure(View.MeasureSpec.AT_MOST, 0);
          final int panelHeight = mRedeemPanel.getMeasuredHeight();
          play.with(ObjectAnimator.ofFloat(mRedeemPanel, "translationY", panelHeight, 0));
        }
        // Fade and slide take 200 ms together.
        set.setDuration(200);
        set.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            mScroller.startScroll(1000);
          }
        });

        // The fade plays only while mPlayStartAnimation is set and is then cleared; when it is
        // skipped, the panels simply stay visible and the scroller is moved to its initial
        // position instead.
        if (mPlayStartAnimation) {
          set.start();
          mPlayStartAnimation = false;
        } else {
          mScroller.scrollToInit();
        }
      }
    }
  };
  private View mRedeemByCodeContainer;
  private View mRedeemCouponButton;
  private EditText mRedeemCouponCodeView;
  /**
   * Re-evaluates the redeem button on each edit, reading the redemption type from mCardValues
   * every time so that a loader refresh of the row is taken into account.
   */
  TextWatcher mCouponCodeTextChangeListener = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      CouponCard.RedemptionType redemptionType = CouponCard.RedemptionType
          .byCode(mCardValues.getAsInteger(CardsTable.redemption_type.name()));
      if (redemptionType == CouponCard.RedemptionType.Code) {
        // Example: with a Code coupon, typing "12" keeps the button disabled, and "1234" enables
        // it.
        mRedeemCouponButton.setEnabled(s.length() == COUPON_REDEMPTION_CODE_LENGHT);
      }
    }
  };
  /**
   * Loads the header bitmap for the current card _id; each delivered bitmap is shown through a
   * SimpleFadeDrawable, which fades in over the placeholder.
   */
  LoaderManager.LoaderCallbacks<Bitmap> mImageLoaderCallbacks = new LoaderManager.LoaderCallbacks<Bitmap>() {
    @Override
    public Loader<Bitmap> onCreateLoader(int i, Bundle bundle) {
      return new CardImageLoader(getActivity(), ContentUris.withAppendedId(ProviderContract.Cards.CONTENT_URI, mCardValues.getAsLong(_ID)), true);
    }

    @Override
    public void onLoadFinished(final Loader<Bitmap> bitmapLoader, final Bitmap bitmap) {
      SimpleFadeDrawable drawable = new SimpleFadeDrawable(getResources(), bitmap);
      mBrendImage.setImageDrawable(drawable);
      drawable.startFadeIn();
    }

    @Override
    public void onLoaderReset(final Loader<Bitmap> bitmapLoader) {
    }
  };
  private View mRoot;
  private ImageView mBrendImage;
  private View mContentContainer;
  private TextView mPointsView;
  private View mPointsContainer;
  private TextView mCardNameView;
  private TextView mCardDescView;
  /**
   * Holds every column of the card row. It is filled in onAttach and replaced wholesale in
   * onLoadFinished, and nearly every method reads its state from here instead of from the views.
   */
  private ContentValues mCardValues = new ContentValues();
  private ContentResolver mResolver;
  private ImageButton mShowOnMapBttn;
  private ImageButton mAddToFavOrCheckBtn;
  private ImageButton mShareCardBttn;
  private ImageButton mCallToClientOrMapBtn;
  private ImageButton mShowCardInfoBttn;
  private View mShowMoreOptionsBttn;
  private MenuPopupHelper mMoreOptionsMenu;
  /**
   * Local favorite state: onOperation flips it on a plain favorite tap before onAddToFavorites
   * writes it, and updateFromValues resets it from the isFavorite column.
   */
  private boolean mIsFavorite;
  private boolean mPlayStartAnimation = true;
  private View mDescriptionContainer;
  private View mButonsPanewWithPointsContainer;
  private View mCouponsContainer;
  private UserCardChangeListener mUserCardChangeListener;
  private View mRedeemPanel;
  /**
   * Screen width in pixels, with mImageHeight derived from it in onViewCreated; they fix the
   * header size, the parallax range and the scroll stop.
   */
  private int mImageWidth;
  private int mImageHeight;
  /**
   * Help toasts queued while the camera is opened for a check photo; onResume cancels the ones
   * still pending once the user returns.
   */
  private List<Toast> toasts = new ArrayList<Toast>();
  private ScrollPager mScroller;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Runs before any view is created, so the synchronous read below must complete here for
    // onCreateView to know whether the card is a coupon or has loyalty data.
    long cardId = getArguments().getLong(EXTRA_CARD_ID, -1);
    // For an invalid id the host activity is finished and mCardValues stays empty, which makes
    // updateFromValues return without touching the views.
    if (cardId == 0 || cardId == -1) {
      close();
    } else {
      mPlayStartAnimation = getArguments().getBoolean(EXTRA_PLAY_ANIMATION, true);
      mResolver = activity.getContentResolver();

      // Blocking provider query on the calling thread that copies the card row into mCardValues.
      ProviderHelper.fillRow(mCardValues, mResolver, ContentUris.withAppendedId(ProviderContract.Cards.CONTENT_URI, cardId), null, null);

      EasyTracker.getTracker()
          .trackEvent("Card", "OpenDetailInfo", mCardValues.getAsString(CardsTable.name.name()), mCardValues.getAsInteger(_ID));
      // The host activity is an optional listener; without it, edits are not reported outward.
      if (activity instanceof UserCardChangeListener) {
        mUserCardChangeListener = (UserCardChangeListener) activity;
      }
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    boolean isCoupon = isCardCoupon();

    // Keeps the root view because updateFromValues later looks up the approval view through it.
    mRoot = inflater.inflate(R.layout.fragment_card_detail, null);

    mContentContainer = mRoot.findViewById(R.id.content);
    mBrendImage = (ImageView) mRoot.findViewById(R.id.header_card_image);
    mBrendImage.setOnClickListener(this);

    mButonsPanewWithPointsContainer = mRoot.findViewById(R.id.buttons_with_points_container);
    // INVISIBLE rather than GONE keeps the panel's layout space, so nothing shifts when the
    // shown-listener fades it in.
    mButonsPanewWithPointsContainer.setVisibility(View.INVISIBLE);

    mDescriptionContainer = mRoot.findViewById(R.id.description_container);
    mDescriptionContainer.setVisibility(View.INVISIBLE);

    mCouponsContainer = mRoot.findViewById(R.id.coupons_layout);

    mRedeemByCodeContainer = mRoot.findViewById(R.id.redeem_by_code_container);
    mRedeemByCodeContainer.setVisibility(View.GONE);
    mRedeemCouponButton = mRoot.findViewById(R.id.redeem_coupon_button);
    mRedeemCouponButton.setOnClickListener(this);
    ImageButton showBarcodeBttn = (ImageButton) mRoot.findViewById(R.id.show_barcode);
    showBarcodeBttn.setOnClickListener(this);

    // The barcode text falls back to full_number when number is empty; the barcode button stays
    // only for non-coupon cards that have either value. Example: number "" and full_number "123"
    // keeps the button.
    String barcode = mCardValues.getAsString(CardsTable.number.name());
    if (TextUtils.isEmpty(barcode)) {
      barcode = mCardValues.getAsString(CardsTable.full_number.name());
    }

    if (isCoupon || TextUtils.isEmpty(barcode)) {
      showBarcodeBttn.setVisibility(View.GONE);
      mRoot.findViewById(R.id.barcode_divider).setVisibility(View.GONE);
    } else {
      BaseCard.CodeType codeType = BaseCard.CodeType.byCode(mCardValues.getAsInteger(CardsTable.code_type.name()));
      // Only QR_CODE gets its own icon; any other code type keeps the icon given by the layout.
      switch (codeType) {
        case QR_CODE:
          showBarcodeBttn.setImageResource(R.drawable.ic_qrcode_option_normal);
          break;
      }
    }

    mRedeemCouponCodeView = (EditText) mRoot.findViewById(R.id.redeem_code_field);
    mRedeemCouponCodeView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    mRedeemCouponCodeView.addTextChangedListener(mCouponCodeTextChangeListener);
    // Clearing focus here avoids opening the keyboard on the code field when the screen appears.
    mRedeemCouponCodeView.clearFocus();
    mPointsContainer = mRoot.findViewById(R.id.card_points_box);

    mRedeemPanel = mRoot.findViewById(R.id.redeem_panel);
    // Coupons use INVISIBLE so that the shown-listener can measure the panel and slide it in; for
    // other cards the panel takes no space at all.
    mRedeemPanel.setVisibility(isCoupon ? View.INVISIBLE : View.GONE);

    String loyaltyProgramId = mCardValues.getAsString(CardsTable.loyalty_program_id.name());
    // The coupon section stays only for non-coupon cards that have a loyalty program id and at
    // least one coupon row for that program, counted synchronously here.
    if (isCoupon || TextUtils.isEmpty(loyaltyProgramId)) {
      mCouponsContainer.setVisibility(View.GONE);
    } else {
      final int couponsCount = ProviderHelper
          .getCount(getActivity().getContentResolver(), ProviderContract.LoyaltyCoupons.CONTENT_URI,
              LoyaltyProgramCouponsTable.loyalty_server_id + "=?", loyaltyProgramId);
      if (couponsCount == 0) {
        mCouponsContainer.setVisibility(View.GONE);
      }
    }
    return mRoot;
  }

  /**
   * Returns true only when check_photo_enabled equals 1. A missing column makes getAsInteger
   * return null, and unboxing it throws NullPointerException, which is caught and treated as
   * disabled, so the initial true is never returned.
   */
  private boolean isCheckPhotoEnabled() {
    boolean isEnabled = true;
    try {
      isEnabled = mCardValues.getAsInteger(CardsTable.check_photo_enabled.name()) == 1;
    } catch (NullPointerException e) {
      e.printStackTrace();
      isEnabled = false;
    }
    return isEnabled;
  }

  /**
   * Shows the BLE "how it works" dialog at most once per stored flag, and only for cards with an
   * indoor map (id other than 0 or -1); onDeleteCard clears the flag again.
   */
  public void checkBleDialog() {
    int serverIndoorMapId = getServerIndoorMapId();
    if (serverIndoorMapId != 0 && serverIndoorMapId != -1) {
      SharedPreferences pref = Preferences.from(getActivity());
      if (!pref.getBoolean("IS_BLE_DIALOG_SHOWED", false)) {
        Preferences.set(pref, "IS_BLE_DIALOG_SHOWED", true);
        new BleDialog(getActivity(), BleDialog.BleDialogType.HOW_IT_WORKS).show();
      }
    }
  }

  /**
   * Returns 0 when the column is missing, through the same caught unboxing failure; callers treat
   * both 0 and -1 as meaning the card has no indoor map.
   */
  private int getServerIndoorMapId() {
    int serverId = 0;
    try {
      serverId = mCardValues.getAsInteger(CardsTable.server_indoor_map_id.name());
    } catch (NullPointerException e) {
      e.printStackTrace();
      serverId = 0;
    }
    return serverId;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final CardDetailScrollView scrollView = (CardDetailScrollView) view.findViewById(R.id.scrollView);

    final View content = view.findViewById(R.id.content);

    // The header takes the full screen width, with its height set by the card ratio; for example
    // 1080 px wide gives 1080 / 1.5858 ≈ 681 px.
    mImageWidth = getResources().getDisplayMetrics().widthPixels;
    mImageHeight = (int) (mImageWidth / VAL_PHOTO_RATIO);

    // The scroll stop sits two thirds down the header (≈454 px in the example). Content gets at
    // least screen height plus that amount, so even a short card can scroll far enough to reach
    // it.
    final int topScrollPosition = mImageHeight * 2 / 3;
    content.setMinimumHeight(getResources().getDisplayMetrics().heightPixels + topScrollPosition);

    mBrendImage.getLayoutParams().height = mImageHeight;

    mScroller = new ScrollPager(scrollView, topScrollPosition);
    scrollView.setOnTouchListener(mScroller);
    scrollView.setScrollViewListener(new ScrollViewListener() {
      // parallax factor of the header image relative to the scrolled amount
      private static final float IMAGE_SCROLL_SPEED = 0.6f;

      @Override
      public void onScrollChanged(final ScrollView scrollView, final int x, final int y, final int oldx, final int oldy) {
        // Parallax: while the scroll is within the header height, the image moves by 0.6 of the
        // scroll in the opposite direction, so y = 100 gives scrollTo(0, -60). Past that range,
        // the image keeps its last offset.
        if (y <= mImageHeight) {
          mBrendImage.scrollTo(0, (int) (y * -IMAGE_SCROLL_SPEED));
        }
      }
    });

    boolean isCoupon = isCardCoupon();
    boolean hasLoyalty = hasLoyalty();

    mShowOnMapBttn = (ImageButton) view.findViewById(R.id.show_on_map);
    mShowOnMapBttn.setOnClickListener(this);
    // Starts disabled; the show-on-map loader enables it once it knows the merchant has branches.
    mShowOnMapBttn.setEnabled(false);

    mAddToFavOrCheckBtn = (ImageButton) view.findViewById(R.id.add_to_fav);
    mAddToFavOrCheckBtn.setOnClickListener(this);
    mAddToFavOrCheckBtn.setSelected(false);
    // Hidden for coupons. When check photo is enabled, the same button becomes a camera button,
    // and onOperation then takes the photo branch instead of toggling the favorite.
    mAddToFavOrCheckBtn.setVisibility(isCoupon ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.add_to_fav_divider).setVisibility(isCoupon ? View.GONE : View.VISIBLE);
    if (isCheckPhotoEnabled()) {
      mAddToFavOrCheckBtn.setImageResource(R.drawable.icon_photo_chek);
    }

    mShareCardBttn = (ImageButton) view.findViewById(R.id.share_card);
    mShareCardBttn.setOnClickListener(this);
    // Share and call start disabled; updateFromValues enables them from the user state, the phone
    // feedback rows and the indoor map id.
    mShareCardBttn.setEnabled(false);

    mCallToClientOrMapBtn = (ImageButton) view.findViewById(R.id.call_to_client);
    mCallToClientOrMapBtn.setOnClickListener(this);
    mCallToClientOrMapBtn.setEnabled(false);

    int serverIndoorMapId = getServerIndoorMapId();
    // A card with an indoor map turns the call button into an indoor-map button, and the
    // R.id.call_to_client branch of onOperation follows the same test.
    if (serverIndoorMapId != 0 && serverIndoorMapId != -1) {
      mCallToClientOrMapBtn.setImageResource(R.drawable.icon_indoor_map);
    }

    view.findViewById(R.id.more_divider).setVisibility(isCoupon ? View.GONE : View.VISIBLE);
    mShowMoreOptionsBttn = view.findViewById(R.id.show_more_options);
    mShowMoreOptionsBttn.setVisibility(isCoupon ? View.GONE : View.VISIBLE);
    mShowMoreOptionsBttn.setOnClickListener(this);

    // The info button opens coupon terms for coupons or program terms for loyalty cards, so it is
    // hidden for cards that are neither.
    boolean hasShowInfoButton = isCoupon || hasLoyalty;
    mShowCardInfoBttn = (ImageButton) view.findViewById(R.id.show_card_info);
    mShowCardInfoBttn.setOnClickListener(this);
    mShowCardInfoBttn.setVisibility(hasShowInfoButton ? View.VISIBLE : View.GONE);
    view.findViewById(R.id.card_info_divider).setVisibility(hasShowInfoButton ? View.VISIBLE : View.GONE);

    mCardNameView = (TextView) view.findViewById(R.id.card_name);
    mCardNameView.setText("");

    mCardDescView = (TextView) view.findViewById(R.id.info_text);
    mCardDescView.setText("");

    mPointsView = (TextView) view.findViewById(R.id.card_points_balance);

    view.findViewById(R.id.coupons_search_view).setOnClickListener(this);

    Rect rect = getActivity().getIntent().getParcelableExtra(EXTRA_VIEW_RECT);
    // Animates only when a source rect exists, the flag allows it and DeviceHelper.isNewApi()
    // holds. The header starts at the rect's top-left, less the action bar height, at quarter
    // scale with a top-left pivot, and grows to full size in 600 ms. Example: rect.top 400 with a
    // 56 px bar starts at y = 344.
    if (rect != null && mPlayStartAnimation && DeviceHelper.isNewApi()) {
      int space = getResources().getDimensionPixelSize(R.dimen.abs__action_bar_default_height);
      float scale = 0.25f;
      float left = rect.left;
      float top = rect.top - space;
      final AnimatorProxy proxyWrap = AnimatorProxy.wrap(mBrendImage);
      proxyWrap.setPivotX(0f);
      proxyWrap.setPivotY(0f);
      AnimatorSet set = new AnimatorSet();
      set.playTogether(ObjectAnimator.ofFloat(proxyWrap, "translationX", left, 0),
                       ObjectAnimator.ofFloat(proxyWrap, "translationY", top, 0),
                       ObjectAnimator.ofFloat(proxyWrap, "scaleX", scale, 1),
                       ObjectAnimator.ofFloat(proxyWrap, "scaleY", scale, 1));
      set.setInterpolator(new DecelerateInterpolator());
      set.addListener(mCardShownListener);
      set.setDuration(600).start();
    } else {
      // Without an animation, the shown-listener is called directly so that the panels, backdrop
      // and scroller are still set up.
      mCardShownListener.onAnimationEnd(null);
    }

    // Fills the views from the row read in onAttach, before the card loader delivers its first
    // cursor.
    updateFromValues(mCardValues);
    fillCoupons();
  }

  /**
   * For non-coupon cards with loyalty, loads the program's coupon categories sorted by name and
   * adds one LoyaltyCouponsGroupView per category to the container.
   */
  private void fillCoupons() {
    final LinearLayout container = (LinearLayout) getView().findViewById(R.id.coupons_list_container);
    if (isCardCoupon()) {
      return;
    }
    if (hasLoyalty()) {
      final long loyaltyServerId = mCardValues.getAsLong(CardsTable.loyalty_program_id.name());
      getLoaderManager().initLoader(GROUPS_LOADER, null, new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
          return new CursorLoader(getActivity(), ProviderContract.LoyaltyCouponCategories.CONTENT_URI, null,
                                  LoyaltyCouponCategoryTable.server_loyalty_id + "=?", new String[]{String.valueOf(loyaltyServerId)},
                                  LoyaltyCouponCategoryTable.name + " ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
          // Clears the old groups first, because the loader delivers again whenever the categories
          // change, and appending would duplicate them.
          container.removeAllViews();
          // With no categories, a single group is still shown, reloaded with category -1 and a
          // null third argument, for the whole program.
          if (cursor == null || cursor.getCount() == 0) {
            LoyaltyCouponsGroupView coupon = new LoyaltyCouponsGroupView(getActivity());
            coupon.setListener(CardDetailsFragment.this);
            container.addView(coupon);
            coupon.reloadGroup(-1, String.valueOf(loyaltyServerId), null, getLoaderManager());
            return;
          }

          // Rewinds the cursor, since the loader can deliver the same cursor again after it has
          // already been iterated.
          cursor.moveToPosition(-1);
          while ((cursor.moveToNext())) {
            LoyaltyCouponsGroupView coupon = new LoyaltyCouponsGroupView(getActivity());
            coupon.setListener(CardDetailsFragment.this);
            container.addView(coupon);
            coupon.reloadGroup(cursor, getLoaderManager());
          }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
      });
    }
  }

  /**
   * True only for a positive integer program id. A missing or non-numeric value gives null from
   * getAsInteger, and 0 counts as no loyalty.
   */
  private boolean hasLoyalty() {
    Integer loyaltyId = mCardValues.getAsInteger(CardsTable.loyalty_program_id.name());
    return loyaltyId != null && loyaltyId > 0;
  }

  /**
   * Only the RegularCoupon template counts as a coupon; any other or missing template is treated
   * as a regular card.
   */
  private boolean isCardCoupon() {
    Integer cardTemplateCode = mCardValues.getAsInteger(CardsTable.card_template_type.name());
    return cardTemplateCode != null
           && cardTemplateCode == BaseCard.CardTemplateType.RegularCoupon.code();
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setHasOptionsMenu(true);

    // The card and image loaders are registered on the activity's loader manager, while the branch
    // and category loaders use the fragment's own.
    LoaderManager loaderManager = getActivity().getSupportLoaderManager();
    initCardLoader(loaderManager);
    initImageLoader(loaderManager);
    initShowOnMapLoader();
  }

  /**
   * Counts branch rows whose client_id equals the card's merchant_id on a background thread and
   * enables the map button when there is at least one; an empty merchant id yields false.
   * forceLoad is needed because an AsyncTaskLoader does not start loading by itself.
   */
  private void initShowOnMapLoader() {
    getLoaderManager().initLoader(SHOW_ON_MAP_LOADER, null, new LoaderManager.LoaderCallbacks<Boolean>() {
      @Override
      public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        final String clientId = mCardValues.getAsString(CardsTable.merchant_id.name());
        final Loader<Boolean> loader = new AsyncTaskLoader<Boolean>(getActivity()) {
          @Override
          public Boolean loadInBackground() {
            Boolean haveAnyBranches = false;
            if (!TextUtils.isEmpty(clientId)) {
              int count = ProviderHelper
                  .getCount(getContext().getContentResolver(), ProviderContract.Shops.CONTENT_URI, BranchesTable.client_id + "=?", clientId);
              haveAnyBranches = (count > 0);
            }
            return haveAnyBranches;
          }
        };
        return loader;
      }

      @Override
      public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
        mShowOnMapBttn.setEnabled(result);
      }

      @Override
      public void onLoaderReset(Loader<Boolean> loader) {
      }
    }).forceLoad();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  private void initImageLoader(LoaderManager manager) {
    // Restarting an existing loader reloads the bitmap, which matters after an edit has changed
    // the card's image; forceLoad is required in both cases for the same reason as above.
    final int IMAGE_LOADER_ID = mCardValues.getAsInteger(_ID) + IMAGE_LOADER;
    if (manager.getLoader(IMAGE_LOADER_ID) == null) {
      manager.initLoader(IMAGE_LOADER_ID, null, mImageLoaderCallbacks).forceLoad();
    } else {
      manager.restartLoader(IMAGE_LOADER_ID, null, mImageLoaderCallbacks).forceLoad();
    }
  }

  @Override
  public void onPause() {
    Utils.logError(getTag(), "onPause");
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    Utils.logError(getTag(), "onResume");

    if (!isCardCoupon() && hasLoyalty()) {
    }
    // Returning from the camera cancels the help toasts that are still queued, so they stop
    // appearing over the details screen.
    if (toasts != null && !toasts.isEmpty()) {
      for (Toast toast : toasts) {
        if (toast != null) {
          toast.cancel();
        }
      }
      toasts.clear();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK replies are handled; cancelled edits, photos or redemptions leave the screen
    // as it was.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case USE_COUPON_REQUEST_CODE:
          close();
          break;
        case EDIT_REQUEST_CODE:
          LoaderManager loaderManager = getLoaderManager();
          // Re-queries the card row and image; the new values reach mCardValues only when the card
          // loader delivers, through onLoadFinished.
          initCardLoader(loaderManager);
          initImageLoader(loaderManager);
          ActionBar actionBar = getSherlockActivity().getSupportActionBar();
          if (actionBar != null) {
            actionBar.setTitle(mCardValues.getAsString(CardsTable.name.name()));
          }
          if (mUserCardChangeListener != null) {
            mUserCardChangeListener.onUserCardChanged(mCardValues.getAsLong(_ID));
          }
          break;
        // Check photo reply: the same "check_image.jpg" file that was passed to the camera in
        // onOperation is uploaded for the card's merchant id, and the result comes back through
        // onUploadCheckSuccess or onUploadCheckError.
        case 2:
          // result of the check photo request
          File selectedImageUri = TakePictureHelper.getSelectedImageUri(getActivity(), "check_image.jpg");
          String cardServerId = mCardValues.getAsString(CardsTable.merchant_id.name());
          new UploadCheckAsyncTask(getActivity(), cardServerId, selectedImageUri, this).execute();
          break;
      }
    }
  }

  private void initCardLoader(final LoaderManager loaderManager) {
    int loaderId = getLoaderId();
    // Restarting an existing loader forces a fresh query after an edit, while initLoader would
    // reuse the cached cursor.
    if (loaderManager.getLoader(loaderId) != null) {
      loaderManager.restartLoader(loaderId, null, CardDetailsFragment.this);
    } else {
      loaderManager.initLoader(loaderId, null, CardDetailsFragment.this);
    }
  }

  private int getLoaderId() {
    return CARD_INFO_LOADER;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Edit appears only for cards of type USER. The delete item reads "leave" for loyalty cards
    // that are not coupons, and both items reach onOperation through onOptionsItemSelected.
    final boolean isMyCard = mCardValues.getAsInteger(CardsTable.card_type.name()).intValue() == BaseCard.Type.USER.code();
    if (isMyCard) {
      menu.add(Menu.NONE, R.id.edit, Menu.NONE, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    menu.add(Menu.NONE, R.id.delete, Menu.NONE, hasLoyalty() && !isCardCoupon() ? R.string.leave
                                                                                : R.string.delete).setShowAsAction(
        MenuItem.SHOW_AS_ACTION_NEVER);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    // Every selected item goes through onOperation, whose default case ignores ids it does not
    // know, such as home; the item is then passed to the superclass.
    onOperation(id);
    return super.onOptionsItemSelected(item);
  }

  private void close() {
    getActivity().finish();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loader, Bundle args) {
    // Watches the single row of the current card, so any change to it triggers a new delivery to
    // onLoadFinished.
    CursorLoader cursorLoader = new CursorLoader(getActivity(),
                                                 ContentUris.withAppendedId(ProviderContract.Cards.CONTENT_URI, mCardValues.getAsLong(_ID)), null,
                                                 null, null, null) {
      @Override
      public void onContentChanged() {
        super.onContentChanged();
        Utils.logError(TAG, "onContentChanged");
      }
    };
    return cursorLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
    // An empty cursor leaves the previous values in place. Otherwise the values are cleared before
    // copying, so that columns missing from the new row do not linger from the old one.
    if (c != null && c.moveToFirst()) {
      mCardValues.clear();
      DatabaseUtils.cursorRowToContentValues(c, mCardValues);
      updateFromValues(mCardValues);
    }
  }

  private void updateFromValues(ContentValues cardValues) {
    // Empty values, as after an invalid card id, leave the views untouched.
    if (cardValues == null || cardValues.size() == 0) {
      return;
    }

    final String cardName = cardValues.getAsString(CardsTable.name.name());

    // The card counts as a favorite only when isFavorite is exactly 1; null or any other value
    // means not a favorite.
    mIsFavorite = cardValues.getAsInteger(CardsTable.isFavorite.name()) != null
                  && cardValues.getAsInteger(CardsTable.isFavorite.name()).intValue() == 1;

    boolean isUserEnabled = User.get().isUserEnabled();

    mAddToFavOrCheckBtn.setEnabled(true);
    mAddToFavOrCheckBtn.setSelected(mIsFavorite);
    // Sharing requires an enabled user.
    mShareCardBttn.setEnabled(isUserEnabled);

    // The call button depends on a PHONE-type feedback row for this card, unless the card has an
    // indoor map, in which case it is always enabled.
    boolean isPhoneEnabled = ProviderHelper.hasData(mResolver, ProviderContract.Cards.CARDS_FEEDBACK_URI,
                                                    FeedBackTable.card_id + "=? AND "
                                                    + FeedBackTable.type + "="
                                                    + FeedBack.FeedBackType.PHONE.code(),
                                                    mCardValues.getAsString(_ID));
    int serverIndoorMapId = getServerIndoorMapId();

    if (serverIndoorMapId == 0 || serverIndoorMapId == -1) {
      mCallToClientOrMapBtn.setEnabled(isPhoneEnabled);
    } else {
      mCallToClientOrMapBtn.setEnabled(true);
    }
    mCardNameView.setText(cardName);

    final String cardDesc = cardValues.getAsString(CardsTable.Description.name());
    // The description is stored as HTML and shown as styled text, with null shown as empty.
    mCardDescView.setText(cardDesc == null ? "" : Html.fromHtml(cardDesc));

    // The points box is shown only when is_points_enabled equals 1.
    boolean isPointsEnabled = cardValues.getAsInteger(CardsTable.is_points_enabled.name()) == 1;
    if (isPointsEnabled) {
      mPointsContainer.setVisibility(View.VISIBLE);
      mPointsView.setText(cardValues.getAsString(CardsTable.point_balance.name()));
    } else {
      mPointsContainer.setVisibility(View.GONE);
    }

    CardApproveItemView cardApproveView = ((CardApproveItemView) mRoot.findViewById(R.id.card_approval_view));
    Integer clientTypeIdInteger = mCardValues.getAsInteger(CardsTable.client_type_id.name());

    final int clientType = clientTypeIdInteger == null ? 0 : clientTypeIdInteger;
    // client type codes: 0, 1 - no approval mark; 2, 3 - positive mark; 4 - negative mark
    switch (clientType) {
      case 0:
      case 1:
        cardApproveView.setVisibility(View.GONE);
        break;
      case 2:
      case 3:
        cardApproveView.setPositive(true);
        cardApproveView.setVisibility(View.VISIBLE);
        break;
      case 4:
        cardApproveView.setPositive(false);
        cardApproveView.setVisibility(View.VISIBLE);
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  @Override
  public void onClick(View v) {
    onOperation(v.getId());
  }

  /**
   * Single dispatcher for button clicks, options-menu items and popup-menu items. The card _id is
   * read from mCardValues at call time, so it always refers to the loaded card.
   */
  public void onOperation(int id) {
    int _id = mCardValues.getAsInteger(_ID);
    switch (id) {
      case R.id.edit:
        onEditCard(_id);
        break;
      case R.id.delete:
        onDeleteCard(_id);
        break;
      case R.id.show_barcode:
        int code_type = mCardValues.getAsInteger(CardsTable.code_type.name());
        // Only BAR_CODE opens the barcode screen, and every other code type opens the QR screen.
        if (code_type == BaseCard.CodeType.BAR_CODE.code()) {
          BarcodeActivity.show(getActivity(), _id);
        } else {
          QRCodeActivity.show(getActivity(), _id);
        }
        break;
      case R.id.header_card_image:
        // Tapping the header opens the full card view, except for coupons.
        if (!isCardCoupon()) {
          CardActivity.show(getActivity(), mCardValues.getAsInteger(_ID), false);
        }
        break;
      case R.id.coupons_search_view:
        // Opens the coupon list with category -1.
        openAll(-1);
        break;
      case R.id.add_to_fav:
        // In photo mode the camera writes to check_image.jpg, and the upload starts from
        // onActivityResult request code 2. In favorite mode the state is flipped locally, and
        // onAddToFavorites below writes mIsFavorite in both modes.
        if (isCheckPhotoEnabled()) {
          File selectedImageUri = TakePictureHelper.getSelectedImageUri(getActivity(), "check_image.jpg");
          TakePictureHelper.dispatchTakePictureIntent(selectedImageUri, this);
          // show the hint several times and keep the toasts to cancel them once the picture is taken
          for (int i = 0; i < 5; i++) {
            Toast toast = Toast.makeText(getActivity(), getActivity().getResources()
                .getString(R.string.yoc_taking_check_photo_help_text), Toast.LENGTH_SHORT);
            toast.show();
            toasts.add(toast);
          }
        } else {
          mIsFavorite = !mIsFavorite;
          mAddToFavOrCheckBtn.setSelected(mIsFavorite);
        }
        onAddToFavorites(_id);
        break;
      case R.id.share_card:
        onShareCard(_id);
        break;
      case R.id.show_on_map:
        onShowBranches(_id);
        break;
      case R.id.call_to_client:
        int serverIndoorMapId = getServerIndoorMapId();
        // Without an indoor map, dials the card's PHONE contact. The break inside try or catch
        // leaves the switch, so the sad error toast shows only when there is no contact; a missing
        // dialer is only logged.
        if (serverIndoorMapId == 0 || serverIndoorMapId == -1) {
          FeedBack fb = CardsDbHelper.getFeedBackContact(mResolver, _id, FeedBack.FeedBackType.PHONE);
          if (fb != null) {
            try {
              startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + fb.getContact())));
              break;
            } catch (ActivityNotFoundException anf) {
              Utils.logError(TAG, anf.getMessage(), anf);
              break;
            }
          }
          EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD, R.string.err_general, Toast.LENGTH_LONG).show();
        } else {
          // With an indoor map, opens the map screen with its server id and the card's loyalty
          // program id.
          Intent intent = new Intent(getActivity(), IndoorMapActivity.class);
          intent.putExtra("extra_server_indoor_map_id", getServerIndoorMapId());
          int loyaltyServerId = mCardValues.getAsInteger(CardsTable.loyalty_program_id.name());
          intent.putExtra("extra_loyalty_server_id", loyaltyServerId);
          getActivity().startActivity(intent);
        }
        break;
      case R.id.show_card_info:
        boolean isCoupon = isCardCoupon();
        if (isCoupon) {
          DialogFragment fragment =
              TermsOfUseFragmentDialog.newInstance(mCardValues.getAsString(CardsTable.terms_of_use.name()));
          fragment.show(getFragmentManager(), "TermsOfUseFragmentDialog");
        } else {
          // Loyalty terms are read from the program row whose server_id equals the card's
          // loyalty_program_id; nothing opens when that id is null.
          String loyId = mCardValues.getAsString(CardsTable.loyalty_program_id.name());
          if (loyId != null) {
            String terms = ProviderHelper
                .getFirst(getActivity().getContentResolver(), ProviderContract.Loyalties.CONTENT_URI, LoyaltyProgramTable.terms,
                    LoyaltyProgramTable.server_id + "=?", loyId);
            LoyaltyInfoFragmentDialog.newInstance(terms).show(getFragmentManager(), "LoyaltyInfoFragmentDialog");
          }
        }
        break;
      case R.id.show_more_options:
        // The popup is built once and reused, so the news item's enabled state reflects news_url
        // only as it was on the first tap. Its click comes back into this method with R.id.news.
        if (mMoreOptionsMenu == null) {
          MenuBuilder moreOptionsMenu = new MenuBuilder(getActivity());
          moreOptionsMenu.add(Menu.NONE, R.id.news, Menu.NONE, R.string.inf_btn_news)
              .setIcon(R.drawable.ic_news_option_selector).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              onOperation(item.getItemId());
              return false;
            }
          }).setEnabled(!TextUtils.isEmpty(mCardValues.getAsString(CardsTable.news_url.name())));
          mMoreOptionsMenu = new MenuPopupHelper(getActivity(), moreOptionsMenu, mShowMoreOptionsBttn);
        }
        mMoreOptionsMenu.show();
        break;
      case R.id.redeem_coupon_button:
        redeemCoupon();
        break;
      case R.id.news:
        onShowNews(_id);
        break;
      default:
        break;
    }
  }

  /**
   * Redeems only after several checks in order: the user must be enabled, the coupon must be
   * inside its validity window, and a Code coupon's typed code must match. The user then confirms
   * or skips by preference, and UseCouponFragmentActivity is started for a result that closes this
   * screen.
   */
  private void redeemCoupon() {
    User user = User.get();
    if (!user.isUserEnabled()) {
      EmoToast.makeText(getActivity(), user.getUserMessage(getActivity()), Toast.LENGTH_LONG).show();
    } else {
      Long expirTimeStatr = mCardValues.getAsLong(CardsTable.expir_time_statr.name());
      Long expirTimeEnd = mCardValues.getAsLong(CardsTable.expir_time_end.name());
      // Times are compared in epoch milliseconds, and a null bound is ignored. A start still in
      // the future or an end already past shows the expiry dialog instead of redeeming.
      if ((expirTimeStatr != null && expirTimeStatr > System.currentTimeMillis()) ||
          (expirTimeEnd != null && expirTimeEnd < System.currentTimeMillis())) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        DialogFragment fragment = ExpireCouponFragmentDialog.newInstance(mCardValues.getAsString(CardsTable.name.name()),
                                                                         expirTimeStatr, expirTimeEnd);
        fragment.show(transaction, "ExpireCouponFragmentDialog");
      } else {
        CouponCard.RedemptionType redemptionType = CouponCard.RedemptionType.byCode(
            mCardValues.getAsInteger(CardsTable.redemption_type.name()));
        if (redemptionType == CouponCard.RedemptionType.Code) {
          String couponid = mCardValues.getAsString(CardsTable._id.name());
          String couponCode = mRedeemCouponCodeView.getText().toString();
          // The typed code must match a stored redemption code row for this coupon's _id;
          // otherwise the field shows an error and nothing is launched.
          boolean hasDate = ProviderHelper.hasData(mResolver, ProviderContract.RedemptionCodes.CONTENT_URI,
                                                   RedeemCodeTable.coupon_id + "=? AND " + RedeemCodeTable.code + "=?",
                                                   couponid, couponCode);
          if (!hasDate) {
            mRedeemCouponCodeView.setError(getString(R.string.incorrect_code));
            return;
          }
        }
        // When asking is enabled, the confirm dialog stores the user's choice for next time before
        // starting the redemption.
        if (PreferencesProvider.Application.getAskingWhenRedeemCoupon(getActivity())) {
          ConfirmFragmentDialog.show(getFragmentManager(), new ConfirmFragmentDialog.ConfirmationListener() {
            @Override
            public void onConfirm(boolean needToAsk) {
              PreferencesProvider.Application.setAskingWhenRedeemCoupon(getActivity(), needToAsk);
              UseCouponFragmentActivity.showForResult(CardDetailsFragment.this, mCardValues.getAsInteger(_ID), USE_COUPON_REQUEST_CODE);
            }
          }, null, getString(R.string.coupon_will_be_redeem), true,
                                     mCardValues.getAsString(CardsTable.front_image.name()));
        } else {
          UseCouponFragmentActivity.showForResult(CardDetailsFragment.this, mCardValues.getAsInteger(_ID), USE_COUPON_REQUEST_CODE);
        }
      }
    }
  }

  @Override
  public void onAddToFavorites(int cardId) {
    ContentResolver resolver = getActivity().getContentResolver();
    // Persists the current mIsFavorite for the card; the analytics event is sent only once the row
    // has been loaded.
    CardsDbHelper.setFavorite(resolver, cardId, mIsFavorite);
    if (mCardValues.size() > 0) {
      EasyTracker
          .getTracker().trackEvent("Card", mIsFavorite ? "ToFavorite" : "FromFavorite", mCardValues.getAsString(CardsTable.name.name()),
                                   mCardValues.getAsInteger(CardsTable.card_id.name()));
    }
  }

  @Override
  public void onShowBranches(int cardId) {
    UIUtils.showOnMap(getActivity(), cardId);
  }

  @Override
  public void onShareCard(int cardId) {
    ShareActivity.show(getActivity(), ShareActivity.Type.card, cardId);
  }

  @Override
  public void onShowNews(int cardId) {
    UIUtils.showCardNews(getActivity(), cardId);
  }

  @Override
  public void onInfoRowShow() {

  }

  @Override
  public void onDeleteCard(int cardId) {
    // The activity is captured here so that the prefs write in onSuccess has a context even after
    // the fragment has been detached.
    final FragmentActivity hostActivity = getActivity();
    Utils.showDeleteCardDialog(getActivity(), mCardValues.getAsInteger(_ID), mCardValues.getAsString(CardsTable.name.name()),
                               new RemoteTaskListener<Boolean>() {
                                 @Override
                                 public void onSuccess(Boolean result) {
                                   if (result && isAdded() && getActivity() != null) {
                                     getActivity().finish();
                                   }
                                   // Deleting a card with an indoor map clears the dialog flag so
                                   // the BLE hint can show again. This runs even after finish()
                                   // because it only reads mCardValues and the activity held
                                   // from when the dialog was shown.
                                   int serverIndoorMapId = getServerIndoorMapId();
                                   if (serverIndoorMapId != 0 && serverIndoorMapId != -1) {
                                     SharedPreferences pref = Preferences.from(hostActivity);
                                     Preferences.set(pref, "IS_BLE_DIALOG_SHOWED", false);
                                   }
                                 }

                                 @Override
                                 public void onError(Exception e) {
                                   // Uses the application context, so the toast can be shown
                                   // without the fragment being attached.
                                   EmoToast.makeText(App.get(), R.string.err_general, Toast.LENGTH_SHORT).show();
                                 }
                               });
  }

  @Override
  public void onEditCard(int cardId) {
    EditCardActivity.showForResult(this, cardId, EDIT_REQUEST_CODE);
  }

  /**
   * Reverse of the entry animation, for the host to run before closing. It hides the panels, then
   * moves the whole view toward the centre of the source rect while shrinking it to 10% and fading
   * it out over 500 ms. Without a rect nothing runs, and the listener is never called.
   */
  public void closeAnimation(Animator.AnimatorListener listener) {
    Rect rect = getActivity().getIntent().getParcelableExtra(EXTRA_VIEW_RECT);
    if (rect != null) {
      mButonsPanewWithPointsContainer.setVisibility(View.GONE);
      mDescriptionContainer.setVisibility(View.GONE);
      mRedeemPanel.setVisibility(View.GONE);

      int space = getResources().getDimensionPixelSize(R.dimen.abs__action_bar_default_height);
      float left = rect.centerX();
      float top = rect.centerY() - space;
      final AnimatorProxy proxyWrap = AnimatorProxy.wrap(getView());
      proxyWrap.setPivotX(0f);
      proxyWrap.setPivotY(0f);

      final AnimatorSet set = new AnimatorSet();
      set.playTogether(ObjectAnimator.ofFloat(proxyWrap, "translationX", 0f, left),
                       ObjectAnimator.ofFloat(proxyWrap, "translationY", 0f, top),
                       ObjectAnimator.ofFloat(proxyWrap, "scaleX", 1.0f, 0.1f),
                       ObjectAnimator.ofFloat(proxyWrap, "scaleY", 1.0f, 0.1f),
                       ObjectAnimator.ofFloat(proxyWrap, "alpha", 1.f, 0.f));

      set.setInterpolator(new DecelerateInterpolator());
      set.addListener(listener);
      set.setDuration(500).start();
    }
  }

  @Override
  public void openCoupon(long couponId) {
    LoyaltyCouponFragmentActivity.show(getActivity(), couponId);
  }

  @Override
  public void openAll(long categoryServerId) {
    // Opens the coupon list, passing on the host intent's data, the card's loyalty program id and
    // the requested category server id.
    Intent intent = new Intent(getActivity(), LoyaltyCouponsListActivity.class);
    intent.setData(getActivity().getIntent().getData());
    intent.putExtra("extra_loyalty_id", mCardValues.getAsString(CardsTable.loyalty_program_id.name()));
    intent.putExtra("extra_category_id", categoryServerId);
    startActivity(intent);
  }

  @Override
  public void onUploadCheckError(String err) {
    EmoToast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onUploadCheckSuccess() {
    Activity activity = getActivity();
    // The upload callback can arrive after the user has left, so the dialog is shown only while
    // the activity exists and is not finishing.
    if (activity != null && !activity.isFinishing()) {
      CheckUploadedSuccessfullyDialog dialog = new CheckUploadedSuccessfullyDialog(activity);
      dialog.show();
    }
  }

  /**
   * Implemented by the host activity, which is picked up in onAttach and called with the card _id
   * after a successful edit.
   */
  public interface UserCardChangeListener {

    void onUserCardChanged(long cardId);
  }
}
