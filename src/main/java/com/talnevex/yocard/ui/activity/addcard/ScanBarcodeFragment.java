/*
 * Shows one step of adding a card, in which a scanned barcode value is redrawn as an image. When a
 * result arrives with RESULT_OK and request code 0, the string in the "QrCode" extra is encoded as
 * a CODE_128 barcode. That barcode is centred on a background drawable and shown in the barcode
 * image view, and the empty-state title and placeholder are hidden. mBarcodeImageView must already
 * be set in onActivityCreated, because its size sets the barcode size.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

public class ScanBarcodeFragment extends BaseBarcodeFragment {
    private static final String TAG = ScanBarcodeFragment.class.getSimpleName();

    private ImageView mBarcodeImageView;
    private TextView mBarcodeTitle;

    /**
     * Puts the step number and edit flag into the arguments bundle under "step" and "edit_mode",
     * which the system keeps when it recreates the fragment.
     */
    public static Fragment newInstance(int stepOrder, boolean isEditMode) {
        ScanBarcodeFragment f = new ScanBarcodeFragment();
        Bundle args = new Bundle();
        args.putInt("step", stepOrder);
        args.putBoolean("edit_mode", isEditMode);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_add_card_barcode_fragment, null, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        mBarcodeImageView = (ImageView) view.findViewById(R.id.barcode_image);
        // Clicks on the image go to the onClick this class inherits, since it defines none of its
        // own.
        mBarcodeImageView.setOnClickListener(this);

        mBarcodeTitle = (TextView) view.findViewById(R.id.empty_barcode_title);
        // The title string goes through Html.fromHtml, so markup in the string resource shows as
        // styled text, not literal tags.
        mBarcodeTitle.setText(Html.fromHtml(getString(R.string.add_card_empty_barcode_title)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored, and so is any request code other than 0.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    String barCode = data.getExtras().getString("QrCode");

                    Bitmap barcodeBg = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.bg_scan_barcode_scanned_normal);
                    Bitmap bitmap = null;
                    try {
                        // The barcode size comes from the image view's current layout: three
                        // quarters of its width and half its height. For example, a 400x200 px
                        // view gives a 300x100 px barcode.
                        bitmap = QRCodeEncoder.encodeAsBitmap(barCode, BarcodeFormat.CODE_128,
                                mBarcodeImageView.getWidth() * 3 / 4, mBarcodeImageView.getHeight() / 2);
                        // A new ARGB_8888 bitmap the size of the background is the surface both
                        // images are drawn onto, so the decoded resource itself is not drawn on.
                        Bitmap barcodeImage = Bitmap.createBitmap(barcodeBg.getWidth(), barcodeBg.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(barcodeImage);
                        canvas.drawBitmap(barcodeBg, 0, 0, null);
                        // Centres the barcode on the background. With a 500x300 background and a
                        // 300x100 barcode, the offset is 250-150=100 across and 150-50=100 down;
                        // integer division drops any half pixel.
                        canvas.drawBitmap(bitmap, barcodeBg.getWidth() / 2 - bitmap.getWidth() / 2, barcodeBg.getHeight() / 2 - bitmap.getHeight() / 2, null);
                        mBarcodeImageView.setImageBitmap(barcodeImage);
                        getView().findViewById(R.id.empty_barcode_title).setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.empty_barcode_img).setVisibility(View.INVISIBLE);

                    } catch (WriterException e) {
                        // If encoding fails, the image view and placeholders stay as they were and
                        // only the stack trace is printed.
                        e.printStackTrace();
                    } finally {
                        // Both source bitmaps are recycled after being drawn into barcodeImage,
                        // and this also happens on failure. bitmap is null-checked because it
                        // stays null when encoding throws.
                        barcodeBg.recycle();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    break;
            }
        }
    }

}
