/*
 * Shows a shop image with a spinner on top, loading the bitmap off the main thread. onCreateView
 * builds both views in code. onActivityCreated then starts loader 0 with the fragment's arguments.
 * onCreateLoader sizes the image to the screen width and the check-in map height, taking the image
 * hash from EXTRA_IMAGE_HASH. onLoadFinished shows the result and hides the spinner.
 */
package com.talnevex.yocard.ui.activity.ckekin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talnevex.yocard.R;

public class CheckinShopImageFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bitmap> {
	public static final String EXTRA_IMAGE_HASH = "extra_image_hash";
	private ProgressBar mProgressBar;
	private ImageView mImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mImageView = new ImageView(getActivity());
		// The large progress style is applied through a themed context, because this ProgressBar
		// constructor takes no style resource directly.
		mProgressBar = new ProgressBar(new ContextThemeWrapper(getActivity(), R.style.ProgressBarHolo_Large), null, 0);
		FrameLayout root = new FrameLayout(getActivity());
		root.addView(mImageView);
		// The spinner is added after the image, so the FrameLayout draws it on top until loading
		// ends.
		root.addView(mProgressBar);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startLoadingImage();
	}

	private void startLoadingImage() {
		// CheckinShopImageLoader does not override onStartLoading, so loadInBackground would never
		// run without forceLoad.
		getLoaderManager().initLoader(0, getArguments(), this).forceLoad();
	}

	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDimensionPixelSize(R.dimen.checkin_map_height);
		return new CheckinShopImageLoader(getActivity(), getArguments().getString(EXTRA_IMAGE_HASH), width,
				height);
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
		if (bitmap != null) {
			mImageView.setImageBitmap(bitmap);
		} else {
			// A failed load clears the image instead of leaving a stale one, and the spinner is
			// hidden in both cases.
			mImageView.setImageDrawable(null);
		}
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {
	}
}
