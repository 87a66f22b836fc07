/*
 * Runs a three-page wizard that builds one UserCard and stores it. The card's front and back image
 * URIs point at fixed temp files in the internal or external cache, chosen by
 * Config.storeToSdCard. The pages fill in the shared card through getUserCard; their order depends
 * on whether the card is added by barcode or by photo. saveCardWithBlocking starts SaveTask, whose
 * saveCard validates the card, writes both sides as PNGs under a timestamped name and inserts the
 * card through CardsDbHelper. Validation failures surface as RemoteException messages and may move
 * the pager to the page at fault. Client changes and loader results refresh the barcode preview
 * page through mCardPreviewListener.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.tools.ImageHelper;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.Preferences;
import com.talnevex.yocard.util.QrUtils;
import com.google.zxing.BarcodeFormat;
import com.viewpagerindicator.CustomCirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddCardActivity extends BaseEditCardActivity implements SelectRetailerFragment.ClientChangedListener {

    private static final String TAG = AddCardActivity.class.getSimpleName();

    public static final String EDIT_MODE = "edit_mode";

    public static final String STEP_KEY = "step";
    /**
     * Equals the three pages the adapter's getCount returns.
     */
    public static final int LAST_STEP = 3;
    /**
     * Holds ADD_BY_BARCODE or ADD_BY_PHOTO; when absent, onCreate falls back to barcode mode.
     */
    private static final String EXTRA_ADD_BY = "add_by";
    private static final String EXTRA_CARD_ID = "extra_card_id";

    public static final int ADD_BY_BARCODE = 0;
    public static final int ADD_BY_PHOTO = 1;

    /**
     * Card under construction, shared with every wizard page and written to the database by
     * saveCard.
     */
    private UserCard mUserCard;

    private PageIndicator mIndicator;
    private AddCardFragmentAdapter mAdapter;

    private final int GET_BRANCH = 1;
    private ViewPager mPager;

    private BitmapDrawable mBacgroundFon;
    private int mAddByType;

    /**
     * Chooses the external or internal cache for temp photos and the external or internal files
     * dir for final images, and is passed to insertUserCard as 1 or 0.
     */
    private boolean saveToSd;

    /**
     * Assigned only when the adapter creates the barcode preview page, so it stays null in photo
     * mode and before that page exists.
     */
    public OnCardChangetListener mCardPreviewListener;

    /**
     * Bundle keys for the text fields and client id. Photos are not in the bundle: they stay in
     * the temp files because deleteTmpFiles runs only on a fresh start.
     */
    private static final String SAVE_CARD_CLIENT_ID = "save_card_client_id";
    private static final String SAVE_CARD_BARCODE = "save_card_barcode";
    private static final String SAVE_CARD_DESCRIPTION = "save_card_description";
    private static final String SAVE_CARD_NAME = "save_card_name";

    /**
     * Fixed temp file names, so each new wizard session reuses the same two paths.
     */
    private static final String FRONT_CARD_IMAGE = "front_card_image";
    private static final String BACK_CARD_IMAGE = "back_card_image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_card_new);

        mAddByType = getIntent().getIntExtra(EXTRA_ADD_BY, ADD_BY_BARCODE);

        saveToSd = Config.storeToSdCard(this);
        // Temp photos go to the cache dir; the final images go to the files dir in saveImage.
        File cacheDir = saveToSd ? getExternalCacheDir() : getCacheDir();

        mUserCard = new UserCard(BaseCard.Type.USER);
        mUserCard.setFrontImageUri(Uri.fromFile(new File(cacheDir, FRONT_CARD_IMAGE)));
        mUserCard.setBackImageUri(Uri.fromFile(new File(cacheDir, BACK_CARD_IMAGE)));
        // Upload flag read from preferences, defaulting to false.
        mUserCard.setUploadToServer(Preferences.from(this).getBoolean(getString(R.string.preference_key_upload_user_card_to_server), false));

        // Initial image source per mode; saveCard sets it again from the photos that actually
        // exist.
        if (mAddByType == ADD_BY_BARCODE) {
            mUserCard.setFrontImageSource(EditCardActivity.ImageSource.Template);
            mUserCard.setBackImageSource(EditCardActivity.ImageSource.Template);
        } else {
            mUserCard.setFrontImageSource(EditCardActivity.ImageSource.Photo);
            mUserCard.setBackImageSource(EditCardActivity.ImageSource.Photo);
        }

        // Restore state
        if (savedInstanceState != null) {
            // Each field is restored only if its key was saved; a client id of 0 counts as no
            // retailer in saveCard.
            if (savedInstanceState.containsKey(SAVE_CARD_CLIENT_ID)) {
                mUserCard.setClientId(savedInstanceState.getInt(SAVE_CARD_CLIENT_ID, 0));
            }
            if (savedInstanceState.containsKey(SAVE_CARD_BARCODE)) {
                mUserCard.setBarCode(savedInstanceState.getString(SAVE_CARD_BARCODE));
            }
            if (savedInstanceState.containsKey(SAVE_CARD_DESCRIPTION)) {
                mUserCard.setDescription(savedInstanceState.getString(SAVE_CARD_DESCRIPTION));
            }
            if (savedInstanceState.containsKey(SAVE_CARD_NAME)) {
                mUserCard.setCardName(savedInstanceState.getString(SAVE_CARD_NAME));
            }
        } else {
            // new instance - remove temporary files
            deleteTmpFiles();
        }

        // Pager pages come from AddCardFragmentAdapter.
        mAdapter = new AddCardFragmentAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (CustomCirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // In barcode mode page 1 is the barcode preview, so selecting it refreshes the
                // preview with the current card data.
                if (mAddByType == ADD_BY_BARCODE && arg0 == 1) {
                    if (mCardPreviewListener != null) {
                        mCardPreviewListener.onCardChanged();
                    }
                }
            }

        });

        getResources().getDisplayMetrics();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_CARD_CLIENT_ID, mUserCard.getClientId());
        outState.putString(SAVE_CARD_BARCODE, mUserCard.getBarCode());
        outState.putString(SAVE_CARD_DESCRIPTION, mUserCard.getDescription());
        outState.putString(SAVE_CARD_NAME, mUserCard.getCardName());
        super.onSaveInstanceState(outState);
    }

    public UserCard getUserCard() {
        return mUserCard;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Deletes the two temp photo files if present; the result of delete is ignored.
     */
    private void deleteTmpFiles() {
        File frontFile = new File(mUserCard.getFrontImageUri().getPath());
        if (frontFile.exists()) {
            frontFile.delete();
        }

        File backFile = new File(mUserCard.getBackImageUri().getPath());
        if (backFile.exists()) {
            backFile.delete();
        }
    }

    public void onClick(View v) {
    }

    /**
     * Moves forward one page with animation; ViewPager keeps the index within the page count.
     */
    public void nextStep() {
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
    }

    /**
     * The button is re-enabled after 500 ms whether or not the save has finished, which only stops
     * rapid double taps.
     */
    public void saveCardWithBlocking(final View v) {

        v.setEnabled(false);
        new SaveTask(this, R.string.card_saving).execute();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (v != null) {
                    v.setEnabled(true);
                }
            }
        }, 500);
    }

    /**
     * Checks run in this order: something to save, allowed barcode characters, chosen retailer,
     * barcode format from the client, EAN-13 checksum. Then it writes images and inserts the card.
     * It returns true or throws RemoteException with a user-facing message. Pager changes go
     * through runOnUiThread.
     */
    public boolean saveCard() throws RemoteException {

        final boolean hasBarcode = !TextUtils.isEmpty(mUserCard.getBarCode());
        final boolean hasFrontPhoto = (new File(mUserCard.getFrontImageUri().getPath()).exists());
        final boolean hasBackPhoto = (new File(mUserCard.getBackImageUri().getPath()).exists());

        // With no barcode and no photo on either side, the pager moves to page 1 (if not already
        // there) and any barcode field error is cleared before throwing.
        if (!(hasBarcode || hasFrontPhoto || hasBackPhoto)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mPager.getCurrentItem() != 1) {
                        mPager.setCurrentItem(1, true);
                        if (mAddByType == ADD_BY_BARCODE) {
                            EditText barc = (EditText) findViewById(R.id.barcode);
                            if (barc != null) {
                                barc.setError(null);
                            }
                        }
                    }
                }
            });
            throw new RemoteException(getString(R.string.add_card_image_not_seted));
        }

        // Only a non-empty barcode is checked against barcodeIsNotValid.
        if (hasBarcode && (barcodeIsNotValid(mUserCard.getBarCode()))) {
            throw new RemoteException(getString(R.string.add_card_barcode_not_valid));
        }

        // Both 0 (the restore default) and -1 mean no retailer; the pager returns to page 0 and
        // any error on the branch view is cleared.
        if (mUserCard.clientId == -1 || mUserCard.clientId == 0) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mPager.getCurrentItem() != 0) {
                        mPager.setCurrentItem(0, true);
                        TextView v = (TextView) findViewById(R.id.branch);
                        if (v != null) {
                            v.setError(null);
                        }
                    }
                }
            });
            throw new RemoteException(getString(R.string.alert_add_card_retailer_empty));
        }

        // check the barcode type from clients
        if (mUserCard.clientId != -1 && mUserCard.clientId != 0
                && (mUserCard.barcodeFormat == null || mUserCard.barcodeFormat == BarcodeFormat.CODE_39)) {
            // Reads the barcodeTypeId column of the chosen client row and maps it to a zxing
            // format. This runs only when the card has no format or CODE_39, so another scanned
            // format is kept.
            int barcodeType = ProviderHelper.getMax(getContentResolver(), ProviderContract.Clients.CONTENT_URI,
                    ClientsTable.barcodeTypeId, ClientsTable._id + "=?", Integer.toString(mUserCard.clientId));
            BarcodeFormat clientBarcodeFormat = BaseCard.BarcodeType.byCode(barcodeType).format();
            if (mUserCard.barcodeFormat != clientBarcodeFormat) {
                mUserCard.barcodeFormat = clientBarcodeFormat;
            }
        }

        // check the EAN_13 checksum
        if (hasBarcode && mUserCard.barcodeFormat != null && mUserCard.barcodeFormat == BarcodeFormat.EAN_13) {
            // An EAN-13 code needs exactly 13 characters and a valid check digit. For
            // 4006381333931, the first twelve digits weighted 1,3,1,3,… sum to 89, and (10 − 89 %
            // 10) % 10 = 1 matches the last digit. A 12-digit code fails on length alone.
            String barCode = mUserCard.getBarCode();
            if (barCode.length() != 13 || !QrUtils.checkStandardUPCEANChecksum(barCode)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mPager.getCurrentItem() != 1) {
                            mPager.setCurrentItem(1, true);
                            if (mAddByType == ADD_BY_BARCODE) {
                                EditText barc = (EditText) findViewById(R.id.barcode);
                                if (barc != null) {
                                    barc.setError(null);
                                }
                            }
                        }
                    }
                });
                throw new RemoteException(getString(R.string.add_card_barcode_not_valid));
            }
        }

        // Base name for both image files; saveImage appends "f" or "b", giving user_card_<millis>f
        // and user_card_<millis>b.
        final String filename = "user_card_" + Long.toString(System.currentTimeMillis());

        mUserCard.setImage(filename);

        // With no photos, both sides are rendered from the client template. Otherwise each side is
        // processed from its photo, and a side without a photo falls back to the template in
        // createCardImageFromUri.
        if (!hasFrontPhoto && !hasBackPhoto) {
            // Front bitmap
            Bitmap frontBitmap = createFrontBitmap();
            saveImage(frontBitmap, true);

            // Back bitmap
            Bitmap backBitmap = createBackBitmap();
            saveImage(backBitmap, false);

            mUserCard.setFrontImageSource(EditCardActivity.ImageSource.Template);
            mUserCard.setBackImageSource(EditCardActivity.ImageSource.Template);

        } else {
            createCardImageFromPhoto();
            mUserCard.setFrontImageSource(EditCardActivity.ImageSource.Photo);
            mUserCard.setBackImageSource(EditCardActivity.ImageSource.Photo);
        }

        // Any exception from the insert leaves cardId at -1, which is reported as the add error
        // below.
        long cardId = -1;
        try {
            Uri uri = CardsDbHelper.insertUserCard(getContentResolver(), mUserCard, saveToSd ? 1 : 0);
            cardId = ContentUris.parseId(uri);
        } catch (SQLException e) {
            Utils.logError(TAG, "saveCard", e);
        } catch (Exception e) {
            Utils.logError(TAG, "saveCard", e);
        }

        if (cardId == -1) {
            throw new RemoteException(getString(R.string.add_card_screen_err_add));
        }

        deleteTmpFiles();

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back steps the pager back one page; only on the first page does it delete the temp
        // photos and leave.
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        } else {
            deleteTmpFiles();
            super.onBackPressed();
        }
    }

    /**
     * Allows letters, digits, '-', '.', space, '*', '$', '/', '+' and '%', 1 to 80 characters, and
     * the whole string must match: "ABC-123" passes, "abc_1" fails on the underscore.
     */
    private boolean barcodeIsNotValid(String barCode) {
        String pttn = "[a-zA-Z0-9-. *$/+%]{1,80}";

        Pattern p = Pattern.compile(pttn);
        Matcher m = p.matcher(barCode);

        return !m.matches();
    }

    /**
     * Writes the bitmap as PNG into the files dir as the card image name plus "f" or "b", then
     * recycles it. A null bitmap or a failed open writes nothing and does not stop saveCard from
     * inserting the card.
     */
    private void saveImage(Bitmap bitmap, boolean isFront) {
        if (bitmap != null) {
            String filename = mUserCard.getImage();
            File dirToSave;
            if (!saveToSd) {
                dirToSave = getFilesDir();
            } else {
                dirToSave = getExternalFilesDir(null);
            }

            File f = new File(dirToSave, filename + (isFront ? "f" : "b"));
            FileOutputStream frontFos = null;
            try {
                frontFos = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                Utils.logError(TAG, "createCardImageByBarcode", e);
            }

            if (frontFos != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, frontFos);
                bitmap.recycle();

                try {
                    frontFos.close();
                } catch (IOException e) {
                    Utils.logError(TAG, "createCardImageByBarcode", e);
                }
            }
        }
    }

    private void createCardImageFromPhoto() {
        createCardImageFromUri(mUserCard.getFrontImageUri(), true);
        createCardImageFromUri(mUserCard.getBackImageUri(), false);
    }

    /**
     * Reads a scaled copy of the temp photo and rounds its corners by card_corner_radius, keeping
     * the unrounded original on OutOfMemoryError. A missing photo is replaced by that side's
     * template bitmap. The temp file is deleted after the image is saved.
     */
    private void createCardImageFromUri(Uri imageUri, boolean isFront) {
        int roundPx = getResources().getDimensionPixelSize(R.dimen.card_corner_radius);

        Bitmap bitmap = null;
        File imageFile = new File(imageUri.getPath());
        if (imageFile.exists()) {
            Bitmap original = ImageUtilities.readScaledBitmap(imageFile.getPath());

            if (original != null) {
                try {
                    bitmap = ImageHelper.getRoundedCornerBitmap(original, roundPx);
                    original.recycle();
                } catch (OutOfMemoryError e) {
                    Utils.logError("getRoundedCornerBitmap", e.getMessage());
                    bitmap = original;
                }
            }
        } else {
            if (isFront) {
                bitmap = createFrontBitmap();
            } else {
                bitmap = createBackBitmap();
            }

        }

        saveImage(bitmap, isFront);

        imageFile.delete();
    }

    /**
     * Starts the wizard with the add mode in EXTRA_ADD_BY and the card id in EXTRA_CARD_ID.
     */
    public static void show(Context context, int cardId, int type) {
        Intent intent = new Intent(context, AddCardActivity.class);
        intent.putExtra(EXTRA_ADD_BY, type);
        if (cardId != -1 || cardId != 0) {
            intent.putExtra(EXTRA_CARD_ID, cardId);
        }
        context.startActivity(intent);

    }

    public static void showByBarcode(Context context, int cardId) {
        show(context, cardId, ADD_BY_BARCODE);

    }

    /**
     * -1 stands for no existing card.
     */
    public static void showByBarcode(Context context) {
        showByBarcode(context, -1);

    }

    public static void showByPhoto(Context context) {
        show(context, -1, ADD_BY_PHOTO);

    }

    @Override
    public void onClientChanged(int id) {
        loadFrontAndBackTemplate(id);
        if (mCardPreviewListener != null) {
            mCardPreviewListener.onCardChanged();
        }

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (mCardPreviewListener != null) {
            mCardPreviewListener.onCardChanged();
        }

    }

    /**
     * Implemented by the barcode preview page so the activity can ask it to redraw.
     */
    protected interface OnCardChangetListener {
        void onCardChanged();

    }

    protected Bitmap createFrontBitmap() {
        return ImageUtilities.createFrontBitmapFromTemplate(this, mUserCard);
    }

    protected Bitmap createBackBitmap() {
        return ImageUtilities.createBackBitmapFromTemplate(this, mUserCard);
    }

    /**
     * Page 0 selects the retailer. In barcode mode pages 1 and 2 are barcode preview and photo; in
     * photo mode they are photo and barcode scan. Each fragment gets step = position + 1.
     */
    class AddCardFragmentAdapter extends FragmentPagerAdapter {
        public AddCardFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            final int step = position + 1;
            if (step == 1) {
                f = SelectRetailerFragment.newInstance(step, false);
            } else if (step == 2) {
                if (mAddByType == ADD_BY_BARCODE) {
                    f = ScanBarcodePreviewFragment.newInstance(step, false);
                    // The listener is set only when this adapter creates the page; a fragment that
                    // FragmentPagerAdapter reuses does not pass through getItem.
                    mCardPreviewListener = (OnCardChangetListener) f;
                } else {
                    f = TakePhotoFragment.newInstance(step, false);
                }

            } else {
                if (mAddByType == ADD_BY_BARCODE) {
                    f = TakePhotoFragment.newInstance(step, false);
                } else {
                    f = ScanBarcodeFragment.newInstance(step, false);
                }
            }

            return f;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Runs saveCard through loadRemotely and closes the activity when it returns true; saveCard
     * either returns true or throws.
     */
    public class SaveTask extends UiBlockingAsyncTask<Boolean> {

        public SaveTask(Context context, int textId) {
            super(context, textId);
        }

        @Override
        protected Boolean loadRemotely() throws RemoteException {
            return saveCard();
        }

        @Override
        protected void onResult(Boolean result) {
            if (result) {
                finish();
            }
        }

    }

}
