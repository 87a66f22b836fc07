/*
 * Coupon variant of the preview: its image view starts hidden. updateFragment retitles the action
 * bar and, when the template has an ImageHash, loads that image through a loader and reveals it.
 * After a successful claim it opens the main screen's coupon list.
 */
package com.talnevex.yocard.ui.activity.scan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.GetImageByHashRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.scan.ScanTagResultActivity.DataTemplate;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONObject;

public class CouponPreviewFragment extends BasePreviewFragment {

    public static final String TAG = CouponPreviewFragment.class.getSimpleName();
    /**
     * Loader id; initLoader reuses an existing loader with this id instead of creating a new one.
     */
    private static final int TEMPLATE_IMAGR_LOADER = 2;

    private ImageView mCardImageView;

    public static final int REQUEST_CODE_CARD_PREVIEW = 101;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCardImageView = (ImageView) view.findViewById(R.id.card_image);
        mCardImageView.setVisibility(View.GONE);

    }

    /**
     * Follows the same loading path as the card preview, but the image is fetched by hash at the
     * favorite-card width only, with no height passed. forceLoad starts the AsyncTaskLoader.
     */
    private void loadCardImage(final String imageHash) {

        getSherlockActivity().setSupportProgressBarVisibility(true);

        getLoaderManager().initLoader(TEMPLATE_IMAGR_LOADER, null, new LoaderManager.LoaderCallbacks<Bitmap>() {

            @Override
            public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
                AsyncTaskLoader<Bitmap> bitmapLoader = new AsyncTaskLoader<Bitmap>(getActivity()) {

                    @Override
                    public Bitmap loadInBackground() {

                        int width = getActivity().getResources().getDimensionPixelSize(
                                R.dimen.card_favorite_width);
                        Bitmap bitmap = null;
                        try {
                            GetImageByHashRequest imageRequset = new GetImageByHashRequest(imageHash, width);
                            // A RemoteException is logged and leaves the bitmap null.
                            bitmap = imageRequset.exec();
                        } catch (RemoteException e) {
                            Utils.logError(CouponPreviewFragment.TAG, e);
                        }
                        return bitmap;
                    }
                };
                return bitmapLoader;
            }

            @Override
            public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
                // On success the placeholder background is cleared and the view is shown with a
                // fade; on null it stays hidden. The progress bar is hidden either way.
                if (bitmap != null) {
                        mCardImageView.setImageBitmap(bitmap);
                        mCardImageView.setBackgroundDrawable(null);
                        mCardImageView.setVisibility(View.VISIBLE);
                        mCardImageView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                }

                getSherlockActivity().setSupportProgressBarVisibility(false);
            }

            @Override
            public void onLoaderReset(Loader<Bitmap> loader) {

            }


        }).forceLoad();
    }

    @Override
    public void updateFragment(JSONObject dataTemplate, String tag) {
        super.updateFragment(dataTemplate, tag);
        if (dataTemplate != null) {
            getSherlockActivity().getSupportActionBar().setTitle(R.string.coupon_preview_title);
            // The default is null, so both a missing and an empty hash skip the load.
            final String imageHash = dataTemplate.optString(DataTemplate.ImageHash.name(), null);
            if (!TextUtils.isEmpty(imageHash)) {
                loadCardImage(imageHash);
            }

        }
    }

    @Override
    public void startMainActivity(Context context) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setData(MainActivity.Uris.COMMON_COUPONS_URI);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);
    }

}
