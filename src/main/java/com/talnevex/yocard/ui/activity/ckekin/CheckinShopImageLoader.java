/*
 * Fetches a shop image by its hash on a background thread, then fits it into a rectangle of the
 * requested width and height. It first asks ImageUtilities for the "full" variant at the target
 * width, which stores it in a cache. It then draws that image into a 0,0,width,height rect.
 */
package com.talnevex.yocard.ui.activity.ckekin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.content.AsyncTaskLoader;

import com.talnevex.yocard.ui.tools.ImageUtilities;

public class CheckinShopImageLoader extends AsyncTaskLoader<Bitmap> {

	private static final String TAG = "CheckinShopImageLoader";
	private final Context mContext;
	private String mImageHash;
	private int mWidth;
	private int mHeight;

	public CheckinShopImageLoader(Context context, String imageHash, int width, int height) {
		super(context);
		mContext = context;
		mImageHash = imageHash;
		mWidth = width;
		mHeight = height;
	}

	@Override
	public Bitmap loadInBackground() {
		Bitmap out = null;
		Bitmap sourse = ImageUtilities.remoteLoadBitmapByHashAndStoreToCache(mContext, "full", mImageHash,
				mWidth);
		// When the fetch yields nothing, null is returned and CheckinShopImageFragment clears its
		// ImageView.
		if (sourse != null) {
			out = ImageUtilities.createImageInRect(mContext, sourse, new Rect(
					0, 0, mWidth, mHeight));
		}
		return out;
	}
}
