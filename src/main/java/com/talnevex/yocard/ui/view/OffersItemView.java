/*
 * Shows one offer as a grid cell: its name, a "new" marker, an icon for its type, and an image
 * found by hash. bindView reads the offer's columns from a Cursor and, when the image hash
 * changes, starts a LoadImage task. That task checks the image cache, downloads through SyncHelper
 * if needed, and then reads the cache again. mImageHash records the hash the cell currently shows.
 * A finished task whose hash no longer matches it is ignored, so a recycled cell never shows an
 * image from an earlier offer.
 */
package com.talnevex.yocard.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.table.OfferTable;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.tools.ImageUtilities;

/**
 * Displayed offer in grid
 */
public class OffersItemView extends FrameLayout {

    private RoundRectImageView mIconView;
    private ImageView iconType;
    private TextView mName1View;
    private View mNewIndicator;
    private String mImageHash;

    // width to height ratio of the image
    private static final float IMAGE_RATIO = 1.5f;

    public OffersItemView(Context context) { this(context, null); }

    public OffersItemView(Context context, AttributeSet attrs) { this(context, attrs, null); }

    /**
     * Suppresses the lint check on casting the R.id.icon view to RoundRectImageView.
     */
    @SuppressLint("WrongViewCast")
    public OffersItemView(Context context, AttributeSet attrs, Cursor cursor) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.item_offer, this, true);
        mIconView = (RoundRectImageView) findViewById(R.id.icon);
        mIconView.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.coupon_item_image_corner_radius));
        mName1View = (TextView) findViewById(R.id.name);
        iconType = (ImageView) findViewById(R.id.icon_type);
        mNewIndicator = findViewById(R.id.new_indicator);

        // Converts 150 dp to pixels and derives the height from IMAGE_RATIO: at density 2 the
        // width is 300 px and the height 300 / 1.5 = 200 px.
        int w = 150;
        int width = (int)(w * getResources().getDisplayMetrics().density);
        int height = (int)(width / IMAGE_RATIO);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIconView.getLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT; lp.height = height;
    }

    public void bindView(Cursor cursor) {
        mName1View.setText(cursor.getString(cursor.getColumnIndex(OfferTable.name.name())));
        // An isNew value of 0 hides the marker; any other value shows it.
        boolean isChecked = cursor.getInt(cursor.getColumnIndex(OfferTable.isNew.name())) == 0;
        if (isChecked) {
            mNewIndicator.setVisibility(View.GONE);
        } else {
            mNewIndicator.setVisibility(View.VISIBLE);
        }
        int type =  cursor.getInt(cursor.getColumnIndex(OfferTable.type.name()));

        // Type 1 shows the bally icon, 2 the percent icon, and 3 or 4 the coupon icon; any other
        // value leaves the icon from the previous bind.
        switch (type) {
            case 1:
                iconType.setImageResource(R.drawable.bally_active);
                break;
            case 2:
                iconType.setImageResource(R.drawable.percent_icon);
                break;
            case 3:
            case 4:
                iconType.setImageResource(R.drawable.coupon_active);
                break;
        }

        String hash = cursor.getString(cursor.getColumnIndex(OfferTable.imageHash.name()));
        // Skips loading when the hash is empty or unchanged, so rebinding the same offer does not
        // reload. An empty hash shows the placeholder and clears mImageHash.
        if (!TextUtils.isEmpty(hash) && !hash.equals(mImageHash)) {
            mImageHash = hash;
            // Clears the old image so a recycled cell does not show the previous offer while
            // loading.
            mIconView.setImageDrawable(null);

            new LoadImage().execute(mImageHash);
        } else if (TextUtils.isEmpty(hash)) {
            mImageHash = null;
            mIconView.setImageResource(R.drawable.img_empty_coupon);
        }
    }

    private class LoadImage extends AsyncTask<String, Void, Bitmap> {

        private String mRequestedHash;

        /**
         * Runs off the UI thread. A cache miss triggers a download, and only a successful download
         * leads to a second cache read; otherwise null is returned.
         */
        @Override
        protected Bitmap doInBackground(String... imagesID) {
            mRequestedHash = imagesID[0];

            Bitmap image = ImageUtilities.getCachedCouponImage(getContext(), mImageHash);
            if (image == null) {
                if (SyncHelper.loadCouponImage(getContext(), mImageHash)) {
                    image = ImageUtilities.getCachedCouponImage(getContext(), mImageHash);
                }
            }

            return image;
        }

        /**
         * Runs on the UI thread. If the cell was rebound meanwhile, for example from hash A to
         * hash B, the result for A is dropped because A no longer equals mImageHash. A null result
         * shows the empty-coupon placeholder.
         */
        protected void onPostExecute(Bitmap result) {
            if (mRequestedHash == null || !mRequestedHash.equals(mImageHash)) {
                return;
            }
            if (result == null) {
                mIconView.setImageResource(R.drawable.img_empty_coupon);
            } else
                mIconView.setImageBitmap(result);
        }
    }
}
