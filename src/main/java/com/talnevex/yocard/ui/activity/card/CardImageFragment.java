/*
 * Shows one side of a card's image, loaded off the main thread by the nested ImageLoader from the
 * card row at the hosting activity's intent URI. A position argument of 0, or none, selects the
 * front and any other value the back. The loader reads the image path and template type from the
 * card row, then takes discount and loyalty card images from the image cache and reads all others
 * from app storage. onLoadFinished fades the bitmap in and hides the progress indicator that
 * onCreateLoader turned on, and a content observer on the card's image URI reloads the image when
 * that URI is notified.
 */
package com.talnevex.yocard.ui.activity.card;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.drawable.SimpleFadeDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.File;

public class CardImageFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Bitmap> {
    private ImageView mImageView;

    private static final String EXTRA_POSITION = "position";
    private static final String TAG = "CardImageFragment";

    /**
     * The position only decides the side: 0 for the front, anything else for the back.
     */
    public static Fragment newInstance(int position) {
        Fragment frag = new CardImageFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION, position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_image, null);
        mImageView = (ImageView) view.findViewById(R.id.image_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initImageLoader(getLoaderManager(), IMAGE_LOADER);
    }

    /**
     * AsyncTaskLoader does nothing when started, so forceLoad is needed after both initLoader and
     * restartLoader; restarting when a loader already exists gives a fresh load with the current
     * arguments.
     */
    private void initImageLoader(LoaderManager loaderManager, int loaderId) {
        if (loaderManager.getLoader(loaderId) == null) {
            final Loader<Bitmap> imageLoader = loaderManager.initLoader(loaderId, getArguments(), this);
            imageLoader.forceLoad();
        } else {
            final Loader<Bitmap> imageLoader = loaderManager.restartLoader(loaderId, getArguments(), this);
            imageLoader.forceLoad();
        }
    }

    private static final int IMAGE_LOADER = 101;

    @Override
    public void onLoaderReset(Loader<Bitmap> arg0) {
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        // The cast below assumes onCreateLoader always returns an ImageLoader.
        final SimpleFadeDrawable cachedDrawable = new SimpleFadeDrawable(getResources(), bitmap);
        mImageView.setImageDrawable(cachedDrawable);
        // Regular coupons show their image without the view's background.
        if (((ImageLoader) loader).getCardType() == BaseCard.CardTemplateType.RegularCoupon) {
            mImageView.setBackgroundDrawable(null);
        }
        cachedDrawable.startFadeIn();
        // Hides the progress indicator that onCreateLoader showed.
        getSherlockActivity().setSupportProgressBarVisibility(false);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int loaderId, Bundle bundle) {
        getSherlockActivity().setSupportProgressBarVisibility(true);
        final boolean front;
        // A missing argument bundle or position falls back to the front side.
        if (getArguments() == null || !getArguments().containsKey(EXTRA_POSITION)) {
            front = true;
        } else {
            front = getArguments().getInt(EXTRA_POSITION) == 0;
        }
        // The card comes from the activity's intent data, not from the fragment's arguments.
        return new ImageLoader(getActivity(), getActivity().getIntent().getData(), front);
    }

    /**
     * Loads one side of a card image and remembers the card's template type for onLoadFinished.
     */
    static class ImageLoader extends AsyncTaskLoader<Bitmap> {
        private Uri mCardUri;
        private BaseCard.CardTemplateType mType;
        private boolean mFront;

        /**
         * Notifications on the card's image URI reach onContentChanged through this observer until
         * onReset unregisters it.
         */
        final Loader<Bitmap>.ForceLoadContentObserver mObserver;

        public ImageLoader(Context context, Uri uri, boolean front) {
            super(context);
            this.mCardUri = uri;
            this.mFront = front;
            mObserver = new Loader.ForceLoadContentObserver();

            // The observer watches only the image URI for this card and side; changes to other
            // card fields do not reload.
            final Uri imageUri = ProviderContract.Cards.buildImageUri(ContentUris.parseId(uri), front);
            context.getContentResolver().registerContentObserver(imageUri, false, mObserver);
        }

        @Override
        public Bitmap loadInBackground() {
            Bitmap bitmap = null;
            String imagePath = null;
            final Cursor cursor = getContext().getContentResolver().query(mCardUri, null, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The column depends on the side: front_image for the front, BackImage for the
                    // back.
                    imagePath = cursor.getString(cursor.getColumnIndex(mFront ? CardsTable.front_image.name()
                            : CardsTable.BackImage.name()));
                    // The type is set only when the card row is found; without a row the path
                    // stays null and the switch below is skipped.
                    mType = BaseCard.CardTemplateType.byCode(cursor
                            .getInt(cursor
                                    .getColumnIndexOrThrow(CardsTable.card_template_type.name())));
                }
                cursor.close();
            }
            // An empty or missing path returns a null bitmap.
            if (!TextUtils.isEmpty(imagePath)) {
                switch (mType) {
                    case DiscountCard:
                    case LoyaltyCard:
                        // Discount and loyalty cards use the cached image of the favourite type
                        // and return its bitmap, or null when the cache has none.
                        FastBitmapDrawable drawable = ImageUtilities.getCachedCardImage(getContext(), imagePath,
                                ImageUtilities.DrawableType.favorite);
                        if (drawable != null) {
                            bitmap = drawable.getBitmap();
                        }
                        break;
                    default:
                        // Other card types read the file from external or internal app storage,
                        // depending on Config.storeToSdCard.
                        File dir = Config.storeToSdCard(getContext()) ? getContext().getExternalFilesDir(null) : getContext()
                            .getFilesDir();
                        bitmap = ImageUtilities.readScaledBitmap(new File(dir, imagePath).getPath());
                        break;
                }
            }
            return bitmap;
        }

        public BaseCard.CardTemplateType getCardType() {
            return mType;
        }

        @Override
        public void onContentChanged() {
            // Every notification forces a new load, whether or not the loader is started.
            forceLoad();
            Utils.logError(TAG, "ImageLoader -> onContentChanged");
        }

        @Override
        protected void onReset() {
            super.onReset();
            getContext().getContentResolver().unregisterContentObserver(mObserver);
        }
    }
}
