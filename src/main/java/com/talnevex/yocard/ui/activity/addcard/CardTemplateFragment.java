/*
 * Shows one card template: its name, its description, the client's approval mark, and the front
 * and back images in a CardSwitchView. The template row is read synchronously into mValues in
 * onCreateView, so the image hashes are ready when the posted reloadImages runs. A CursorLoader
 * then reloads the same row and refreshes the text. Images load in two passes: a small low-quality
 * pass (loader ids 20 and 30), followed by a full-width pass (ids 21 and 31) that a low-quality
 * result triggers.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.data.table.TemplatesTable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.view.CardApproveItemView;
import com.talnevex.yocard.ui.view.CardSwitchView;
import com.nineoldandroids.animation.ObjectAnimator;

public class CardTemplateFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "CardTemplateFragment";

    /**
     * Argument holding the template id as a long; both onCreateView and onCreateLoader read it.
     */
    public static final String EXTRA_TEMPLATE_ID = "extra_template_id";
    private static final String EXTRA_IMAGE_QUALITY = "extra_image_quality";
    private static final String EXTRA_IMAGE_WIDTH = "extra_image_width";
    private static final String EXTRA_IMAGE_HASH = "extra_image_hash";
    private static final String EXTRA_ANIMATE = "extra_animate";

    /**
     * Image loader ids are the base plus 0 for the low-quality pass and plus 1 for the full pass.
     * This gives each side and pass its own loader and lets onLoadFinished tell front from back.
     */
    private static final int DATA_LOADER = 1;
    private static final int FRONT_IMAGE_LOADER = 20;
    private static final int BACK_IMAGE_LOADER = 30;

    private TextView mNameView;
    private TextView mDescriptionView;
    private CardSwitchView mCardSwitchView;
    private CardApproveItemView mClientTypeView;
    private View mDescContainer;
    private View mRoot;
    /**
     * Makes the description container's sizing and fade-in happen only once per fragment instance.
     */
    private boolean mDescUpdated = false;
    private boolean mStartAnimation;
    /**
     * Current template row, filled first in onCreateView and replaced on each cursor load.
     */
    private ContentValues mValues = new ContentValues();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment's arguments become the loader arguments, so onCreateLoader can read the
        // template id from them.
        getLoaderManager().initLoader(DATA_LOADER, getArguments(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_create_card, null);
        mDescContainer = mRoot.findViewById(R.id.desc_container);
        // getLong returns 0 when the id is missing, so the query then looks for _id = 0.
        String cardTemplateId = Long.toString(getArguments().getLong(EXTRA_TEMPLATE_ID));
        ProviderHelper.fillRow(mValues, getActivity().getContentResolver(),
                ProviderContract.CardTemplates.CONTENT_URI, null,
                TemplatesTable._id + "=?",
                cardTemplateId);

        mNameView = (TextView) mRoot.findViewById(R.id.name);
        mDescriptionView = (TextView) mRoot.findViewById(R.id.description);
        mCardSwitchView = (CardSwitchView) mRoot.findViewById(R.id.card_switch_view);
        mClientTypeView = (CardApproveItemView) mRoot.findViewById(R.id.card_approval_view);
        mStartAnimation = true;
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted so that it runs after layout, when the card view's measured width can be read for
        // the image size.
        mCardSwitchView.post(new Runnable() {
            @Override
            public void run() {
                reloadImages(true, true);
            }
        });
    }

    /**
     * Grows the description container to fill the space left below the card view. For example, a
     * 1200 px root, a 700 px card view and margins of 20 + 20 give 460; a height of 300 becomes
     * 460, while a larger height is kept. Posted so that the heights are measured first.
     */
    private void postUpdateDescHeight() {
        if (!mDescUpdated) {
            mDescUpdated = true;
            mRoot.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mDescContainer.getLayoutParams();
                    int inviteBlockHeight = mRoot.getHeight() - mCardSwitchView.getHeight()
                            - lp.topMargin - lp.bottomMargin;
                    if (inviteBlockHeight > lp.height) {
                        lp.height = inviteBlockHeight;
                    }
                    mDescContainer.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(mDescContainer, "alpha", 0.0f, 1.0f).start();
                }
            });
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String cardTemplateId = Long.toString(args.getLong(EXTRA_TEMPLATE_ID));
        return new CursorLoader(getActivity(), ProviderContract.CardTemplates.CONTENT_URI,
                null, TemplatesTable._id + "=?", new String[]{cardTemplateId}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mValues.clear();
        // A null or empty cursor leaves mValues cleared and calls clearView.
        if (cursor != null && cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, mValues);
            updateViewFromValues();
        } else {
            clearView();
        }
    }

    private void clearView() {

    }

    private void updateViewFromValues() {
        mNameView.setText(mValues.getAsString(TemplatesTable.name.name()));
        mDescriptionView.setText(mValues.getAsString(TemplatesTable.description.name()));
        postUpdateDescHeight();
        // Finds the client whose server_id matches the template's server_client_id and reads its
        // client_type_id.
        int clientType = ProviderHelper.getFirstInt(getActivity().getContentResolver(), ProviderContract.Clients.CONTENT_URI,
                ClientsTable.client_type_id,
                ClientsTable.server_id + "=?",
                mValues.getAsString(TemplatesTable.server_client_id.name()));

        // client types 0-1: no approval mark, 2-3: approved, 4: not approved
        switch (clientType) {
            case 0:
            case 1:
                mClientTypeView.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
                mClientTypeView.setPositive(true);
                mClientTypeView.setVisibility(View.VISIBLE);
                break;
            case 4:
                mClientTypeView.setPositive(false);
                mClientTypeView.setVisibility(View.VISIBLE);
                break;
            // Any other client type leaves the approval view as it was.
            default:

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    LoaderManager.LoaderCallbacks<Bitmap> mImageLoader = new LoaderManager.LoaderCallbacks<Bitmap>() {

        @Override
        public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
            return new TemplateImageLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
            // Ids 20 and 21 are the front; anything else (30 or 31) is treated as the back.
            boolean isFront = loader.getId() == FRONT_IMAGE_LOADER || loader.getId() == (FRONT_IMAGE_LOADER + 1);
            boolean needAnimation = ((TemplateImageLoader) loader).mAminate;
            mCardSwitchView.setImage(data, isFront, needAnimation);
            mCardSwitchView.showProgress(false);

            // mBadQuality stays true only when the small image was actually loaded; the loader
            // clears it when the full-size image is already cached. Each low-quality result, front
            // or back, posts a full pass that restarts both full-quality loaders.
            if (((TemplateImageLoader) loader).mBadQuality) {
                mCardSwitchView.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadImages(false, false);
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<Bitmap> loader) {

        }
    };

    /**
     * One bundle serves both sides. Only the hash differs, and it is overwritten between the front
     * request and the back request.
     */
    private void reloadImages(boolean loadBadQualityFirst, boolean animate) {
        mCardSwitchView.showProgress(true);
        int imageSize = mCardSwitchView.getMeasureCardWidth();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IMAGE_QUALITY, loadBadQualityFirst);
        args.putBoolean(EXTRA_ANIMATE, animate);
        args.putInt(EXTRA_IMAGE_WIDTH, imageSize);
        args.putString(EXTRA_IMAGE_HASH, mValues.getAsString(TemplatesTable.front_image_hash.name()));
        // Skipped when the fragment is no longer added, since this method runs from posted
        // callbacks that can arrive after detach.
        if (isAdded()) {
            getLoaderManager().restartLoader(
                    FRONT_IMAGE_LOADER + (loadBadQualityFirst ? 0 : 1),
                    args, mImageLoader).forceLoad();
        }

        args.putString(EXTRA_IMAGE_HASH, mValues.getAsString(TemplatesTable.back_image_hash.name()));
        if (isAdded()) {
            getLoaderManager().restartLoader(
                    BACK_IMAGE_LOADER + (loadBadQualityFirst ? 0 : 1),
                    args, mImageLoader).forceLoad();
        }
    }

    static class TemplateImageLoader extends AsyncTaskLoader<Bitmap> {

        /**
         * Width in pixels for the low-quality pass, and the fallback when no measured width was
         * passed.
         */
        private static final int BAD_QUALITY_WIDTH = 100;
        private int mImageWidth;
        private String mTemplateHash;
        private boolean mBadQuality;
        private boolean mAminate;

        public TemplateImageLoader(Context context, Bundle args) {
            super(context);
            mTemplateHash = args.getString(EXTRA_IMAGE_HASH);
            mBadQuality = args.getBoolean(EXTRA_IMAGE_QUALITY);
            mAminate = args.getBoolean(EXTRA_ANIMATE);
            mImageWidth = args.getInt(EXTRA_IMAGE_WIDTH);
        }

        @Override
        public Bitmap loadInBackground() {
            int width = mImageWidth != 0 ? mImageWidth : BAD_QUALITY_WIDTH;
            if (mBadQuality) {
                // skip the low quality pass when the full size image is already cached
                if (TextUtils.isEmpty(
                        ImageUtilities.getCacheImagePath(getContext(), width + mTemplateHash))) {
                    width = BAD_QUALITY_WIDTH;
                } else {
                    mBadQuality = false;
                }
            }
            Bitmap bitmap = ImageUtilities.remoteLoadBitmapByHashAndStoreToCache(getContext(),
                    Integer.toString(width), mTemplateHash, width);
            // The bitmap is post-processed by ImageUtilities into ARGB_4444, and the result may be
            // null.
            Bitmap backBitmap = ImageUtilities.createBitmapWithoutEmptyPixelsByRatio(bitmap,
                    -1,
                    false,
                    Bitmap.Config.ARGB_4444);
            //cutted bitmap size must be width = then logic width of view!!!
            if (backBitmap != null) {
                // Keeps the aspect ratio at the view width, multiplying before dividing: a 100x63
                // bitmap with mImageWidth 720 gives 720*63/100 = 453. Only narrower bitmaps are
                // scaled up; with mImageWidth 0 no scaling happens.
                int height = mImageWidth * backBitmap.getHeight() / backBitmap.getWidth();
                if (backBitmap.getWidth() < mImageWidth) {
                    Bitmap tempBitmap = backBitmap;
                    backBitmap = Bitmap.createScaledBitmap(backBitmap, mImageWidth, height, true);
                    // The intermediate bitmap is recycled, so only the scaled copy is kept.
                    tempBitmap.recycle();
                }
            }
            return backBitmap;
        }
    }
}
