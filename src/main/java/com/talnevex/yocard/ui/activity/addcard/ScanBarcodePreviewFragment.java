/*
 * Keeps a scaled preview of the card front in an image view while the card is edited. Once the
 * activity is created, and again each time the activity reports a card change, a runnable is
 * posted with a delay. That runnable starts a background task, which asks AddCardActivity for the
 * front bitmap, scales it to card proportions and hands it back to the UI thread. A card change
 * also passes the card's barcode format to setBarcodeFilter.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.UserCard;

public class ScanBarcodePreviewFragment extends BaseBarcodeFragment implements AddCardActivity.OnCardChangetListener {
    private static final String TAG = ScanBarcodePreviewFragment.class.getSimpleName();

    private ImageView mBarcodeImageView;

    public static Fragment newInstance(int step, boolean isEditMode) {
        ScanBarcodePreviewFragment f = new ScanBarcodePreviewFragment();
        Bundle args = new Bundle();
        args.putInt("step", step);
        args.putBoolean("edit_mode", isEditMode);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_add_card_barcode_preview_fragment, null, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBarcodeImageView = (ImageView) getView().findViewById(R.id.barcode_image);
        // The first preview is built 500 ms after the views exist, not at once.
        mBarcodeImageView.postDelayed(mUpdateCardPreview, 500);
    }

    Runnable mUpdateCardPreview = new Runnable() {
        @Override
        public void run() {
            new MakePreviewImageTask().execute();
        }
    };

    @Override
    public void onCardChanged() {
        if (mBarcodeImageView != null) {
            // Each change queues another run after 300 ms. mBarcodeImageView is null until
            // onActivityCreated, so changes reported before then only update the barcode filter.
            mBarcodeImageView.postDelayed(mUpdateCardPreview, 300);
        }

        UserCard userCard = ((AddCardActivity) getActivity()).getUserCard();
        setBarcodeFilter(userCard.barcodeFormat);
    }

    class MakePreviewImageTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            // If the fragment is detached before the task runs, the task returns null, which
            // onPostExecute ignores.
            if (!isAdded()) {
                return null;
            }

            int dstWidth = getResources().getDimensionPixelSize(R.dimen.card_favorite_width);
            // The height comes from dividing the width by the card aspect ratio. For example, a
            // 317 px width gives 317 / 1.5858 ≈ 199.9, which the cast truncates to 199 px.
            int dstHeight = (int) (dstWidth / 1.585772508336421); // CR-80 standard

            Bitmap createFrontBitmap = ((AddCardActivity) getActivity()).createFrontBitmap();
            Bitmap bitmap = Bitmap.createScaledBitmap(createFrontBitmap, dstWidth, dstHeight, true);
            createFrontBitmap.recycle();
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            // The result is shown only while the fragment is still added and visible, since that
            // can change while the task runs; otherwise it is dropped.
            if (result != null && isAdded() && isVisible()) {
                mBarcodeImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        mBarcodeImageView.setImageBitmap(result);
                    }
                });
            }
        }
    }
}
