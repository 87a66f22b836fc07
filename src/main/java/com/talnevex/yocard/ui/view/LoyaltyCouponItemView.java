/*
 * Renders one loyalty coupon from a cursor row in either a list or a grid layout. The constructor
 * inflates item_loyalty_coupon and sizes the image for the view type. bindView then fills name,
 * price, discount, expiry and image for each row, so one view can be recycled across rows. A
 * coupon with less than a day left gets a once-per-second countdown through mUpdateTimeRunnable,
 * which is stopped on rebind or detach. Images load on a background LoadImage task, and its result
 * is dropped if the view has since been bound to a different hash.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.util.DateTools;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LoyaltyCouponItemView extends FrameLayout {

	/**
	 * Width-to-height ratio of the coupon image: a 300px wide image is 200px tall.
	 */
	private static final float IMAGE_RATIO = 1.5f;

	public interface LoyaltyCouponViewType {
		public static final int LIST = 0;
		public static final int GRID = 1;
	}

	private int mViewType = LoyaltyCouponViewType.LIST;

	/**
	 * Reschedules itself every second while posted; postUpdateTimeTickerText starts the chain and
	 * removeCallbacks stops it.
	 */
	private Runnable mUpdateTimeRunnable = new Runnable() {

		@Override
		public void run() {
			updateTimeTickerText();
			postDelayed(this, 1000);
		}
	};

	private RoundRectImageView mIconView;
	private TextView mName1View;
	private TextView mName2View;
	private TextView mSubjectLineView;

	private TextView mPriceView;
	private TextView mNewPriceView;
	private View mPriceIconView;

	private TextView mDiscountView;

	private TextView mTimerView;
	private View mTimerIconView;
	private Date mValidToDate;

	private String mImageHash;

	private long mCouponId;

	class ImageChanged extends ContentObserver {

		public ImageChanged(Handler handler) {
			super(handler);

		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
		}

	}

	public LoyaltyCouponItemView(Context context) {
		this(context, null);
	}

	public LoyaltyCouponItemView(Context context, AttributeSet attrs) {
		// Without a cursor the view defaults to GRID, while the constructor taking a cursor
		// defaults to LIST; the cursor is not read during construction, and bindView does the
		// binding.
		this(context, attrs, null, LoyaltyCouponViewType.GRID);
	}

	public LoyaltyCouponItemView(Context context, AttributeSet attrs,
			Cursor cursor) {
		this(context, attrs, cursor, LoyaltyCouponViewType.LIST);
	}

	public LoyaltyCouponItemView(Context context, AttributeSet attrs,
			Cursor cursor, int viewType) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_loyalty_coupon,
				this, true);

		mViewType = viewType;

		mIconView = ((RoundRectImageView) findViewById(R.id.icon));
		mIconView.setCornerRadius(context.getResources().getDimensionPixelSize(
				R.dimen.coupon_item_image_corner_radius));
		mName1View = (TextView) findViewById(R.id.subject);

		mPriceIconView = findViewById(R.id.price_icon);
		mPriceView = (TextView) findViewById(R.id.price);

		mTimerIconView = findViewById(R.id.timer_icon);
		mTimerView = (TextView) findViewById(R.id.timer);
		mTimerView.setVisibility(View.INVISIBLE);

		mDiscountView = (TextView) findViewById(R.id.discount);
		mDiscountView.setVisibility(View.INVISIBLE);

		mNewPriceView = (TextView) findViewById(R.id.new_price);

		mName2View = (TextView) findViewById(R.id.name);
		mSubjectLineView = (TextView) findViewById(R.id.subject_line);

		// Fixed 150dp width: at density 2.0 this is 300px, which gives an image height of 200px.
		final int viewWidth = (int) (150f * getResources().getDisplayMetrics().density);
		final int imageHeight = (int) (viewWidth / IMAGE_RATIO);

		RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) mIconView
				.getLayoutParams();

		// Grid keeps the R.id.subject title and stretches the image to the cell width; list hides
		// that title, shows the R.id.name and subject-line views, and uses the fixed 150dp width.
		if (mViewType == LoyaltyCouponViewType.GRID) {
			mName2View.setVisibility(View.GONE);
			mSubjectLineView.setVisibility(View.GONE);

			iconParams.width = LayoutParams.MATCH_PARENT;
			iconParams.height = imageHeight;
		} else {
			mName1View.setVisibility(View.GONE);

			iconParams.width = viewWidth;
			iconParams.height = imageHeight;
		}
	}

	public void bindView(Cursor cursor) {

		// Columns are read by position, so the cursor projection must keep this order: 0 id, 1
		// name text, 2 subject line, 3 price, 7 and 8 validity dates, 9 payment type, 10 discount.
		final int paymentType = cursor.getInt(9);

		mCouponId = cursor.getLong(0);

		mName1View.setText(cursor.getString(1));
		mName2View.setText(cursor.getString(1));
		mSubjectLineView.setText(cursor.getString(2));

		double price = cursor.getDouble(3);
		String priceStr = cursor.getString(3);

		boolean noPrice = false;

		// Only a price that parses as the whole number zero counts as free. "0" becomes the free
		// label. "12.50" fails to parse and is shown as is, or as "12.50 " plus the currency
		// string when the payment type is 2.
		try {
			Integer priceInt = Integer.parseInt(priceStr);

			if (priceInt == null || priceInt == 0) {
				noPrice = true;
			}

		} catch (NumberFormatException e) {
		}

		if (noPrice) {
			priceStr = getContext().getString(R.string.coupon_price_free);
		} else if (paymentType == 2) {
			priceStr = priceStr
					+ " "
					+ getContext()
							.getString(R.string.currency_uah);
		}

		mPriceView.setText(priceStr);
		mNewPriceView.setText(priceStr);

		final Date validFromDate = DateTools.fromSQL(cursor.getString(7));
		mValidToDate = DateTools.fromSQL(cursor.getString(8));

		final long currentTimeMillis = System.currentTimeMillis();

		final long expireTimeStatr = validFromDate == null ? 0
				: validFromDate.getTime();

		final long expireTimeEnd = mValidToDate == null ? Integer.MAX_VALUE
				: mValidToDate.getTime();

		if (mValidToDate == null) {
			mTimerView.setVisibility(View.GONE);
			mTimerIconView.setVisibility(View.GONE);
		} else {

			final long diff = expireTimeEnd - currentTimeMillis;

			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(diff);

			// Whole days left, truncated toward zero by long division. 90,000,000 ms gives 1 and
			// shows the expiry text; 3,600,000 ms gives 0 and starts the per-second ticker. A
			// coupon that expired less than a day ago also gives 0.
			final int days = (int) Math.floor(diff / 86400000L);

			if (days == 0) {
				postUpdateTimeTickerText();
			} else {
				// Removing the callback stops a ticker left over from a previously bound row from
				// overwriting this text.
				removeCallbacks(mUpdateTimeRunnable);
				mTimerView.setText(DateTools.simpleCouponDateExpiration(
						getContext(), validFromDate, mValidToDate));
			}

			mTimerView.setVisibility(View.VISIBLE);
			mTimerIconView.setVisibility(View.VISIBLE);
		}

		// A discount of 0 hides the view; otherwise 15 is shown as "15%".
		int discountVal = cursor.getInt(10);
		final String discount = discountVal == 0 ? cursor.getString(10)
				: discountVal + "%";

		if (!TextUtils.isEmpty(discount) && discountVal != 0) {
			mDiscountView.setText(discount);
			mDiscountView.setVisibility(View.VISIBLE);
		} else {
			mDiscountView.setVisibility(View.GONE);
		}

		// Payment type 2 and free coupons use the new-price view without the price icon; every
		// other coupon shows the plain price with its icon.
		if (paymentType == 2
				|| noPrice) {
			mPriceView.setVisibility(View.GONE);
			mPriceIconView.setVisibility(View.GONE);

			mNewPriceView.setVisibility(View.VISIBLE);
		} else {
			mPriceView.setVisibility(View.VISIBLE);
			mPriceIconView.setVisibility(View.VISIBLE);

			mNewPriceView.setVisibility(View.GONE);
		}

		final String imageHash = cursor.getString(cursor
				.getColumnIndex(LoyaltyProgramCouponsTable.image_hash.name()));

		// An unchanged hash skips reloading, so a rebound row keeps its current image. A new hash
		// clears the icon first so the previous row's image is not shown while loading. An empty
		// hash shows the empty-coupon drawable at once.
		if (!TextUtils.isEmpty(imageHash) && !imageHash.equals(mImageHash)) {
			mImageHash = imageHash;
			mIconView.setImageDrawable(null);
			new LoadImage().execute(mImageHash);
		} else if (TextUtils.isEmpty(imageHash)) {
			mImageHash = null;
			mIconView.setImageResource(R.drawable.img_empty_coupon);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mUpdateTimeRunnable);
		super.onDetachedFromWindow();
	}

	/**
	 * Clearing before posting keeps a single ticker chain queued, however many times bindView
	 * runs.
	 */
	private void postUpdateTimeTickerText() {
		removeCallbacks(mUpdateTimeRunnable);
		postDelayed(mUpdateTimeRunnable, 1000);
	}

	private void updateTimeTickerText() {
		if (mValidToDate != null) {
			// The remaining milliseconds are formatted as a UTC time of day, so 5,025,000 ms left
			// shows 01:23:45. The hour field wraps after 24 hours, which is why only coupons with
			// no whole days left use this ticker.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.clear();
			calendar.setTimeInMillis(mValidToDate.getTime()
					- System.currentTimeMillis());

			mTimerView.setText(DateFormat.format("HH:mm:ss", calendar));

			// Shows the timer again if it was hidden, keeping its icon in step.
			if (mTimerView.getVisibility() != View.VISIBLE) {
				mTimerView.setVisibility(View.VISIBLE);
				mTimerIconView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Inner class, so it reads the view's current mImageHash and icon directly.
	 */
	private class LoadImage extends AsyncTask<String, Void, Bitmap> {

		private String mRequestedHash;

		@Override
		protected Bitmap doInBackground(String... params) {
			mRequestedHash = params[0];

			Bitmap couponImage = ImageUtilities.getCachedCouponImage(
					getContext(), mImageHash);

			if (couponImage == null
					&& SyncHelper.loadCouponImage(getContext(), mImageHash)) {

				couponImage = ImageUtilities.getCachedCouponImage(
						getContext(), mImageHash);

			}

			return couponImage;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Drops the result if the view was rebound to another hash, or cleared to null, while
			// loading, so recycled rows never show an image from an earlier row.
			if (mRequestedHash == null || !mRequestedHash.equals(mImageHash)) {
				return;
			}
			if (result == null) {
				mIconView.setImageResource(R.drawable.img_empty_coupon);
			} else {
				mIconView.setImageBitmap(result);
			}
		}

	}

	public long getCouponId() {
		return mCouponId;
	}

	/**
	 * Sets the new width on the layout params without requesting a layout. The icon height uses
	 * the icon's currently measured width, so a 300px wide icon becomes 200px tall.
	 */
	public void updateWidth(int width) {
		getLayoutParams().width = width;
		mIconView.getLayoutParams().height = (int) (mIconView.getWidth() / IMAGE_RATIO);
	}
}
