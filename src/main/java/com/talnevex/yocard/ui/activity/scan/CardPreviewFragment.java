/*
 * Card variant of the preview: it titles the action bar and, once updateFragment gets a template
 * with a CardTemplateId, loads the template's front image through a loader. The image is shown at
 * a fixed width with its aspect ratio kept. After a successful claim it opens the main screen's
 * common cards list. The image view is looked up in onActivityCreated, so updateFragment has to
 * come after that.
 */
package com.talnevex.yocard.ui.activity.scan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.GetImageBitmapFromStreamRequest;
import com.talnevex.yocard.remote.GetImageRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.scan.ScanTagResultActivity.DataTemplate;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONObject;

public class CardPreviewFragment extends BasePreviewFragment {

    public static final String TAG = CardPreviewFragment.class.getSimpleName();
    /**
     * Loader id; initLoader reuses an existing loader with this id instead of creating a new one.
     */
    private static final int TEMPLATE_IMAGR_LOADER = 2;

    private ImageView mCardImageView;

    public static final int REQUEST_CODE_CARD_PREVIEW = 101;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getSherlockActivity().getSupportActionBar().setTitle(R.string.card_preview_title);

        mCardImageView = (ImageView) getView().findViewById(R.id.card_image);

    }

    /**
     * Shows the progress bar, then starts a loader that fetches the image off the main thread.
     * forceLoad is needed because a bare AsyncTaskLoader does not start loading by itself.
     */
    private void loadCardImage(final int cardTemplateId) {

        getSherlockActivity().setSupportProgressBarVisibility(true);

        getLoaderManager().initLoader(TEMPLATE_IMAGR_LOADER, null, new LoaderManager.LoaderCallbacks<Bitmap>() {

            @Override
            public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
                AsyncTaskLoader<Bitmap> bitmapLoader = new AsyncTaskLoader<Bitmap>(getActivity()) {

                    @Override
                    public Bitmap loadInBackground() {

                        // Requests the image at the favorite-card size; a RemoteException is
                        // logged and yields null.
                        int width = getActivity().getResources().getDimensionPixelSize(
                                R.dimen.card_favorite_width);
                        int height = getActivity().getResources().getDimensionPixelSize(
                                R.dimen.card_favorite_height);
                        Bitmap bitmap = null;
                        try {
                            bitmap = new GetImageBitmapFromStreamRequest(cardTemplateId,
                                    GetImageRequest.ImageType.TemplateFront, width, height)
                                    .execute();
                        } catch (RemoteException e) {
                            Utils.logError(CardPreviewFragment.TAG, e);
                        }
                        return bitmap;
                    }
                };
                return bitmapLoader;
            }

            @Override
            public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
                // A null bitmap leaves the view as it is; the progress bar is hidden in both
                // cases.
                if (bitmap != null) {
                    int exactWidth = getResources().getDimensionPixelSize(
                            R.dimen.card_favorite_width);
                    mCardImageView.setImageBitmap(bitmap);
                    final ViewGroup.LayoutParams layoutParams = mCardImageView.getLayoutParams();
                    layoutParams.width = exactWidth;
                    // The height keeps the bitmap's aspect ratio at the fixed width using integer
                    // math: width 300 and a 600x380 bitmap give 300*380/600 = 190.
                    layoutParams.height = exactWidth * bitmap.getHeight() / bitmap.getWidth();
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

            // For card image
            final int cardTemplateId = dataTemplate
                    .optInt(DataTemplate.CardTemplateId.name(), -1);
            // -1 marks a missing CardTemplateId, in which case no image is loaded.
            if (cardTemplateId != -1) {
                loadCardImage(cardTemplateId);
            }
        }
    }


    @Override
    public void startMainActivity(Context context) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setData(MainActivity.Uris.COMMON_CARDS_URI);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);
    }

}
