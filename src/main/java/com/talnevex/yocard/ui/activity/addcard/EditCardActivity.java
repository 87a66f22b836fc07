/*
 * Runs the screen that creates a new user loyalty card or edits a stored one. The card is loaded
 * by the id in the launching intent, or built fresh with timestamp-based image names and Template
 * sources. Each side's image is held in a working file under the chosen storage directory. That
 * image is either a template preview drawn off the UI thread by MakePreviewImageTask, or a photo
 * captured or picked and cropped through MakeAndCropImage and read back in onActivityResult. Edits
 * to the name are debounced through mHandler into a black-list lookup that sets clientTypeId, and
 * clientTypeId drives the approval view. Save validates the form, then SaveTask runs saveCard,
 * which renders the final PNGs, hashes them, writes the card through the content provider, clears
 * caches and working files, and starts a sync.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BlackListTable;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.activity.help.HelpLayerActivity;
import com.talnevex.yocard.ui.activity.retailer.ClientsListActivity;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.sync.OneTask;
import com.talnevex.yocard.ui.tools.FileUtils;
import com.talnevex.yocard.ui.tools.HashUtils;
import com.talnevex.yocard.ui.tools.ImageHelper;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.CardApproveItemView;
import com.talnevex.yocard.ui.view.CardSwitchView;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.util.DeviceHelper;
import com.talnevex.yocard.util.Preferences;
import com.google.android.cropimage.MakeAndCropImage;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All edits go into the single mUserCard instance, and mUserCard is the only model read when the
 * screen is saved or recreated.
 */
@SuppressWarnings("UnusedDeclaration")
public class EditCardActivity extends BaseEditCardActivity implements View.OnClickListener {

    private static final boolean SHOW_HELP_ON_START = false;
    /**
     * Request codes for results; CROP_FROM_CAMERA is handled in onActivityResult and takes the
     * side from EXTRA_IS_FRONT_IMAGE in the returned intent.
     */
    private static final int PICK_FROM_CAMERA = 2;
    private static final int CROP_FROM_CAMERA = 3;
    /**
     * Read from the crop result intent; when absent, the result is applied to the front image.
     */
    public static final String EXTRA_IS_FRONT_IMAGE = "is_front_image";
    private static final boolean SAVE_TO_CACHE = false;
    private final static String TAG = EditCardActivity.class.getSimpleName();
    /**
     * Int extra written by showForResult and read in onCreate, where -1 stands for no card id.
     */
    private static final String EXTRA_CARD_ID = "extra_card_id";
    /**
     * File names of the two working copies in the storage directory, so every editing session
     * reuses the same two files.
     */
    private static final String FRONT_CARD_IMAGE = "front_card_image";
    private static final String BACK_CARD_IMAGE = "back_card_image";
    /**
     * State keys written in onSaveInstanceState; onCreate reads back the image URI and source keys
     * and SAVE_IMAGE_STATE, and parses each source with ImageSource.valueOf, so it must hold an
     * enum constant name.
     */
    private static final String SAVE_CARD_CLIENT_ID = "save_card_client_id";
    private static final String SAVE_CARD_DESCRIPTION = "save_card_description";
    private static final String SAVE_CARD_NAME = "save_card_name";
    private static final String SAVE_CARD_BARCODE = "save_card_barcode";
    private static final String SAVE_CARD_FRONT_IMAGE_URI = "save_card_front_image_uri";
    private static final String SAVE_CARD_BACK_IMAGE_URI = "save_card_back_image_uri";
    private static final String SAVE_CARD_FRONT_IMAGE_NAME = "save_card_front_image_name";
    private static final String SAVE_CARD_BACK_IMAGE_NAME = "save_card_back_image_name";
    private static final String SAVE_CARD_FRONT_IMAGE_SOURCE = "save_card_front_image_source";
    private static final String SAVE_CARD_BACK_IMAGE_SOURCE = "save_card_back_image_source";
    private EditText mNameEditText;
    private EditText mBarcodeEditText;
    private EditText mDescEditText;
    private UserCard mUserCard;
    private CardSwitchView mCardSwitchView;
    private CardApproveItemView mClientApproveView;
    /**
     * Request code for ClientsListActivity; onClick starts that activity with the literal 1, which
     * matches this value.
     */
    private static final int GET_BRANCH = 1;
    protected static final int QR_COMPLETED_REQUEST_CODE = 5;
    /**
     * Handler message code, separate from the activity request codes because it only travels
     * through mHandler.
     */
    private static final int CHECK_CLIENT_TYPE_MESSAGE = 1;

    /**
     * Created while the activity is constructed, so checkClientType runs on the main thread and
     * may touch views; it exists only to carry the delayed client check.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECK_CLIENT_TYPE_MESSAGE:
                    checkClientType();
                    break;
            }
        }
    };
    /**
     * Set once in onCreate from Config; chooses external or internal app files for both the
     * working copies and the final images, and is stored with the card as 1 or 0.
     */
    private boolean saveToSd;
    private Button mSaveBtn;
    /**
     * Request codes passed to MakeAndCropImage and also kept in mStateRequestCode so a recreated
     * activity knows which side was being cropped.
     */
    private static final int PICK_AND_CROP_FRONT = 4;
    private static final int PICK_AND_CROP_BACK = 6;
    /**
     * Bundle key under which mStateRequestCode is saved.
     */
    private static final String SAVE_IMAGE_STATE = "edit_front_image";


    /**
     * Template means the side is drawn from the card data; Photo means it is read from the cropped
     * image file at the side's URI.
     */
    public static enum ImageSource {
        Template, Photo, File
    }

    /**
     * Keeps the card description in step with the field and, when the back is a template,
     * re-renders the back preview so the preview shows the new text; a photo back is left alone.
     */
    TextWatcher mDescTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            mUserCard.setDescription(editable.toString());
            if (mUserCard.getBackImageSource() == ImageSource.Template) {
                new MakePreviewImageTask(false).execute();
            }
        }
    };

    /**
     * Debounces the black-list check: any pending check is dropped and a new one fires 300 ms
     * later, so typing five letters quickly runs only one check, 300 ms after the last key.
     */
    protected void postCheckClientType() {
        mHandler.removeMessages(CHECK_CLIENT_TYPE_MESSAGE);
        mHandler.sendEmptyMessageDelayed(CHECK_CLIENT_TYPE_MESSAGE, 300);
    }

    /**
     * Drops a pending check so it cannot run while paused; onResume posts a fresh one.
     */
    @Override
    protected void onPause() {
        mHandler.removeMessages(CHECK_CLIENT_TYPE_MESSAGE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.logError(TAG, "###  onResume");
        postCheckClientType();
    }

    /**
     * Maps clientTypeId to the approval view: 0 and 1 hide it, 2 and 3 show it as positive, 4
     * shows it as negative; any other value leaves the view unchanged.
     */
    private void onClientTypeIdChanged() {
        switch (mUserCard.clientTypeId) {
            case 0:
            case 1:
                mClientApproveView.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
                mClientApproveView.setPositive(true);
                mClientApproveView.setVisibility(View.VISIBLE);
                break;
            case 4:
                mClientApproveView.setPositive(false);
                mClientApproveView.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Matches the lower-cased name against the black list with SQL LIKE, so % or _ in the name act
     * as wildcards. A listed name gives 4, and an unlisted or empty name gives 3, so after this
     * call clientTypeId is always 3 or 4.
     */
    private void checkClientType() {
        String clientName = mNameEditText.getText().toString().toLowerCase();
        if (!TextUtils.isEmpty(clientName)) {
            boolean inBackList = ProviderHelper.hasData(getContentResolver(), ProviderContract.BlackListClients.CONTENT_URI,
                    BlackListTable.name + " like ?", clientName);
            if (inBackList) {
                mUserCard.clientTypeId = 4;
            } else {
                mUserCard.clientTypeId = 3;
            }
        } else {
            mUserCard.clientTypeId = 3;
        }
        onClientTypeIdChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_card);
        Utils.LogMessage(TAG, "### onCreate");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_ab_home);

        Intent i = getIntent();
        // -1 when the extra is missing; if the lookup then returns null, a new card is built
        // below.
        int cardId = i.getIntExtra(EXTRA_CARD_ID, -1);
        /* Init variables*/
        saveToSd = Config.storeToSdCard(this);
        File dir;
        if (saveToSd)
            dir = getExternalFilesDir(null);
        else
            dir = getFilesDir();

        mNameEditText = (EditText) findViewById(R.id.name);
        // Fires on every change, including the setText calls below, so the client check always
        // runs after the initial name is set.
        mNameEditText.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                postCheckClientType();
            }
        });
        mClientApproveView = (CardApproveItemView) findViewById(R.id.card_approval_view);
        mUserCard = CardsDbHelper.getUserCard(getContentResolver(), cardId);
        if (mUserCard == null) {
            mUserCard = new UserCard(BaseCard.Type.USER);
            // Base name from the current time in milliseconds; a value of 12345 gives
            // "user_card12345f" and "user_card12345b".
            String filename = "user_card" + System.currentTimeMillis();
            mUserCard.frontFilename = filename + "f";
            mUserCard.backImageName = filename + "b";
            mUserCard.setImage(filename);
            // A new card's URIs already point at the working files, so the copy step below is
            // skipped by its equality check.
            mUserCard.setFrontImageUri(Uri.fromFile(new File(dir, FRONT_CARD_IMAGE)));
            mUserCard.setBackImageUri(Uri.fromFile(new File(dir, BACK_CARD_IMAGE)));
            // Defaults to uploading when the preference has never been set.
            mUserCard.setUploadToServer(Preferences.from(this).getBoolean(
                    getString(R.string.preference_key_upload_user_card_to_server), true));
            mUserCard.setFrontImageSource(ImageSource.Template);
            mUserCard.setBackImageSource(ImageSource.Template);
            mNameEditText.setText("");
            getSupportActionBar().setTitle(getString(R.string.user_card_new_title));
        } else {
            String cardName = mUserCard.getCardName();
            if (!TextUtils.isEmpty(cardName))
                getSupportActionBar().setTitle(getString(R.string.user_card_edit_title, cardName));
            else
                getSupportActionBar().setTitle(getString(R.string.edit));
            mNameEditText.setText(cardName);
        }
        File frontFile = new File(dir, FRONT_CARD_IMAGE);
        File backFile = new File(dir, BACK_CARD_IMAGE);

        // Non -1 only when the activity is being recreated; it then holds the request code of the
        // side whose crop was in progress.
        int imageRequestCode = -1;
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey(SAVE_IMAGE_STATE))
                imageRequestCode = savedInstanceState.getInt(SAVE_IMAGE_STATE, -1);
        // Copies the side's current image into its working file unless it already is that file.
        // The copy is skipped when this side was mid-crop and its file exists, so the file is not
        // overwritten on recreation.
        File uriFrontFile = new File(mUserCard.getFrontImageUri().getPath());
        if ((imageRequestCode != PICK_AND_CROP_FRONT || !uriFrontFile.exists()) && !uriFrontFile.equals(frontFile))
            FileUtils.copyFile(uriFrontFile, frontFile);
        File uriBackFile = new File(mUserCard.getBackImageUri().getPath());
        if ((imageRequestCode != PICK_AND_CROP_BACK || !uriBackFile.exists()) && !uriBackFile.equals(backFile))
            FileUtils.copyFile(uriBackFile, backFile);
        // From here on both URIs point at the working files, unless saved state below replaces
        // them.
        mUserCard.setFrontImageUri(Uri.fromFile(frontFile));
        mUserCard.setBackImageUri(Uri.fromFile(backFile));
        // Saved URIs and sources win over the values derived above, so a photo chosen before
        // recreation is kept.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVE_CARD_FRONT_IMAGE_URI)) {
                mUserCard.setFrontImageSource(ImageSource.valueOf(savedInstanceState.getString(SAVE_CARD_FRONT_IMAGE_SOURCE)));
                mUserCard.setFrontImageUri(Uri.parse(savedInstanceState.getString(SAVE_CARD_FRONT_IMAGE_URI)));
            }
            if (savedInstanceState.containsKey(SAVE_CARD_BACK_IMAGE_URI)) {
                mUserCard.setBackImageSource(ImageSource.valueOf(savedInstanceState.getString(SAVE_CARD_BACK_IMAGE_SOURCE)));
                mUserCard.setBackImageUri(Uri.parse(savedInstanceState.getString(SAVE_CARD_BACK_IMAGE_URI)));
            }
        }

        mDescEditText = (EditText) findViewById(R.id.description);
        // The watcher is attached 500 ms after the initial text is set, so filling the field on
        // start, and any text the framework restores within that time, does not re-render the back
        // preview.
        mDescEditText.removeTextChangedListener(mDescTextWatcher);
        mDescEditText.setText(mUserCard.getDescription());
        mDescEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDescEditText.addTextChangedListener(mDescTextWatcher);
            }
        }, 500);

        CheckBox uploadToServerCheckbox = (CheckBox) findViewById(R.id.upload_to_server);
        uploadToServerCheckbox.setChecked(mUserCard.isUploadToServer());
        uploadToServerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mUserCard.setUploadToServer(isChecked);
            }
        });
        mCardSwitchView = (CardSwitchView) findViewById(R.id.card_switch_view);
        mCardSwitchView.setCardActionListener(mFrontCardActionListener, true);
        mCardSwitchView.setCardActionListener(mBackCardActionListener, false);
        // Both previews are sized from mCardSwitchView.getMeasureCardWidth() and run 500 ms after
        // onCreate; Photo sides load their file, and every other source gets a template preview,
        // all animated.
        mCardSwitchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mUserCard.getFrontImageSource() == ImageSource.Photo)
                    setImageFromUri(true, true);
                else
                    new MakePreviewImageTask(true, true).execute();
                if (mUserCard.getBackImageSource() == ImageSource.Photo)
                    setImageFromUri(false, true);
                else
                    new MakePreviewImageTask(false, true).execute();
            }
        }, 500);

        findViewById(R.id.scann_barcode).setOnClickListener(this);
        mSaveBtn = (Button) findViewById(R.id.save);
        mSaveBtn.setOnClickListener(this);
        mBarcodeEditText = (EditText) findViewById(R.id.barcode);
        mBarcodeEditText.setText(mUserCard.getBarCode());
        // Filters run in order: length capped at 80, then upper-cased, then BarcodeFiler, so
        // getText() returns the filtered value.
        mBarcodeEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(80),
                new InputFilter.AllCaps(),
                new BaseBarcodeFragment.BarcodeFiler()
        });
        mBarcodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mUserCard.setBarCode(editable.toString());
                // The format defaults to CODE_39; with a linked client (id not -1 or 0) the
                // client's barcodeTypeId is read instead. Any failure, such as a missing row or a
                // non-numeric value, is logged and keeps CODE_39.
                BaseCard.BarcodeType codeType = BaseCard.BarcodeType.CODE_39;
                if (mUserCard.clientId != -1 && mUserCard.clientId != 0) {
                    try {
                        codeType = BaseCard.BarcodeType.byCode(Integer.parseInt(ProviderHelper.getFirst(getContentResolver(), ContentUris
                                .withAppendedId(ProviderContract.Clients.CONTENT_URI,
                                        mUserCard.clientId), ClientsTable.barcodeTypeId, null)));
                    } catch (Exception e) {
                        Utils.logError(TAG, e);
                    }
                }
                mUserCard.barcodeFormat = codeType.format();
            }
        });
        /* Hide the photo button if camera is not available */
        if (!DeviceHelper.isCameraAvailable(this)) {
            mCardSwitchView.hidePhotoButton();
        }
    }

    private void showHelp() {
        HelpLayerActivity.show(this, getString(R.string.help_at_start_create_new_card), TAG, true);
    }

    /**
     * Up finishes the screen; super still decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateClientType() {
    }

    /**
     * Requires non-null URIs and sources, since both are turned into strings; mStateRequestCode is
     * kept so onCreate can protect a crop in progress.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_CARD_CLIENT_ID, mUserCard.getClientId());
        outState.putString(SAVE_CARD_BARCODE, mUserCard.getBarCode());
        outState.putString(SAVE_CARD_DESCRIPTION, mUserCard.getDescription());
        outState.putString(SAVE_CARD_NAME, mUserCard.getCardName());
        outState.putString(SAVE_CARD_FRONT_IMAGE_URI, mUserCard.getFrontImageUri().toString());
        outState.putString(SAVE_CARD_BACK_IMAGE_URI, mUserCard.getBackImageUri().toString());
        outState.putString(SAVE_CARD_FRONT_IMAGE_NAME, mUserCard.getFrontImageName());
        outState.putString(SAVE_CARD_BACK_IMAGE_NAME, mUserCard.getBackImageName());
        outState.putString(SAVE_CARD_FRONT_IMAGE_SOURCE, mUserCard.getFrontImageSource().name());
        outState.putString(SAVE_CARD_BACK_IMAGE_SOURCE, mUserCard.getBackImageSource().name());
        outState.putInt(SAVE_IMAGE_STATE, mStateRequestCode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Request code of the image which is being edited now
     */
    private int mStateRequestCode = -1;

    /**
     * Applies a photo without animation; used for results from crop activities.
     */
    private void setImageFromUri(Boolean isFrontImage) {
        setImageFromUri(isFrontImage, false);
    }

    /**
     * Marks the side as Photo even when no bitmap could be read; the progress indicator is hidden
     * only when an image was shown.
     */
    private void setImageFromUri(Boolean isFrontImage, boolean animate) {
        Bitmap photoBitmap = getBitmapFromUri(isFrontImage);
        if (photoBitmap != null) {
            mCardSwitchView.setImage(photoBitmap, isFrontImage, animate);
            mCardSwitchView.showProgress(false);
        }
        if (isFrontImage) {
            mUserCard.setFrontImageSource(ImageSource.Photo);
        } else
            mUserCard.setBackImageSource(ImageSource.Photo);
    }

    /**
     * Returns null when the file is missing or cannot be read. Otherwise it reads a reduced bitmap
     * and scales it to the card width, keeping the aspect ratio.
     */
    private Bitmap getBitmapFromUri(Boolean isFrontImage) {
        File imageFile = new File(isFrontImage ? mUserCard.getFrontImageUri().getPath() : mUserCard.getBackImageUri().getPath());
        Bitmap bitmap = null;
        if (imageFile.exists()) {
            /*
             * Set the card width depending on device Density
			 */
            int dstWidth = mCardSwitchView.getMeasureCardWidth();
            Bitmap sourse = null;
            try {
                sourse = ImageUtilities.readScaledBitmap(imageFile.getPath(), 2);
            } catch (Exception e) {
                Utils.logError(TAG, e);
            }
            if (sourse != null) {
                // Height is computed in integer math, multiplying first: an 800x500 source at
                // width 400 gives 500*400/800 = 250.
                bitmap = Bitmap.createScaledBitmap(sourse, dstWidth, sourse.getHeight() * dstWidth / sourse.getWidth(), true);
                sourse.recycle();
            }
            if (bitmap == null) {
                bitmap = sourse;
            }
        }
        return bitmap;
    }

    /**
     * Only RESULT_OK is handled, so a cancelled scan, client pick or crop leaves the card
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.LogMessage(TAG, "### onActivityResult");
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GET_BRANCH:
                    // The client id falls back to 0 when the extra is missing, and 0 is treated
                    // elsewhere as having no client.
                    String clientName = data.getExtras().getString("client");
                    int clientId = data.getExtras().getInt("client_id");
                    mNameEditText.setText(clientName);
                    setRetailerImage(ProviderHelper.getField(getContentResolver(), ProviderContract.Clients.CONTENT_URI,
                            ClientsTable.logoHash, Integer.toString(clientId)));
                    mUserCard.setClientId(clientId);
                    mUserCard.setCardName(clientName);
                    // Name and client changed, so a template front is redrawn while a photo front
                    // is kept.
                    if (mUserCard.getFrontImageSource() == ImageSource.Template) {
                        new MakePreviewImageTask(true).execute();
                    }
                    // Defined in the base class; when its loader finishes, onLoadFinished redraws
                    // the template sides.
                    loadFrontAndBackTemplate(clientId);
                    break;
                case QR_COMPLETED_REQUEST_CODE:
                    String barCode = data.getStringExtra("QrCode");
                    String format = data.getStringExtra("extra_format");
                    // setText runs the barcode watcher at once, which sets a format from the
                    // client; the scanner's format is applied after that and so overrides it.
                    mBarcodeEditText.setText(barCode);
                    mUserCard.setBarCode(mBarcodeEditText.getText().toString());
                    if (!TextUtils.isEmpty(format))
                        mUserCard.barcodeFormat = BarcodeFormat.valueOf(format);
                    break;
                // Side comes from the result; the front is assumed when the extra is absent.
                case CROP_FROM_CAMERA:
                    setImageFromUri(data.getBooleanExtra(EXTRA_IS_FRONT_IMAGE, true));
                    break;
                case PICK_AND_CROP_FRONT:
                    setImageFromUri(true);
                    Utils.LogMessage(TAG, "### PICK_AND_CROP_FRONT");
                    break;
                case PICK_AND_CROP_BACK:
                    setImageFromUri(false);
                    Utils.LogMessage(TAG, "### PICK_AND_CROP_BACK");
                    break;
            }
        }
    }

    /**
     * Replaces only the left compound drawable with the client's cached logo, scaled to 35 dp high
     * with its aspect ratio kept. At 2x density that is 70 px, so a 200x100 logo becomes 140x70.
     * An empty hash or a cache miss clears it, and the other three drawables are kept.
     */
    private void setRetailerImage(String clientLogoHash) {
        Drawable[] compoundDrawables = mNameEditText.getCompoundDrawables();
        if (TextUtils.isEmpty(clientLogoHash))
            compoundDrawables[0] = null;
        else {
            FastBitmapDrawable retailerImage = ImageUtilities.getCacheImage(this, clientLogoHash);
            if (retailerImage != null) {
                Bitmap retailerBitmap = retailerImage.getBitmap();
                int dstHeight = Utils.fromDipToPx(this, 35);
                int dstWidth = retailerBitmap.getWidth() * dstHeight / retailerBitmap.getHeight();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(retailerBitmap, dstWidth, dstHeight, true);
                compoundDrawables[0] = new BitmapDrawable(getResources(), scaledBitmap);
            } else
                compoundDrawables[0] = null;
        }
        mNameEditText.setCompoundDrawablesWithIntrinsicBounds(
                compoundDrawables[0],
                compoundDrawables[1],
                compoundDrawables[2],
                compoundDrawables[3]
        );
    }

    /**
     * Deletes whatever files the two URIs point at, which are normally the working copies or the
     * crop targets.
     */
    private void deleteTmpFiles() {
        File frontTmp = new File(mUserCard.getFrontImageUri().getPath());
        if (frontTmp.exists())
            frontTmp.delete();
        File backTmp = new File(mUserCard.getBackImageUri().getPath());
        if (backTmp.exists())
            backTmp.delete();
    }

    /**
     * Runs from SaveTask off the UI thread. It returns true or throws, with a message meant for
     * the user, when nothing to show was given, the barcode fails the pattern, or the database
     * write fails.
     */
    public boolean saveCard() throws RemoteException {

        mUserCard.setCardName(mNameEditText.getText().toString());
        boolean hasBarcode = !TextUtils.isEmpty(mUserCard.getBarCode());
        boolean hasFrontPhoto = new File(mUserCard.getFrontImageUri().getPath()).exists();
        boolean hasBackPhoto = new File(mUserCard.getBackImageUri().getPath()).exists();
        // A card needs a barcode or at least one existing image file on either side.
        if (!hasBarcode && !hasFrontPhoto && !hasBackPhoto)
            throw new RemoteException(getString(R.string.add_card_image_not_seted));
        if (hasBarcode && barcodeIsNotValid(mUserCard.getBarCode()))
            throw new RemoteException(getString(R.string.add_card_barcode_not_valid));
        /*
         * Save all cards as image and prepare sign for POST to the server
		 */
        switch (mUserCard.getFrontImageSource()) {
            // Template sides are drawn from the card data; Photo sides get rounded corners, and
            // the cropped source file is then removed.
            case Template:
                saveImage(ImageUtilities.createFrontBitmapFromTemplate(this, mUserCard), true);
                break;
            case Photo:
                createCardImageFromUri(mUserCard.getFrontImageUri(), true);
                break;
        }
        switch (mUserCard.getBackImageSource()) {
            case Template:
                saveImage(ImageUtilities.createBackBitmapFromTemplate(this, mUserCard), false);
                break;
            case Photo:
                createCardImageFromUri(mUserCard.getBackImageUri(), false);
                break;
        }
        // Hashes the final PNGs written just above, so the directory must match saveImage's
        // choice; a missing file is printed and leaves the earlier hashes as they were.
        try {
            File filesDir;
            if (!saveToSd)
                filesDir = getFilesDir();
            else
                filesDir = getExternalFilesDir(null);
            File frontImageFile = new File(filesDir, mUserCard.getFrontImageName());
            mUserCard.frontImageHash = HashUtils.MD5(new FileInputStream(frontImageFile));
            File backImageFile = new File(filesDir, mUserCard.getBackImageName());
            mUserCard.backImageHash = HashUtils.MD5(new FileInputStream(backImageFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        int result = -1;
        try {
            // An id of 0 or -1 marks a card never stored, which is inserted; the new row id
            // becomes the result. Others are updated, and the updater's return value becomes the
            // result.
            if (mUserCard.id == 0 || mUserCard.id == -1) {
                Uri uri = CardsDbHelper.insertUserCard(getContentResolver(), mUserCard, saveToSd ? 1 : 0);
                result = (int) ContentUris.parseId(uri);
            } else {
                result = CardsDbHelper.updateUserCard(getContentResolver(), mUserCard, saveToSd ? 1 : 0);
            }
        } catch (Exception e) {
            Utils.logError(TAG, "saveCard", e);
        }
        // Both -1 (an exception, already logged) and 0 are reported as a failed save.
        if (result == -1 || result == 0) {
            throw new RemoteException(getString(R.string.add_card_screen_err_add));
        }
        // Cached copies are dropped and image URIs notified so views that show this card reload
        // the new images.
        ImageUtilities.removeCacheCardImage(this, mUserCard.getFrontImageName());
        ImageUtilities.removeCacheCardImage(this, mUserCard.getBackImageName());
        deleteTmpFiles();
        getContentResolver().notifyChange(ProviderContract.Cards.buildImageUri(mUserCard.id, true), null);
        getContentResolver().notifyChange(ProviderContract.Cards.buildImageUri(mUserCard.id, false), null);
        SyncService.syncActions(this, false, SyncEvent.Action.POST_UPDATE_USER_CARDS);
        // Returns the launching intent, which still carries EXTRA_CARD_ID, to the caller.
        setResult(RESULT_OK, getIntent());
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back discards the working files before leaving.
        deleteTmpFiles();
        super.onBackPressed();
    }

    /**
     * True unless the whole string is 1 to 80 characters of letters, digits or "-. *$/+%". "AB-12"
     * passes, and "AB_12" fails on the underscore.
     */
    private boolean barcodeIsNotValid(String barCode) {
        String pttn = "[a-zA-Z0-9-. *$/+%]{1,80}";
        Pattern p = Pattern.compile(pttn);
        Matcher m = p.matcher(barCode);
        return !m.matches();
    }

    /**
     * Writes a PNG named after the side's image name; PNG is lossless, so the 100 has no effect.
     * The bitmap is recycled after writing, so callers must not use it again. If the file cannot
     * be opened, the error is logged and nothing is written.
     */
    private void saveImage(Bitmap bitmap, boolean isFront) {
        File dirToSave;
        if (!saveToSd)
            dirToSave = getFilesDir();
        else
            dirToSave = getExternalFilesDir(null);
        File imageFile = new File(dirToSave, isFront ? mUserCard.getFrontImageName() : mUserCard.getBackImageName());
        FileOutputStream frontFos = null;
        try {
            frontFos = new FileOutputStream(imageFile);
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

    /**
     * A missing cropped file is replaced by the template image. Otherwise the file is read and its
     * corners rounded by the card_corner_radius dimension; if rounding runs out of memory, the
     * unrounded image is saved.
     */
    private void createCardImageFromUri(Uri uri, boolean isFront) {
        int roundPx = getResources().getDimensionPixelSize(R.dimen.card_corner_radius);
        /*
         * Create rounded-corner bitmap for storing in server / Cache
		 */
        Bitmap uotBitmap;
        File imageFile = new File(uri.getPath());
        if (imageFile.exists()) {
            Bitmap source = ImageUtilities.readScaledBitmap(imageFile.getPath());
            try {
                uotBitmap = ImageHelper.getRoundedCornerBitmap(source, roundPx);
                source.recycle();
            } catch (OutOfMemoryError e) {
                Utils.logError("getRoundedCornerBitmap", e.getMessage());
                uotBitmap = source;
            }
        } else {
            /* If cropped file is not created accidentaly create new from template*/
            if (isFront)
                uotBitmap = ImageUtilities.createFrontBitmapFromTemplate(this, mUserCard);
            else
                uotBitmap = ImageUtilities.createBackBitmapFromTemplate(this, mUserCard);
        }
        saveImage(uotBitmap, isFront);
        // The source photo is removed once saved, so the final PNG is the only copy left.
        imageFile.delete();
    }

    /**
     * Launches the editor for cardId; pass an id with no stored card, such as -1, to create a new
     * one.
     */
    public static void showForResult(Activity activity, int cardId, int requestCode) {
        Intent intent = new Intent(activity, EditCardActivity.class);
        intent.putExtra(EXTRA_CARD_ID, cardId);
        activity.startActivityForResult(intent, requestCode);
    }


    public static void showForResult(Fragment fragment, int cardId, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), EditCardActivity.class);
        intent.putExtra(EXTRA_CARD_ID, cardId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        // Runs the client check at once, skipping the debounce, so clientTypeId is current before
        // any click is handled.
        checkClientType();
        switch (v.getId()) {
            case R.id.save:
                // Disabled to block a second save; re-enabled when validation fails or SaveTask
                // reports back.
                mSaveBtn.setEnabled(false);
                boolean isValid = checkCard();
                if (isValid)
                    new SaveTask(this, R.string.card_saving).execute();
                else
                    mSaveBtn.setEnabled(true);
                break;
            case R.id.scann_barcode:
                Intent scanIntent = new Intent(this, CaptureActivity.class);
                startActivityForResult(scanIntent, QR_COMPLETED_REQUEST_CODE);
                break;
            case R.id.branch:
                Intent intent = new Intent(this, ClientsListActivity.class);
                startActivityForResult(intent, 1);
                break;
        }
    }

    /**
     * Needs a name and then a barcode, and stops at the first gap with an error on the field and a
     * toast. So this button always requires a barcode, although saveCard alone would accept an
     * image instead.
     */
    private boolean checkCard() {
        /*
         * Show popup for improving user experience
		 */
        boolean valid = false;
        String name = mNameEditText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            mNameEditText.setError(getString(R.string.add_card_empty_card_name));
            EmoToast.makeText(this, R.string.add_card_empty_card_name, Toast.LENGTH_LONG).show();
        } else {

            String barcode = mBarcodeEditText.getText().toString();
            if (TextUtils.isEmpty(barcode)) {
                mBarcodeEditText.setError(getString(R.string.add_card_empty_barcode));
                EmoToast.makeText(this, R.string.add_card_empty_barcode, Toast.LENGTH_LONG).show();
            } else
                valid = true;
        }
        return valid;
    }

    /**
     * Shows textId while saveCard runs; onResult re-enables the save button and closes the screen
     * on success.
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
            mSaveBtn.setEnabled(true);
            if (result) {
                finish();
            }
        }
    }

    /**
     * Draws one side's template preview in the background and shows it. Once shown, that side's
     * source is set to Template, so clear actions and template refreshes both pass through here.
     */
    class MakePreviewImageTask extends OneTask<Void, Void, Bitmap> {

        private final boolean mIsFrontImage;
        private final boolean mAnimate;

        public MakePreviewImageTask(boolean isFrontImage) {
            this(isFrontImage, false);
        }

        public MakePreviewImageTask(boolean isFrontImage, boolean animate) {
            mIsFrontImage = isFrontImage;
            mAnimate = animate;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            final Context context = EditCardActivity.this;
            Bitmap bitmap;
            if (mIsFrontImage) {
                bitmap = ImageUtilities.createFrontBitmapFromTemplate(context, mUserCard, false);
            } else {
                bitmap = ImageUtilities.createBackBitmapFromTemplate(context, mUserCard, false);
            }
            Bitmap frontdBitmap = null;
            if (bitmap != null) {
                // The template is scaled to the measured card width, keeping its aspect ratio.
                int dstWidth = mCardSwitchView.getMeasureCardWidth();
                int dstHeight = bitmap.getHeight() * dstWidth / bitmap.getWidth();
                frontdBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
                bitmap.recycle();
            }
            // When no template bitmap is made, a plain holo_blue_light card is drawn instead; a
            // width of 400 gives 400 / 1.5858, truncated to 252.
            if (frontdBitmap == null) {
                final int dstWidth = mCardSwitchView.getMeasureCardWidth();
                // card aspect ratio (width / height)
                final int dstHeight = (int) (dstWidth / 1.585772508336421);
                frontdBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(frontdBitmap);
                canvas.drawColor(getResources().getColor(R.color.holo_blue_light));
            }
            return frontdBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            mCardSwitchView.setImage(result, mIsFrontImage, mAnimate);
            mCardSwitchView.showProgress(false);
            if (mIsFrontImage)
                mUserCard.setFrontImageSource(ImageSource.Template);
            else
                mUserCard.setBackImageSource(ImageSource.Template);
        }
    }

    /**
     * Makes the crop write its output to the side's current URI, and records which side is being
     * edited so onSaveInstanceState can keep it.
     */
    private void makePhotoAndCrop(boolean isFrontImage) {
        Uri imageUri;
        if (isFrontImage)
            imageUri = mUserCard.getFrontImageUri();
        else
            imageUri = mUserCard.getBackImageUri();
        mStateRequestCode = isFrontImage ? PICK_AND_CROP_FRONT : PICK_AND_CROP_BACK;
        MakeAndCropImage.startForResult(this, imageUri, 1, mStateRequestCode);

    }

    /**
     * Same as makePhotoAndCrop except for the second integer argument passed to MakeAndCropImage.
     */
    private void pickPhotoAndCrop(boolean isFrontImage) {
        Uri imageUri;
        if (isFrontImage)
            imageUri = mUserCard.getFrontImageUri();
        else
            imageUri = mUserCard.getBackImageUri();
        mStateRequestCode = isFrontImage ? PICK_AND_CROP_FRONT : PICK_AND_CROP_BACK;
        MakeAndCropImage.startForResult(this, imageUri, 2, mStateRequestCode);
    }

    /**
     * Front actions: gallery and camera start the crop flow, while clear redraws the template,
     * which turns the side back to Template.
     */
    CreateCardImageView.CreateCardImageListener mFrontCardActionListener = new CreateCardImageView.CreateCardImageListener() {

        @Override
        public void onPickFromGalary() {
            pickPhotoAndCrop(true);
        }

        @Override
        public void onMakePhoto() {
            makePhotoAndCrop(true);
        }

        @Override
        public void onClear() {
            new MakePreviewImageTask(true).execute();
        }
    };

    /**
     * Back-side counterpart of mFrontCardActionListener.
     */
    CreateCardImageView.CreateCardImageListener mBackCardActionListener = new CreateCardImageView.CreateCardImageListener() {

        @Override
        public void onPickFromGalary() {
            pickPhotoAndCrop(false);
        }

        @Override
        public void onMakePhoto() {
            makePhotoAndCrop(false);
        }

        @Override
        public void onClear() {
            new MakePreviewImageTask(false).execute();
        }
    };

    /**
     * No-op base so listeners override only the callback they need.
     */
    abstract static class TextWatcherAdapter implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            // empty implementation
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // empty implementation
        }

        @Override
        public void afterTextChanged(Editable s) {
            // empty implementation
        }
    }

    /**
     * Redraws only the sides still on Template once the base class's loader finishes, so photos
     * are kept.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (mUserCard.getFrontImageSource() == ImageSource.Template) {
            new MakePreviewImageTask(true).execute();
        }
        if (mUserCard.getBackImageSource() == ImageSource.Template) {
            new MakePreviewImageTask(false).execute();
        }
    }
}
