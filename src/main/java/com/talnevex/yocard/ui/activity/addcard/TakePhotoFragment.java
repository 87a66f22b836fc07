/*
 * Shows the front and back photo slots of a card being added or edited, filling each slot from the
 * image file whose URI the hosting AddCardActivity's UserCard holds for that side. The
 * isFrontImage field selects the side for every photo helper, so a click handler sets it before
 * starting CropImage, and onActivityResult later reloads that side's file into its ImageView with
 * rounded corners. A separate camera path captures to the side's URI and then opens the cropper on
 * that same file. The step button either advances the activity or saves the card, depending on the
 * step number passed through newInstance.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.ui.tools.FileUtils;
import com.talnevex.yocard.ui.tools.ImageHelper;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;
import com.google.android.cropimage.CropImage;
import com.google.android.cropimage.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class TakePhotoFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = TakePhotoFragment.class.getSimpleName();

    /**
     * Request codes that onActivityResult switches on; they differ so that a camera capture, a
     * crop after capture and a direct pick-and-crop result can be told apart.
     */
    private final int PICK_FROM_CAMERA = 2;
    private final int CROP_FROM_CAMERA = 3;
    private final int PICK_AND_CROP = 4;

    /**
     * Side flag read by takePhoto, cropPhoto, setImageFromUri, getBitmapFromUri and
     * makePhotoAndCrop: true means the front URI and views, false the back ones.
     */
    private boolean isFrontImage;
    private ImageView frontImageView;
    private ImageView backImageView;
    private TextView frontCardTitle;
    private TextView backCardTitle;
    /**
     * Holds only the most recently decoded bitmap, because each setImageFromUri call overwrites
     * it.
     */
    private Bitmap photoBitmap;
    private int mStep;

    private boolean mIsEditMode;
    /**
     * Display size in pixels, read in onActivityCreated and used by cropPhoto as the requested
     * crop output size.
     */
    private int mScreenHeight;
    private int mScreenWidth;


    /**
     * Stores the step and edit flag in the fragment arguments, which onCreate reads back;
     * arguments stay with a fragment when the system recreates it, so these values survive
     * recreation.
     */
    public static Fragment newInstance(int step, boolean editMode) {
        TakePhotoFragment photoFragment = new TakePhotoFragment();
        Bundle args = new Bundle();
        args.putInt("step", step);
        args.putBoolean("edit_mode", editMode);
        photoFragment.setArguments(args);
        return photoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments mStep stays 0, so initStepTitle shows the save label and no extra-step
        // button.
        if (args != null) {
            mStep = args.getInt("step");
            mIsEditMode = args.getBoolean("edit_mode");
        }
        Log.e(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.activity_add_card_photo_fragment, null, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated");
        // getView is non-null here because onCreateView has already returned the inflated layout.
        View view = getView();
        view.findViewById(R.id.front_photo_container).setOnClickListener(this);
        view.findViewById(R.id.back_photo_container).setOnClickListener(this);

        frontCardTitle = (TextView) view.findViewById(R.id.empty_card_front_title);
        backCardTitle = (TextView) view.findViewById(R.id.empty_card_back_title);

        frontCardTitle.setText(Html.fromHtml(getString(R.string.add_card_empty_card_title, getString(R.string.add_card_front))));
        backCardTitle.setText(Html.fromHtml(getString(R.string.add_card_empty_card_title, getString(R.string.add_card_back))));
        frontImageView = (ImageView) view.findViewById(R.id.front_image);
        // Loads any image already stored for each side, setting the flag before each call because
        // setImageFromUri reads it; the flag is left false, meaning the back side.
        isFrontImage = true;
        setImageFromUri();

        backImageView = (ImageView) view.findViewById(R.id.back_image);
        isFrontImage = false;
        setImageFromUri();

        // Screen size is captured only here, so cropPhoto must run after onActivityCreated to
        // request non-zero output dimensions.
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        initStepTitle(view);
    }

    private void initStepTitle(View view) {
        TextView stepOrder = (TextView) view.findViewById(R.id.step_order);
        stepOrder.setText(getString(R.string.add_card_screen_step, mStep));

        TextView stepTitle = (TextView) view.findViewById(R.id.step_title);
        stepTitle.setText(R.string.add_card_screen_photo_title);

        Button stepButton = (Button) view.findViewById(R.id.step_button);
        // Step 1 leads on to the next step; any other step value is treated as the last one and
        // saves. onClick makes the same split.
        if (mStep  == 1) {
            stepButton.setText(R.string.next);
        } else {
            stepButton.setText(R.string.save);
        }
        stepButton.setOnClickListener(this);

        // side step - only for step 2
        if (mStep  == 2) {
            View extraButton = view.findViewById(R.id.extra_step);
            extraButton.setVisibility(View.VISIBLE);
            extraButton.setOnClickListener(this);
        }
    }

    @Override
    public void onPause() {
        System.gc();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Only the bitmap in photoBitmap is recycled; an earlier one replaced by a later
        // setImageFromUri call is left to the garbage collector.
        if (photoBitmap != null) {
            photoBitmap.recycle();
        }
        super.onDestroy();
    }

    /* ----- PHOTO ----- */

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * Asks a camera app to write the full-size photo straight to the current side's URI through
     * EXTRA_OUTPUT; a successful result arrives as PICK_FROM_CAMERA, which onActivityResult turns
     * into cropPhoto on that same file.
     */
    private void takePhoto() {
        AddCardActivity activity = (AddCardActivity) getActivity();
        UserCard userCard = activity.getUserCard();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputUri;
        if (isFrontImage) {
            outputUri = userCard.getFrontImageUri();
        } else {
            outputUri = userCard.getBackImageUri();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        try {
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            // no camera app available: ignored
        } catch (Exception e) {
            // Any other failure to launch the camera shows a short toast instead of propagating.
            Toast.makeText(getActivity(), "Error init camera, try later!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens CropImage on the photo already at the side's path and has it write the crop back to
     * the same URI, so the crop replaces the capture in place. return-data is false and
     * onActivityResult ignores the returned intent, reading the file again through
     * setImageFromUri.
     */
    private void cropPhoto() {
        AddCardActivity activity = (AddCardActivity) getActivity();
        UserCard userCard = activity.getUserCard();

        Intent intent = new Intent(getActivity(), CropImage.class);
        Uri outputUri;
        if (isFrontImage) {
            outputUri = userCard.getFrontImageUri();
        } else {
            outputUri = userCard.getBackImageUri();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        intent.putExtra("image-path", isFrontImage ? userCard.getFrontImageUri().getPath() :
                userCard.getBackImageUri().getPath());
        intent.putExtra("scale", true);
        intent.putExtra("outputX", mScreenHeight);        // width and height swapped
        intent.putExtra("outputY", mScreenWidth);
        // The 155:100 aspect ratio fixes the crop box at about 1.55 wide per 1 high; on a 720x1280
        // portrait screen the requested output is 1280x720, a landscape size.
        intent.putExtra("aspectX", 155);
        intent.putExtra("aspectY", 100);
        startActivityForResult(intent, CROP_FROM_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results are ignored and the slot stays as it was. Each OK case relies on
        // isFrontImage still naming the side that started the request.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_CAMERA:
                    cropPhoto();
                    break;
                case PICK_AND_CROP:
                    setImageFromUri();
                    break;
                case CROP_FROM_CAMERA:
                    setImageFromUri();
                    break;
            }
        }

        // In non-release builds every result, successful or not, also shows the native heap report
        // from Utils.checkNativeHeap.
        if (!Config.isRelease()) {
            Toast.makeText(getActivity(), Utils.checkNativeHeap(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Non-release helper that copies photo01.jpg or photo02.jpg from the app's external files
     * directory into the current side's image path; nothing is copied if the source file is
     * missing.
     */
    private void makeFackePhoto() {
        if (!Config.isRelease()) {
            AddCardActivity activity = (AddCardActivity) getActivity();
            UserCard userCard = activity.getUserCard();
            if (isFrontImage) {
                File srcFile = new File(getActivity().getExternalFilesDir(null), "photo01.jpg");
                if (srcFile.exists()) {
                    FileUtils.copyFile(srcFile, new File(userCard.getFrontImageUri().getPath()));
                }
            } else {
                File srcFile = new File(getActivity().getExternalFilesDir(null), "photo02.jpg");
                if (srcFile.exists()) {
                    FileUtils.copyFile(srcFile, new File(userCard.getBackImageUri().getPath()));
                }
            }
        }
    }

    /**
     * Decodes the current side's file and, if that works, swaps the empty placeholder for the
     * photo: the image becomes visible, its container background turns transparent and the
     * empty-card title is hidden. A missing file leaves the slot untouched.
     */
    private void setImageFromUri() {
        // make rounded corner
        photoBitmap = getBitmapFromUri();

        if (photoBitmap != null) {
            ImageView imageView = isFrontImage ? frontImageView : backImageView;
            imageView.setImageBitmap(photoBitmap);
            imageView.setVisibility(View.VISIBLE);

            View imageContainer = (View) imageView.getParent();
            imageContainer.setBackgroundColor(Color.TRANSPARENT);
            View cardTitle = getView().findViewById(isFrontImage ? R.id.empty_card_front_title : R.id.empty_card_back_title);
            cardTitle.setVisibility(View.GONE);

            // move button to image container
            View buttonContainer = getView().findViewById(isFrontImage ? R.id.front_button_container : R.id.back_button_container);
            // The rules are added to the button container's existing LayoutParams object, pinning
            // it to the top-right corner of the image it now sits over.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonContainer.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, isFrontImage ? R.id.front_image: R.id.back_image);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, isFrontImage ? R.id.front_image: R.id.back_image);
        }
    }

    /**
     * Returns null when the side's file does not exist, otherwise a reduced copy of it with
     * rounded corners.
     */
    private Bitmap getBitmapFromUri() {
        AddCardActivity activity = (AddCardActivity) getActivity();
        UserCard userCard = activity.getUserCard();

        File file = new File(isFrontImage ? userCard.getFrontImageUri().getPath() : userCard.getBackImageUri().getPath());
        Bitmap result = null;
        if (file.exists()) {
            int width = getResources().getDimensionPixelSize(R.dimen.card_favorite_width);
            // The image is read reduced by this factor, and the corner radius is divided by the
            // same factor so the corners keep their size relative to the card: a 40 px radius
            // becomes 10 px. Integer division truncates, so 18 px gives 4.
            int scale = 4;
            Bitmap bitmap = ImageUtilities.readScaledBitmap(file.getPath(), scale);

            int cornerRadius = getActivity().getResources().getDimensionPixelSize(R.dimen.card_corner_radius);
            // If rounding runs out of memory, the reduced bitmap is returned with square corners
            // rather than failing; on success the intermediate bitmap is recycled because only the
            // rounded copy is kept.
            try {
                result = ImageHelper.getRoundedCornerBitmap(bitmap, cornerRadius / scale);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (OutOfMemoryError e) {
                Utils.logError("getRoundedCornerBitmap", e.getMessage());
                result = bitmap;
            }
        }
        return result;
    }

    /**
     * Reads the current side's image through the ContentResolver rather than the file path and
     * uses a fixed 10 px corner radius; a missing stream is logged and yields null, and the stream
     * is closed in every case by the finally block.
     */
    private Bitmap getBitmapFromUri2() {
        AddCardActivity activity = (AddCardActivity) getActivity();
        UserCard userCard = activity.getUserCard();
        InputStream in = null;
        Bitmap result = null;
        try {
            in = getActivity().getContentResolver().openInputStream(
                    isFrontImage ? userCard.getFrontImageUri() : userCard.getBackImageUri());

            //The new size we want to scale to
            int REQUIRED_WIDTH = getActivity().getResources().getDimensionPixelSize(R.dimen.card_favorite_width);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.outWidth = REQUIRED_WIDTH;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);

            int cornerRadius = 10;
            result = ImageHelper.getRoundedCornerBitmap(bitmap, cornerRadius);
            bitmap.recycle();
        } catch (FileNotFoundException e) {
            Utils.logError(TAG, "setImageFromUri: " + e.getMessage());
        } finally {
            Util.closeSilently(in);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.extra_step:
                ((AddCardActivity) getActivity()).nextStep();
                break;
            case R.id.step_button:
                // Matches the label chosen in initStepTitle: step 1 advances, and any other step
                // saves through the activity, passing the clicked button.
                if (mStep == 1) {
                    ((AddCardActivity) getActivity()).nextStep();
                } else {
                    ((AddCardActivity) getActivity()).saveCardWithBlocking(v);
                }
                break;
            case R.id.front_photo_container:
                // The side flag is set first because makePhotoAndCrop and the later result handler
                // both read it.
                isFrontImage = true;
                makePhotoAndCrop();
                break;
            case R.id.back_photo_container:
                isFrontImage = false;
                makePhotoAndCrop();
                break;
        }
    }

    /* ----- utils ----- */

    private void makePhotoAndCrop() {
        // Starts CropImage on the side's URI under PICK_AND_CROP; its OK result only reloads that
        // file, so the displayed photo comes from whatever the cropper leaves at the URI.
        AddCardActivity activity = (AddCardActivity) getActivity();
        UserCard userCard = activity.getUserCard();
        CropImage.startForResult(this,
                isFrontImage ? userCard.getFrontImageUri() : userCard.getBackImageUri(),
                1, PICK_AND_CROP);
    }
}
