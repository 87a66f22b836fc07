/*
 * Shows an image identified by a hash string, falling back to the drawable the view had when it
 * was created. update first cancels any unfinished load. It then shows the default for an empty
 * hash, sets a cached bitmap at once on a cache hit, or starts a background LoadImage task. That
 * task reads the coupon image cache, asks SyncHelper to fetch the image on a miss, and reads the
 * cache again. The task holds the view only weakly and keeps the application context, so a
 * finished load for a discarded view does nothing.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.tools.ImageUtilities;

import java.lang.ref.WeakReference;

public class HashImageView extends ImageView {

	private int mMaxImageWidth = 0;
	private int mMaxImageHeight = 0;
	private int mImageRequestWidth;
	/**
	 * Whatever drawable the view had right after construction, such as a src from XML; it is shown
	 * for empty hashes and failed loads.
	 */
	private Drawable mDefaultDrawable;

	private LoadImage mLoadImageTask;

	public HashImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HashImageView(Context context) {
		this(context, null);
	}

	private void init(Context context) {
		mDefaultDrawable = getDrawable();
		// The request width defaults to the screen width in pixels; setImageRequestWidth can
		// override it before update runs.
		mImageRequestWidth = getResources().getDisplayMetrics().widthPixels;
	}

	public void setImageRequestWidth(int width) {
		mImageRequestWidth = width;
	}

	public void setImageSize(int width, int height) {
		mMaxImageWidth = width;
		mMaxImageHeight = height;
	}

	public void update(String imageHash) {

		// Cancelling the previous task matters when the view is reused: AsyncTask skips
		// onPostExecute for a cancelled task, so an older hash cannot overwrite the newer image.
		if (mLoadImageTask != null
				&& mLoadImageTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadImageTask.cancel(true);
		}

		if (TextUtils.isEmpty(imageHash)) {
			setImage(mDefaultDrawable);
		} else {
			final Bitmap cacheImage = ImageUtilities.getCacheBitmap(
					this.getContext(), imageHash);

			if (cacheImage != null) {
				setImage(cacheImage);
			} else {

				mLoadImageTask = new LoadImage(getContext(),
						new WeakReference<>(this), mImageRequestWidth);

				mLoadImageTask.execute(imageHash);
			}

		}

	}

	public void setImage(Bitmap bitmap) {
		if (bitmap == null) {
			setImage(mDefaultDrawable);
		} else {
			setImage(new BitmapDrawable(getResources(), bitmap));
		}
	}

	public void setImage(Drawable drawable) {
		setImageDrawable(drawable);
	}

	/**
	 * Static, so it holds no implicit reference to the view; the weak reference lets the view be
	 * collected while the load runs.
	 */
	private static class LoadImage extends AsyncTask<String, Void, Bitmap> {

		private static final String TAG = LoadImage.class.getSimpleName();

		private Context mContext;
		private WeakReference<HashImageView> mWeakView;
		private int mImageRequestWidth;

		public LoadImage(Context context,
				WeakReference<HashImageView> weakView, int imageRequestWidth) {
			super();
			mContext = context.getApplicationContext();
			mWeakView = weakView;
			mImageRequestWidth = imageRequestWidth;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			final String cacheName = params[0];

			Bitmap couponImage = ImageUtilities.getCachedCouponImage(mContext,
					cacheName);

			// On a cache miss the cache is read again only when SyncHelper reports success;
			// otherwise null is returned and setImage shows the default drawable.
			if (couponImage == null
					&& SyncHelper.loadCouponImage(mContext, cacheName)) {

				couponImage = ImageUtilities.getCachedCouponImage(mContext,
						cacheName);

			}

			return couponImage;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			HashImageView v = mWeakView.get();
			if (v != null) {
				v.setImage(result);
			}
		}

	}
}
