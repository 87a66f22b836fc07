/*
 * Shows the detail screen of one loyalty program, identified by the intent's data Uri. A cursor
 * loader fills the name, balance and description and stores the server id and terms in mValues. A
 * bitmap loader builds the header image off the main thread. Delayed runnables start the scroller
 * animation and add the coupon categories fragment. A limit extra written into the intent caps the
 * embedded coupon list. The join button runs a background task that calls the server, triggers a
 * sync and polls until the joined program appears locally. On success it returns the program id to
 * the caller.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.remote.JoinLoyaltyProgramRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.loading.ProgressAsyncTask;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.view.CardDetailScrollView;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.ui.view.ScrollPager;
import com.talnevex.yocard.ui.view.ScrollViewListener;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

public class LoyaltyFragmentActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	/**
	 * Key under which the program server id is stored in mValues, as an int.
	 */
	private static final String LOYALTY_SERVER_ID = "loyalty_server_id";
	private static final int LOYALTY_CARD_LOADER = 18;
	private static final int LOYALTY_IMAGE_LOADER = 19;
	/**
	 * Written into this activity's intent as EXTRA_LIMIT. Any LoyaltyCouponsListFragment hosted
	 * here reads it through getActivity().getIntent() and shows at most this many coupons.
	 */
	private static final int MAX_COUPON_COUNT_IN_LIST = 3;
	public static final String EXTRA_JOINING_ID = "extra_joining_id";

	/**
	 * Filled in onLoadFinished. Before the first load finishes, joining sends -1 and the info
	 * dialog gets null terms.
	 */
	private Bundle mValues = new Bundle();
	private ScrollPager mScroller;

	private int mImageWidth;
	private int mImageHeight;
	
	// contains views, that get data from cursor loader
	private TextView mBalanceView;
	private TextView mNameView;
	private TextView mDescView;	
	private ImageView mBrendImage;
	//buttons
	private ImageButton mAddToFavBttn;
	private ImageButton mShowNewsBttn;
	private ImageButton mShowOnMapBttn;
	private ImageButton mShareCardBttn;
	
	@Override
	protected void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);
		setContentView(R.layout.activity_card_detail_loyalty);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final CardDetailScrollView scrollView = (CardDetailScrollView) findViewById(R.id.scrollView);
		final View contentHolder = findViewById(R.id.content);
		
		// get metrics and sizes 
		mBrendImage = (ImageView) findViewById(R.id.header_card_image);
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		mImageWidth = dm.widthPixels;
		// The image is full screen width, with its height set by a fixed ratio, e.g. a width of
		// 1080 gives 1080 / 1.5857... ≈ 681 px.
		mImageHeight = (int) (mImageWidth / 1.585772508336421);
		// The offset is two thirds of the image height (681 * 2 / 3 = 454). The content's minimum
		// height of screen height plus this offset lets it scroll at least that far.
		int selectableAreaTopOffset = mImageHeight * 2 / 3;
		contentHolder.setMinimumHeight(getResources().getDisplayMetrics().heightPixels
				+ selectableAreaTopOffset);
		
		mBrendImage.setLayoutParams(new LinearLayout.LayoutParams(mImageWidth, mImageHeight));
		
		mScroller = new ScrollPager((CardDetailScrollView) scrollView, selectableAreaTopOffset);
		scrollView.setOnTouchListener(mScroller);
		((CardDetailScrollView) scrollView).setScrollViewListener(new ScrollViewListener() {			
			@Override
			public void onScrollChanged(ScrollView scrollView, int l, int x, int oldX, int oldY) {		
				// While the scroll value is no larger than the image height, the image content is
				// shifted by -0.6 times that value, e.g. 100 gives scrollTo(0, -60). Past that
				// point the image stays where it was last set.
				if (x <= mImageHeight)
					mBrendImage.scrollTo(0, (int)(x * -0.6f));					
			}
		});
		mHandler.postDelayed(mPostAnimateScrollerRunnable, 500);
				
		findViewById(R.id.join_programm).setOnClickListener(this);
		findViewById(R.id.programm_info).setOnClickListener(this);
		mBalanceView = (TextView)findViewById(R.id.balance);
		mNameView = (TextView)findViewById(R.id.loyalty_name);
		mDescView = (TextView)findViewById(R.id.loyalty_description);
		
		//initializing coupon categories and list of coupons
		findViewById(R.id.coupons_search_view).setOnClickListener(this);
		
		// Must happen before the coupons fragment is added by mPostLoadCoupons 1500 ms later, so
		// the list sees the limit.
		getIntent().putExtra(LoyaltyCouponsListFragment.EXTRA_LIMIT, MAX_COUPON_COUNT_IN_LIST);
		mHandler.postDelayed(mPostLoadCoupons, 1500);
		checkCouponsList();
		// forceLoad makes the program row load right away.
		getSupportLoaderManager().initLoader(LOYALTY_CARD_LOADER, null, this).forceLoad();
		
		initImageLoader();
	}
	
	@Override
	protected void onDestroy() {
		// Both runnables are removed so they cannot run and touch views after the activity is
		// destroyed.
		mHandler.removeCallbacks(mPostAnimateScrollerRunnable);
		mHandler.removeCallbacks(mPostLoadCoupons);
		super.onDestroy();
	}

	Handler mHandler = new Handler();
	Runnable mPostLoadCoupons = new Runnable() {		
		@Override
		public void run() {
			fillCouponsAndCategories();			
		}
	};
	private void fillCouponsAndCategories(){
		// The tag check stops a second copy being added when the fragment manager has already
		// restored one after recreation. commitAllowingStateLoss is used because this runs from a
		// delayed runnable, possibly after state was saved.
		if (getSupportFragmentManager().findFragmentByTag(LoyaltyCouponsCategoriesFragment.class.getSimpleName()) == null) {
			Fragment couponsFragment = new LoyaltyCouponsCategoriesFragment();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.coupons_list_container, couponsFragment,LoyaltyCouponsCategoriesFragment.class.getSimpleName())
				.commitAllowingStateLoss();
		}
		
		final View progress = findViewById(R.id.progress_bar);
		// Fades the progress bar from opaque to transparent, then sets it GONE so it no longer
		// takes layout space.
		ObjectAnimator hiddingProgress = ObjectAnimator.ofFloat(progress, "alpha", 1f,0f);
		hiddingProgress.addListener(new AnimatorListenerAdapter() {			
			@Override
			public void onAnimationEnd(Animator animation) {
				progress.setVisibility(View.GONE);
			}
		});
		hiddingProgress.start();		
	}
	
	Runnable mPostAnimateScrollerRunnable = new Runnable() {		
		public void run() {			
			mScroller.startScroll(1000);
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		case R.id.info_text:
			LoyaltyInfoFragmentDialog.newInstance(mValues.getString(LoyaltyProgramTable.terms.name())).show(getSupportFragmentManager(), "LoyaltyInfoFragmentDialog");
			break;	

		default:
			break;
		}		
		return super.onOptionsItemSelected(item);
	}

	/** hides the coupons layout if the program doesn't have any coupons */
	private void checkCouponsList() {
		// Runs right away on the calling thread. The coupons section is hidden when the program
		// has no server id or no coupon row carries that id.
		String loyaltyServerId = ProviderHelper.getFirst(getContentResolver(), getIntent().getData(),
				LoyaltyProgramTable.server_id, null);
		if (TextUtils.isEmpty(loyaltyServerId)
				|| !ProviderHelper.hasData(getContentResolver(), ProviderContract.LoyaltyCoupons.CONTENT_URI,
						LoyaltyProgramCouponsTable.loyalty_server_id + "=?", loyaltyServerId)) {
			findViewById(R.id.coupons_layout).setVisibility(View.GONE);
		}
	}
	
	private void initImageLoader() {
		getSupportLoaderManager().initLoader(LOYALTY_IMAGE_LOADER, null, new LoaderManager.LoaderCallbacks<Bitmap>() {

			@Override
			public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
				return new AsyncTaskLoader<Bitmap>(LoyaltyFragmentActivity.this) {

					@Override
					public Bitmap loadInBackground() {

						// Runs on the loader's background thread. It reads image_hash from the
						// intent Uri's row and builds the header bitmap from it.
						String imageHash = ProviderHelper.getFirst(getContentResolver(),
								getIntent().getData(), LoyaltyProgramTable.image_hash, null);
						return ImageUtilities.createLoyaltyImage(getContext(), imageHash);
					}
				};
			}

			@Override
			public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
				mBrendImage.setImageBitmap(data);
			}

			@Override
			public void onLoaderReset(Loader<Bitmap> loader) {
			}
		}).forceLoad();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null projection returns all columns of the row or rows behind the intent's data Uri.
		return new CursorLoader(this, getIntent().getData(), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only the first row is used; an empty or null cursor leaves the views as they were.
		if (data != null && data.moveToFirst()) {
			int balanceInd = data.getColumnIndex(LoyaltyProgramTable.current_balance.name());
			mBalanceView.setText(data.getString(balanceInd));

			int nameIndex = data.getColumnIndex(LoyaltyProgramTable.name.name());

			String name = data.getString(nameIndex);
			mNameView.setText(name == null ? "" : name.toUpperCase());
			getSupportActionBar().setTitle(name);
			mDescView.setText(data.getString(data.getColumnIndex(LoyaltyProgramTable.description
					.name())));

			// The server id is read as an int, which JoinProgramTask and onResult later use.
			mValues.putInt(LOYALTY_SERVER_ID, data.getInt(data.getColumnIndex(LoyaltyProgramTable.server_id.name())));
			mValues.putString(LoyaltyProgramTable.terms.name(), data.getString(data.getColumnIndex(LoyaltyProgramTable.terms.name())));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.join_programm:
			joinProgram();
			break;
			
		case R.id.programm_info:
			LoyaltyInfoFragmentDialog.newInstance(mValues.getString(LoyaltyProgramTable.terms.name())).show(getSupportFragmentManager(), "LoyaltyInfoFragmentDialog");
			break;			
			
		case R.id.coupons_search_view:
			Intent intent = new Intent(this, LoyaltyCouponsListActivity.class);
			intent.setData(getIntent().getData());
			startActivity(intent);			
			break;
			
		default:
			break;
		}
	}
	
	private void joinProgram() {
		new JoinProgramTask(this).execute();
	}
	
	class JoinProgramTask extends ProgressAsyncTask<Boolean> {

		public JoinProgramTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean loadRemotely() throws RemoteException {
			// Falls back to -1 if the program row has not loaded yet.
			int loyaltyId = mValues.getInt(LOYALTY_SERVER_ID, -1);
			Boolean result = new JoinLoyaltyProgramRequest(loyaltyId).execute();
			SyncService.syncEvents(getContext(), false);
			
			// wait up to 3 seconds for the joined card to appear locally
			String id = null;
			long start = System.currentTimeMillis();
			// Checks every 500 ms until loyaltyProgramJoined returns an id that is neither empty
			// nor "-1". Elapsed time is checked before each sleep, so it makes at most about seven
			// checks (0, 500, ... 3000 ms). The request result is returned whether or not the card
			// appeared.
			do {
				id = LoyaltyListFragment.loyaltyProgramJoined(getContext().getContentResolver(),
						String.valueOf(loyaltyId));
				if (System.currentTimeMillis() - start >= 3000) {
					break;
				}
				SystemClock.sleep(500);
			} while (TextUtils.isEmpty(id) || id.equals("-1"));
			return result;
		}

		@Override
		public void onError(RemoteException e) {
			// Error code 2007 suppresses the toast and instead sets
			// MainActivity.sShowLifeSubscription; all other codes show the server message.
			boolean showToast = e.code != 2007;
			if (showToast) {
				EmoToast.makeText(getContext(), EmoToast.EMOTION_SAD, e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
			if (e != null && e.code == 2007) {
				MainActivity.sShowLifeSubscription = true;
			}
		}

		@Override
		protected void onResult(Boolean result) {
			// Only a true result closes the screen, returning RESULT_OK with the program server id
			// under EXTRA_JOINING_ID.
			if (result) {
				Intent retData = new Intent();
				retData.putExtra(EXTRA_JOINING_ID, mValues.getInt(LOYALTY_SERVER_ID, -1));
				setResult(RESULT_OK, retData);
				finish();
			}
		}
	}
}
