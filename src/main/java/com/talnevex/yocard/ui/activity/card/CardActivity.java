/*
 * Shows one stored card full-screen and lets the user flip it by dragging. onCreate loads the card
 * by database id, closes at once for a missing, blocked or in-review card, then loads the face
 * bitmaps, plays the intro animations and overlays text fields read from the card's JSON layout.
 * Touches go to a GestureDetector whose scroll handler moves the shared angle mAngle and runs one
 * reused FlipRotate3dAnimation. That animation's listener swaps the visible face by angle and
 * snaps the card to the nearest face once the finger is up. A delayed runnable may show a
 * client-type approval view, and scanning a QR code runs a network task that adds points to the
 * stored balance.
 */
package com.talnevex.yocard.ui.activity.card;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.LayoutsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.entries.relationships.JsonCard;
import com.talnevex.yocard.remote.AddPointsByTagRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.activity.point.WithdrawPointsFragmentActivity;
import com.talnevex.yocard.ui.activity.support.SupportDialogActivity;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;
import com.talnevex.yocard.ui.animation.FlipRotate3dAnimation;
import com.talnevex.yocard.ui.animation.Rotate3dAnimation;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.dialog.NewPointsAddedDialod;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.quickaction.FullCardQuickAction;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.MainReceiver;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.CardApproveItemView;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.ui.view.VerticalClock;
import com.talnevex.yocard.ui.view.VerticalTextView;
import com.talnevex.yocard.util.DeviceHelper;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to touches on both card faces and receives the quick-action menu callbacks for adding
 * points, withdrawing points and the light toggle.
 */
public class CardActivity extends BaseFragmentActivity implements View.OnTouchListener,
				FullCardQuickAction.OnActionItemClickListener {

	private static final String TAG = "CardActivity";
	public static final String EXTRA_CARD_ID = "id";
	private static final String EXTRA_CARD_SOURCE = "source";
	/**
	 * Passed to CaptureActivity and matched again in onActivityResult to start the add-points
	 * task.
	 */
	private static final int QR_CODE_REQUEST_CODE = 101;
	private ImageView cardFrontView;
	private Bitmap mBackBitmap,mFrontBitmap;
	/**
	 * Held as a float so that height / width and 180 * distanceX / width are float divisions.
	 */
	private float mScreemWidth;
	private int mScreemHeight;
	private  View back,front;

	/**
	 * Local database row id: the int extra, replaced by the data URI's last path segment when one
	 * is present.
	 */
	private  int mCardDbId;
	private Card mCard;

	private FullCardQuickAction mExtendMenu;

	/**
	 * Horizontally mirrored copy of the back image that the back face shows in place of
	 * mBackBitmap; recycled in clearImages.
	 */
	private Bitmap mirrorBitmap;
	private Matrix matrixMirrorY;
	private FlipRotate3dAnimation rotate3dAnimation;

	private ViewGroup mContainer;
	private View mBlackLayerForPopup;
	private static final boolean HIDE_SUBSCRIBE_MENU = true;
	private static final boolean HIDE_POINTS_MENU = true;

	/**
	 * Gets every touch event from onTouch; its scroll callback drives the card rotation.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new CardFlipListener());

	/**
	 * True from ACTION_DOWN until ACTION_UP, so onRotationEnd does not snap the card while it is
	 * still being dragged.
	 */
	private boolean mFingerDown;

	private VerticalClock timeLabel;
	private VerticalClock mCountdownTimer;
	private boolean mFromFavorite;
	private ImageView cardBackView;
	private boolean mCardExpired;
	/**
	 * Zero means the light is off; any other value is the window brightness saved before
	 * onTurnOnLight set full brightness.
	 */
	private float mOldScreenBrightness=0.f;
	private CardApproveItemView mCardApproveView;
	Handler mHandler = new Handler();

	/**
	 * Posted with a 1000 ms delay at the end of onCreate and removed in onDestroy, so it never
	 * runs after the activity is destroyed.
	 */
	Runnable mShowClientTypeRunnable = new Runnable() {
		@Override
		public void run() {
			showAlertByClientType();
		}
	};
	/**
	 * Reverses showAlertDialog: it shrinks and fades the approval view and brings the front image
	 * back from 0.7 to full alpha.
	 */
	Runnable mHideApproveViewRunnable = new Runnable() {
		@Override
		public void run() {
			if (DeviceHelper.isICS()) {
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(
						ObjectAnimator.ofFloat(mCardApproveView, "scaleX",
								1, 0),
						ObjectAnimator.ofFloat(mCardApproveView, "scaleY",
								1, 0),
						ObjectAnimator.ofFloat(mCardApproveView, "alpha",
								1, 0),
						ObjectAnimator.ofFloat(cardFrontView, "alpha",
								0.7f,
								1f));
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Hidden only when the animation ends, so the shrink and fade stay
						// visible.
						mCardApproveView.setVisibility(View.GONE);
					}
				});
				animatorSet.start();
			} else {
				// The older path started a RotateAnimation with fillAfter, which must be cleared
				// before GONE takes visual effect.
				mCardApproveView.clearAnimation();
				mCardApproveView.setVisibility(View.GONE);
				mContainer.postInvalidate();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card);
		mScreemWidth = Config.get(getBaseContext()).getScreenWidth();
		mScreemHeight = Config.get(getBaseContext()).getScreenHeight();

		// Defaults to false; showForResult always passes true, which makes onBackPressed report
		// RESULT_OK.
		mFromFavorite = getIntent().getBooleanExtra(EXTRA_CARD_SOURCE, false);
		mCardDbId = getIntent().getExtras().getInt(EXTRA_CARD_ID);
		// Example: a data URI ending in /42 opens card row 42 whatever the extra held.
		Uri data = getIntent().getData();
		if (data != null && data.getLastPathSegment() != null) {
			String id = data.getLastPathSegment();
			mCardDbId = Integer.parseInt(id);
		}

		// init card and check if it's not exist
		mCard = CardsDbHelper.getCard(getContentResolver(), mCardDbId);
		// Each rejected case finishes before any view is set up. onStart guards against the null
		// mCard, and clearImages skips bitmaps that were never loaded.
		if (mCard == null) {
			finish();
			return;
		} else if (mCard.getType() == BaseCard.Type.SERVER
				&& (User.get().getStatus() == 3 || User.get().getStatus() == 4)) {
			// Fires for a server card when the user status is 3 or 4; the user's message is shown
			// before the screen closes.
			MainReceiver.refresh(getApplicationContext(),
					6);
			EmoToast.makeText(
					getApplicationContext(),
					User.get().getUserMessage(getApplicationContext()),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		} else if (mCard.getStatus() == Card.State.IN_REVIEW) {
			EmoToast.makeText(getApplicationContext(), EmoToast.EMOTION_SAD,
					R.string.err_card_in_review, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// adding statistic
		StatisticDbHelper.addStatistic(
				getContentResolver(),
				new BaseStat(BaseStat.Types.CARD, mCardDbId,
						BaseStat.Events.CardOpened));


		timeLabel = (VerticalClock) findViewById(R.id.secure_time);
		if (mCard.getProtectionType() == Card.ProtectionType.CLOCK.code()) timeLabel.setVisibility(View.VISIBLE);

		mCardExpired = false;;
		// A value of 0 means no bound is set. A future start shows a countdown to activation;
		// otherwise a future end shows a countdown to deactivation; otherwise an end in the past
		// marks the card expired. Example: start 0 and an end an hour ago gives expired. An end
		// exactly equal to the current time matches no branch.
		if (mCard.expirTimeStart != 0 || mCard.expirTimeEnd != 0) {
			mCountdownTimer = (VerticalClock) findViewById(R.id.expiration_time);
			// show only one timer - one that finishes sooner
			if (mCard.expirTimeStart > System.currentTimeMillis()) {
				mCountdownTimer.setTimer(2,
						mCard.expirTimeStart,
						getString(R.string.card_time_left_to_activate));
				mCountdownTimer.setVisibility(View.VISIBLE);
			} else if (mCard.expirTimeEnd > System.currentTimeMillis()) {
				mCountdownTimer.setTimer(2,
						mCard.expirTimeEnd,
						getString(R.string.card_time_left_to_deactivate));
				mCountdownTimer.setVisibility(View.VISIBLE);
			} else if (mCard.expirTimeEnd != 0
					&& mCard.expirTimeEnd < System.currentTimeMillis()) {
				mCardExpired = true;
			}
		}
		if (mCardExpired) findViewById(R.id.card_expired).setVisibility(View.VISIBLE);

		// Retrieving image if it was stored locally
		File imdir = getFilesDir();
		// Images are read from the app's internal files directory unless the storage type is 1 and
		// external storage is available.
		if (mCard.getStorageType() == 1
				&&Utils.isExternalStorageAvailable())  imdir = getExternalFilesDir(null);
		if (!TextUtils.isEmpty(mCard.frontFilename)) mFrontBitmap = ImageUtilities
				.readScaledBitmap(imdir.getPath() + "/" + mCard.frontFilename);
		// A missing file name or an unreadable file falls back to the bundled drawable, so both
		// bitmaps are non-null from here on.
		if (mFrontBitmap == null){
			mFrontBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.kard);
		}
		if (!TextUtils.isEmpty(mCard.backImageName)) mBackBitmap = ImageUtilities
				.readScaledBitmap(imdir.getPath() + "/" + mCard.backImageName);
		if (mBackBitmap == null) {
			mBackBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.kard);
		}

		cardFrontView = (ImageView) findViewById(R.id.card_front);
		front = findViewById(R.id.front_container);
		front.setOnTouchListener(this);

		cardBackView = (ImageView) findViewById(R.id.card_back);
		back = findViewById(R.id.back_container);
		back.setOnTouchListener(this);

		/** Mirror backside and set image **/
		boolean isScreenVerticalOriented = false;
		initMirrorMatrix();

		// Ks is the screen's height-to-width ratio and Kc the front image's width-to-height ratio;
		// the smaller one is passed to both intro animations. Example: a 480x800 screen gives Ks ≈
		// 1.667, and an 856x540 image gives Kc ≈ 1.585 < Ks, so K = 1.585.
		float Ks = (float) mScreemHeight / mScreemWidth;
		float Kc = (float) mFrontBitmap.getWidth() / mFrontBitmap.getHeight();
		if (Kc < Ks)
			isScreenVerticalOriented = true;
		cardFrontView.setImageBitmap(mFrontBitmap);
		// Attached with setAnimation rather than started, so the intro plays when the view is
		// first drawn.
		cardFrontView.setAnimation(getOutAnimationFront(isScreenVerticalOriented ? Kc : Ks));
		cardBackView.setImageBitmap(mBackBitmap);

		if (mBackBitmap != null) {
			// matrixMirrorY negates x, so the copy is the back image flipped left to right.
			Matrix mtx = new Matrix();
			mtx.postConcat(matrixMirrorY);
			try {
				// falls back to the unmirrored image when memory runs out
				mirrorBitmap = Bitmap.createBitmap(mBackBitmap, 0, 0, mBackBitmap.getWidth(),
						mBackBitmap.getHeight(), mtx, true);
				cardBackView.setImageBitmap(mirrorBitmap);
			} catch (OutOfMemoryError e) {
				Utils.logError(TAG, e);
				cardBackView.setImageBitmap(mBackBitmap);
			}
		}
		cardBackView.setAnimation(getOutAnimationBack(isScreenVerticalOriented ? Kc : Ks));
        mContainer = (ViewGroup) findViewById(R.id.card);
		// This single instance is rotated around the screen centre at depth 310 and reused by
		// onTouch, onScroll and normalizeCard. Each of them calls applyRotation to set new start
		// and end angles before restarting it, so the 0 to 90 given here are only initial values.
		rotate3dAnimation = new FlipRotate3dAnimation(0, 90,
				Config.get(this).getScreenWidth() / 2.f,
				Config.get(this).getScreenHeight() / 2.f, 310.0f, true);
		rotate3dAnimation.setDuration(500);
		rotate3dAnimation.setFillAfter(true);
		rotate3dAnimation.setInterpolator(this, android.R.anim.decelerate_interpolator);
		rotate3dAnimation.setRotationListener(flipListener);
		//
		ImageButton showBarcodeBttn = (ImageButton) findViewById(R.id.show_barcode);
		// With no full number the barcode button is hidden. A QR code swaps in the QR icon, and a
		// bar code keeps the layout's default icon.
		if(TextUtils.isEmpty(mCard.getFullNumber())){
		  showBarcodeBttn.setVisibility(View.GONE);
		} else {		
			switch (mCard.codeType) {
				case QR_CODE:
					showBarcodeBttn.setImageResource(R.drawable.btn_show_qr_selector);
					break;

				case BAR_CODE:
					break;
			}
		}
		LinearLayout buttonsPanel = (LinearLayout) findViewById(R.id.buttons_panel); 
		// The panel is pinned to the bottom and then slides up from one full panel height below
		// its place to its place, starting at 300 ms and lasting 500 ms. fillAfter keeps it in
		// that final position.
		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) buttonsPanel.getLayoutParams();
		par.alignWithParent      = true;
		par.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		TranslateAnimation tr = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(tr);
		set.setFillAfter(true);
		set.setStartOffset(300);
		set.setDuration(500);
		buttonsPanel.startAnimation(set);

		// Expected shape: {"CardLayout":{"FrontLayout":[ ... ]}}, where each entry becomes one
		// overlay on the front face. The text "null" counts as no layout. Any exception, such as a
		// missing CardLayout or FrontLayout or a bad entry, ends the loop in the catch, and
		// overlays already added stay.
		String jsonCardLayout = LayoutsDbHelper.getLayoutText(getContentResolver(),
				LayoutsDbHelper.LayoutType.Card, mCard.getId());

		// Both buttons are always hidden on this screen.
		findViewById(R.id.show_extended_menu).setVisibility(View.GONE);
		findViewById(R.id.show_feedback).setVisibility(View.GONE);

		if (!TextUtils.isEmpty(jsonCardLayout) && !"null".equals(jsonCardLayout)) {
			try {
				JSONObject jsonLayout = new JSONObject(jsonCardLayout);
				JSONObject cardLayout = jsonLayout.getJSONObject("CardLayout");
				JSONArray frontLayout = cardLayout.optJSONArray("FrontLayout");
				for (int i = 0; i < frontLayout.length(); i++) {
					loadPropertyLayout(frontLayout.getJSONObject(i));
				}
			} catch (Exception e) {
				Utils.logError(TAG, "load card layouts", e);
			}
		}

		mBlackLayerForPopup = findViewById(R.id.black_layer);
		CardsDbHelper.setCardUpdated(getContentResolver(), mCard.getId(), false);

		Utils.logHeap(getClass());

		// Starts INVISIBLE rather than GONE, so it keeps its layout space until showAlertDialog
		// makes it visible; tapping it posts the hide runnable.
		mCardApproveView = (CardApproveItemView) findViewById(R.id.card_approval_view);
		mCardApproveView.setVisibility(View.INVISIBLE);
		mCardApproveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.post(mHideApproveViewRunnable);
			}
		});
		mHandler.postDelayed(mShowClientTypeRunnable,1000);
	}

	private PopupWindow.OnDismissListener getOnDismissListener() {
		return new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mBlackLayerForPopup.setVisibility(View.GONE);
			}
		};
	}


	/**
	 * Reads client_type_id from the card's provider row. Ids 2 and 3 show the positive view only
	 * while the stored client_type_count is below 3, and each showing writes the count back plus
	 * one: counts 0, 1 and 2 show it, and from 3 on nothing shows. Id 4 shows the negative view on
	 * every opening and leaves the count alone. Any other id shows nothing.
	 */
	protected void showAlertByClientType() {
		int clientTypeId = ProviderHelper.getFirstInt(getContentResolver(), ProviderContract.Cards.buildUri(Integer.toString(mCardDbId)), CardsTable.client_type_id, null);
		switch (clientTypeId) {
			case 2://Позитивный тип
			case 3: { //Позитивный тип
				Uri cardUri = ProviderContract.Cards.buildUri(Integer.toString(mCardDbId));
				int clientTypeCount = ProviderHelper.getFirstInt(getContentResolver(), cardUri, CardsTable.client_type_count, null);
				if (clientTypeCount < 3) {
					showAlertDialog(true);
					ContentValues values = new ContentValues();
					clientTypeCount++;
					values.put(CardsTable.client_type_count.name(), clientTypeCount);
					getContentResolver().update(cardUri, values, null, null);
				}
				break;
			}
			case 4: { //Негативный тип
				showAlertDialog(false);
				break;
			}
			default: {
				//Другие типы игнорируем
			}
		}
	}

	/**
	 * On the isICS path the view grows from zero scale and alpha while turning 0 to 90 degrees,
	 * and the front image dims to 0.7. The hide runnable reverses the scale and alpha but not the
	 * rotation. The other path only rotates, for 300 ms with fillAfter.
	 */
	private void showAlertDialog(boolean isPositive) {
		mCardApproveView.setPositive(isPositive);
		mCardApproveView.setVisibility(View.VISIBLE);
		if (DeviceHelper.isICS()) {
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(
					ObjectAnimator.ofFloat(mCardApproveView, "scaleX",
							0, 1),
					ObjectAnimator.ofFloat(mCardApproveView, "scaleY",
							0, 1),
					ObjectAnimator.ofFloat(mCardApproveView, "rotation",
							0, 90),
					ObjectAnimator.ofFloat(mCardApproveView, "alpha",
							0, 1),
					ObjectAnimator.ofFloat(cardFrontView, "alpha",
							1f,
							0.7f));
			animatorSet.start();
		} else {
			RotateAnimation animation = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animation.setFillAfter(true);
			animation.setDuration(300);
			mCardApproveView.startAnimation(animation);
		}
	}

	@Override
	public void onBackPressed() {
		// Only a caller that opened the card from favorites, or through showForResult, gets
		// RESULT_OK on back.
		if (mFromFavorite) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// mCard is null when onCreate finished early for a missing card.
		if (mCard != null) {
			EasyTracker.getTracker().trackEvent("Card", "OpenFull", mCard.name, mCard.getCardId());
		}
	}

    /**
     * Builds one vertical text overlay on the front face from a layout entry. Unset keys fall back
     * to the defaults: Text type, halter font, size 35, black text, a white shadow with zero
     * offsets, and position 0. An unknown Property name, a bad colour string or a missing font
     * asset throws, and the throw reaches the catch in onCreate.
     */
    private void loadPropertyLayout(JSONObject jsonObject) {
		String property = jsonObject.optString("Property");
		if (property != null) {

			/** Getting parameters from JSON **/
			String propertyType = jsonObject.optString("Type", "Text");
			String fontFamilyName = jsonObject.optString("FontFamily", "halter");
			float textSize = (float) jsonObject.optDouble("TextSize", 35);
			int textColor = Color.parseColor(jsonObject.optString("TextColor", "#000000"));
			// Positions are fractions of the screen. PositionX is scaled by the height and becomes
			// the top margin; PositionY is scaled by the width and becomes the right margin.
			// Example: PositionX 0.25 on an 800 px high screen gives a top margin of 200 px.
			int positionX = (int) (mScreemHeight * jsonObject.optDouble("PositionX", 0));
			int positionY = (int) (mScreemWidth * jsonObject.optDouble("PositionY", 0));
			int shadowColor = Color.parseColor(jsonObject.optString("ShadowColor", "#ffffff"));
			float shadowDX = (float) jsonObject.optDouble("ShadowDx", 0);
			float shadowDY = (float) jsonObject.optDouble("ShadowDy", 0);
			float shadowRadius= (float)jsonObject.optDouble("ShadowRadius", 0);

			/** Creating view und set parmaters from JSON object **/
			String value = LayoutsDbHelper.getCardFieldValue(getContentResolver(),
					JsonCard.valueOf(property).getDbField(), mCard.getId(),
							LayoutsDbHelper.LayoutPropertyType.valueOf(propertyType));

			// An empty field value adds no view for this entry.
			if (!TextUtils.isEmpty(value)) {
				switch (JsonCard.valueOf(property)) {
				case BarCodeValue:
					// Strips leading zeros but keeps the last character: "000123" becomes "123",
					// and "0000" becomes "0".
					value = value.replaceFirst("^0+(?!$)", "");
					break;
				}

				// The font file is loaded from assets/fonts/<FontFamily>.ttf for each entry.
				Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + fontFamilyName
						+ ".ttf");

				LinearLayout containerParent = new LinearLayout(this);

				// An empty spacer with weight 1 is placed before the text view inside the wrapper
				// layout.
				View spaserView = new View(this);
				LinearLayout.LayoutParams spaserParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
				containerParent.addView(spaserView, spaserParams);

				View container;
				TextView cardPropetyView;
				container = new VerticalTextView(this);
				cardPropetyView = (TextView) container;

				cardPropetyView.setTypeface(font);
				cardPropetyView.setText(value);
				cardPropetyView.setTextSize(textSize);
				cardPropetyView.setTextColor(textColor);
				cardPropetyView.setShadowLayer(shadowRadius, shadowDX, shadowDY, shadowColor);

				containerParent.addView(container);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, positionX, positionY, 0);

				((ViewGroup) front).addView(containerParent, layoutParams);

				/** Animating view **/
				Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				// The 600 ms offset matches the end of the front intro animation (its last step
				// runs from 400 to 600 ms), so overlays fade in after the card settles.
				anim.setStartOffset(600);
				anim.setDuration(600);
				containerParent.startAnimation(anim);
			}
		}
	}

    /**
     * All four steps use the screen centre as pivot. From 0 to 100 ms the card grows from 0 to 1;
     * from 100 to 300 ms it shrinks to 0.5; from 200 to 400 ms it turns 90 degrees; from 400 to
     * 600 ms it scales by 2K. Because a set combines its transforms, the final scale is 1 × 0.5 ×
     * 2K = K. Example: K = 1.585 ends at 1.585, turned 90 degrees, and fillAfter holds that pose.
     */
    private Animation getOutAnimationFront(float K) {
		AnimationSet set = new AnimationSet(true);
		// Scaling up
		ScaleAnimation animScaleIn0 = new ScaleAnimation(0, 1, 0, 1, mScreemWidth / 2,
				mScreemHeight / 2);
		animScaleIn0.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
		animScaleIn0.setDuration(100);
		// Scaling down
		ScaleAnimation animScaleIn = new ScaleAnimation(1, 0.5f, 1, 0.5f, mScreemWidth / 2,
				mScreemHeight / 2);
		animScaleIn.setInterpolator(this, android.R.anim.decelerate_interpolator);
		animScaleIn.setStartOffset(100);
		animScaleIn.setDuration(200);

		RotateAnimation rotateInAnimation = new RotateAnimation(0, 90, mScreemWidth / 2,
				mScreemHeight / 2);
		rotateInAnimation.setStartOffset(200);
		rotateInAnimation.setDuration(200);

		ScaleAnimation animScaleIn2 = new ScaleAnimation(1, 2 * K, 1, 2 * K, mScreemWidth / 2,
				mScreemHeight / 2);
		animScaleIn2.setDuration(200);
		animScaleIn2.setStartOffset(400);
		animScaleIn2.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);

		set.addAnimation(animScaleIn0);
		set.addAnimation(animScaleIn);
		set.addAnimation(rotateInAnimation);
		set.addAnimation(animScaleIn2);
		set.setFillAfter(true);
		return set;
	}

	/**
	 * The back face is turned -90 degrees, opposite to the front, and scaled by K about the screen
	 * centre. No duration is set, so the pose applies at once and fillAfter holds it.
	 */
	private Animation getOutAnimationBack(float K) {
		AnimationSet set = new AnimationSet(true);
		RotateAnimation rotInAnim = new RotateAnimation(0, -90, mScreemWidth / 2,
				mScreemHeight / 2);
		ScaleAnimation animScaleIn = new ScaleAnimation(1, K, 1, K, mScreemWidth / 2,
				mScreemHeight / 2);
		set.addAnimation(rotInAnim);
		set.addAnimation(animScaleIn);
		set.setFillAfter(true);
		return set;
	}

	@Override
	protected void onDestroy() {
		// Pending runnables are dropped before the bitmaps are recycled, so neither one animates
		// views after destruction.
		mHandler.removeCallbacks(mShowClientTypeRunnable);
		mHandler.removeCallbacks(mHideApproveViewRunnable);
		clearImages();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		System.gc();
		super.onPause();
	}

	/**
	 * Each bitmap is recycled at most once; a null bitmap, or one already recycled, is skipped.
	 */
	private void clearImages() {
		if (mirrorBitmap != null && !mirrorBitmap.isRecycled()) {
			mirrorBitmap.recycle();

		}
		if (mFrontBitmap != null && !mFrontBitmap.isRecycled()) {
			mFrontBitmap.recycle();
		}
		if (mBackBitmap != null && !mBackBitmap.isRecycled()) {
			mBackBitmap.recycle();
		}
		System.gc();
	}

	private void applyRotation(int position, float start, float end) {
		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY,
				310.0f, true);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));

		mContainer.startAnimation(rotation);
	}

	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			if (mPosition > -1) {
				front.setVisibility(View.GONE);
				back.setVisibility(View.VISIBLE);
				back.requestFocus();

				rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 310.0f, false);
			} else {

				back.setVisibility(View.GONE);
				front.setVisibility(View.VISIBLE);
				front.requestFocus();

				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			
			mContainer.startAnimation(rotation);
		}
	}

	private void initMirrorMatrix() {
		// The values are read row by row: x is multiplied by -1 and y is unchanged, a mirror
		// across the vertical axis.
		float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
		matrixMirrorY = new Matrix();
		matrixMirrorY.setValues(mirrorY);
	}

	/**
	 * Angles in [0, 90) or (270, 360] show the front face; [90, 270] shows the back. Examples:
	 * -300 normalizes to 300 and shows the front; 135 shows the back; exactly 90 shows the back.
	 * Visibility and focus change only when the wanted face is not already visible.
	 */
	private void replaceImage(float iAngle) {
		float tAngle = getNormalAngle(iAngle);
		if ((tAngle > 270 && tAngle <= 360) || ((tAngle >= 0) && (tAngle < 90))) {
			if (front.getVisibility() != View.VISIBLE) {
				back.setVisibility(View.GONE);
				front.setVisibility(View.VISIBLE);
				front.requestFocus();
			}
		} else {
			if (back.getVisibility() != View.VISIBLE) {
				front.setVisibility(View.GONE);
				back.setVisibility(View.VISIBLE);
				back.requestFocus();
			}
		}
	}

	/**
	 * Drops the sign, then wraps only values above 360. Example: -450 gives 450, then 90. A value
	 * of exactly 360 is returned as 360, which replaceImage treats as the front.
	 */
	public float getNormalAngle(float iAngle) {
		float tAngle = Math.abs(iAngle);
		if (tAngle > 360)
			tAngle = tAngle % 360;
		return tAngle;
	}

	/**
	 * Current card rotation in degrees. It is unbounded and signed, changed by onScroll and by the
	 * rotation listener, and read by normalizeCard.
	 */
	float mAngle = 0;

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Using the current angle as both start and end freezes any running snap or scroll
		// animation where it is.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mFingerDown = true;
			rotate3dAnimation.applyRotation(rotate3dAnimation.getDegrees(), rotate3dAnimation.getDegrees());
			mContainer.startAnimation(rotate3dAnimation);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mFingerDown = false;
			normalizeCard();
		}
		// Every event is fed to the detector, and the touch is always consumed, so the view keeps
		// receiving the whole gesture.
		if (gestureDetector.onTouchEvent(event)) {
		}
		return true;
	}

	/**
	 * Snaps the card to the nearest multiple of 180 degrees, keeping the sign of mAngle. A
	 * remainder of 90 or less rotates back toward zero; a larger one rotates forward. Examples:
	 * 250 has remainder 70 and goes to 180; -100 has remainder 100 and goes to -100 - 80 = -180;
	 * 180 stays 180. When the snap ends, onRotationEnd sets mAngle to the target, so the next call
	 * finds from equal to to and stops.
	 */
	private void normalizeCard(){
        float fromAngle = mAngle;
		float tAngle = Math.abs(fromAngle);
        int anglePart = 1;
        if(tAngle > 180)
            tAngle = tAngle % 180;

        float toAngle = 0;
        if(tAngle <= 90){
            toAngle = fromAngle -anglePart  *(fromAngle < 0 ? -1 : 1)* tAngle;
        }else{
            toAngle = fromAngle + anglePart *(fromAngle < 0 ? -1 : 1)* (180 - tAngle);
        }
        if (fromAngle != toAngle) {
            rotate3dAnimation.applyRotation(fromAngle, toAngle);
            // Restores the 500 ms duration, because onScroll shortens the shared animation to 100
            // ms.
            rotate3dAnimation.setDuration(500);
            mContainer.startAnimation(rotate3dAnimation);
        }
		Utils.LogMessage(TAG,"normalAngle: "+tAngle+", fromAngle:"+fromAngle+",  toAngle: "+toAngle);

    }
	
	private class CardFlipListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A drag across the full screen width turns the card 180 degrees. distanceX is
			// positive when the finger moves left, so dragging right raises mAngle. Example: width
			// 480 and distanceX 24 turn the card by 9 degrees, animated over 100 ms from the
			// previous angle.
			float angleToTurn = (180 *  distanceX) / mScreemWidth;
			mAngle = mAngle - angleToTurn;
			rotate3dAnimation.applyRotation(mAngle+angleToTurn, mAngle);
			rotate3dAnimation.setDuration(100);
			mContainer.startAnimation(rotate3dAnimation);
			return true;
		}
	}
	/**
	 * onRotate updates mAngle and the visible face on each rotation step, and onRotationEnd does
	 * the same with the final angle. onRotationEnd also starts a snap only when no finger is down.
	 */
	FlipRotate3dAnimation.RotationListener flipListener = new FlipRotate3dAnimation.RotationListener() {

		@Override
		public void onRotationStart(Animation animation) {
			Utils.LogMessage("onAnimationStart", "degrees: "
					+ ((FlipRotate3dAnimation) animation).getDegrees());
			replaceImage(((FlipRotate3dAnimation) animation).getDegrees());
		}

		@Override
		public void onRotationEnd(Animation animation) {
			Utils.LogMessage("onAnimationEnd", "degrees: "
					+ ((FlipRotate3dAnimation) animation).getDegrees());
			mAngle = ((FlipRotate3dAnimation) animation).getDegrees();
			replaceImage(mAngle);
			if (!mFingerDown) {
				normalizeCard();
			}

		}

		@Override
		public void onRotate(Animation animation) {
			mAngle = ((FlipRotate3dAnimation) animation).getDegrees();
			replaceImage(mAngle);
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_barcode: {
			// Any code type other than a bar code opens the QR code screen.
			if (mCard.codeType == BaseCard.CodeType.BAR_CODE) {
				BarcodeActivity.show(this, mCard.getId());
			} else {
				QRCodeActivity.show(this, mCard.getId());
			}
			break;
		}
        case R.id.show_extended_menu:{
			mBlackLayerForPopup.setVisibility(View.VISIBLE);
			mExtendMenu.show(v);
		    break;
        }
		case R.id.show_feedback:{
			SupportDialogActivity.show(this, mCard.getId());
			break;
		}
		}
	}
	
	public static void show(Context ctx, int card_db_id, boolean fromFavorites) {
		Intent intent = new Intent(ctx, CardActivity.class);
		intent.putExtra(EXTRA_CARD_ID, card_db_id);
		intent.putExtra(EXTRA_CARD_SOURCE, fromFavorites);
		ctx.startActivity(intent);
	}

	@Override
	public void onAddPoints() {
		CaptureActivity.showForResult(this,QR_CODE_REQUEST_CODE);
	}

	@Override
	public void onWithdrawPoints() {
		WithdrawPointsFragmentActivity.show(this, mCard.getId());
	}

	/**
	 * Toggles full brightness. The first call saves the window's current brightness and sets 1.0;
	 * the next call restores the saved value and resets the marker to 0.
	 */
	@Override
	public void onTurnOnLight() {
	    WindowManager.LayoutParams lp = getWindow().getAttributes();
	    if(mOldScreenBrightness==0.f){
	      mOldScreenBrightness = lp.screenBrightness;
	      lp.screenBrightness = 1.f;
	    }else{
	      lp.screenBrightness = mOldScreenBrightness;
	      mOldScreenBrightness=0.f;
	    }
	    getWindow().setAttributes(lp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores canceled scans and other request codes; the scanned text comes from the "QrCode"
		// extra.
		if (resultCode == RESULT_OK&&requestCode ==  QR_CODE_REQUEST_CODE) {
			String receivedQrCode = data.getExtras().getString("QrCode");
			new AddPointsByTagTask(CardActivity.this, receivedQrCode).execute();
		}
	}
	
	public static void showForResult(Activity act, int card_db_id, int requestCode) {
		Intent intent = new Intent(act, CardActivity.class);
		intent.putExtra(EXTRA_CARD_ID, card_db_id);
		intent.putExtra(EXTRA_CARD_SOURCE, true);
		act.startActivityForResult(intent, requestCode);
	}


	/**
	 * Sends the scanned tag to the server; the returned Integer is the number of points added.
	 */
	class AddPointsByTagTask extends UiBlockingAsyncTask<Integer> {
		private Context mContext;
		private String mTagLink;
		public AddPointsByTagTask(Context context, String tagLink) {
			super(context);
			mContext = context;
			mTagLink = tagLink;
		}

		@Override
		protected Integer loadRemotely() throws RemoteException {
			// The request gets getCardId(), the same id sent to analytics, while local database
			// calls use getId().
			return new AddPointsByTagRequest(mTagLink, mCard.getCardId()).execute();
		}

		@Override
		protected void onResult(Integer result) {
			new NewPointsAddedDialod(mContext, result).show();
			// Adds the returned points to the balance currently stored for the card, then syncs
			// cards and messages.
			Card current = CardsDbHelper.getCard(getContentResolver(), mCard.getId());
			// The balance is re-read from the database so the points are added to the latest
			// stored value; if the row is gone, the in-memory card is used.
			if (current != null) mCard = current;
			CardsDbHelper.updateCardPointsBalance(getContentResolver(), mCard.getId(),
							mCard.getPointsBalance() + result);
			SyncService.syncMessagesAndCards(mContext);
		}
	}

}
