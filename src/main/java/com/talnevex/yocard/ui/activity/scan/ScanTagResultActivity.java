package com.talnevex.yocard.ui.activity.scan;

import android.app.Activity;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.QRHistoryDbHelper;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseQrCode;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.pref.PreferencesProvider;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.ScanTagRequest;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.SplashActivity;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanTagResultActivity extends BaseFragmentActivity {

    /**
     * Intent extra holding the tag text; handleIntent prefers it over the intent's data string.
     */
    public static final String EXTRA_SCANNED_TAG = "extra_scanned_tag";
    /**
     * Request code used by both show methods when they start this activity for a result.
     */
    private static final int REQUEST_CODE_SCANNED_TAG = 12;
    
    /**
     * Loader id; sendScannedTag checks for an existing loader under this id to decide whether to
     * force a new request.
     */
    private static final int SEND_TAG_LOADER = 1;
    /**
     * Bundle key under which onSaveInstanceState keeps mQrHistoryUri, so a recreated activity
     * reuses the existing row instead of inserting another.
     */
    private static final String STATE_QR_HISTORY_URI = "state_qr_history_uri";
    /**
     * Tag text set by handleIntent; null means the intent carried neither the extra nor a data
     * string.
     */
    private String mScannedTag;
    /** The history row of the scanned tag; the preview names its card there once the tag gave one. */
    Uri mQrHistoryUri;
    
    /**
     * Log tag passed to Utils.logError when the request fails.
     */
    protected static final String TAG = "ScanTagResultActivity";
    
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        sUriMatcher.addURI("coupons", "", 0);
        sUriMatcher.addURI("cards", "", 0);
    }
    
    /**
     * Tag kind determined by system 
     */
    public interface TagType {
        /**
         * Values compared with the response's TagType field in onLoadFinished. Card and template
         * tags share one branch, and point tags use another.
         */
        int TEMPLATE_TAG = 1;
        int CARD_TAG = 2;
        int POINT_TAG = 3;
    }
    
    /**
     * Fields of JSONObject DataTemplate.
     */
    enum DataTemplate {
        /**
         * Each constant's name() serves as a JSON key when the DataTemplate object is read, both
         * here and in the fragments it is passed to.
         */
        CanGet, CardTemplateId, Description, Name, SupportMessage, TypeId, 
        ImageHash, CustomNumber, CustomNumberType, RequiresConfirmationCode, NumberOfPoints 
    }
    
    /**
     * Fields of JSONObject DataPoint.
     */
    enum DataPoint { CardGet, LoyaltyProgramId, NumberOfPoints, SupportMessage }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The progress feature has to be requested before any content is set, which is why this
        // call comes ahead of super.onCreate and setContentView.
        requestWindowFeature((long) Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_scan_tag_result);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSupportProgressBarIndeterminate(true);
        
        // Without a logged-in user, a non-empty data string is saved in preferences so the scan
        // can be handled after start-up, and this activity closes in favour of SplashActivity.
        if (User.get() == null) {
            String dataString = getIntent().getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                PreferencesProvider.Application.setScanQrOnStart(this, dataString);
            }
            finish();
            Intent intent = new Intent(ScanTagResultActivity.this, SplashActivity.class);
            startActivity(intent);
            
        } else {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (scheme.equals("yocard") && host.equals("open")) {
                    
                    if (TextUtils.isEmpty(uri.getPath())) {
                        finish();
                        Intent intent = new Intent(ScanTagResultActivity.this, SplashActivity.class);
                        startActivity(intent);
                        return;
                    }
                    
                } else if (scheme.equals("yocard") 
                        && (host.equals("coupons") || host.equals("cards"))) {
                    // Coupon and card links are not tags, so MainActivity is opened instead, with
                    // CLEAR_TOP and either the common coupons URI or the common cards URI as its
                    // data.
                    finish();
                    Intent intent = new Intent(ScanTagResultActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (host.equals("coupons")) {
                        intent.setData(MainActivity.Uris.COMMON_COUPONS_URI);
                    } else {
                        intent.setData(MainActivity.Uris.COMMON_CARDS_URI);
                    }
                    startActivity(intent);
                    return;
                }
            }
            
            handleIntent(getIntent());
            
            // Neither an extra nor a data string was given, so an error toast is shown, nothing is
            // sent and the activity closes.
            if (mScannedTag == null) {
                EmoToast.makeText(this, getString(R.string.err_incorrect_input_data, "Tag"), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                mErrorView = findViewById(R.id.error_view);
                sendScannedTag();
                // A fresh start inserts a history row with SCANNED status. After recreation, the
                // saved URI is restored instead, so the same scan is not recorded twice.
                if (savedInstanceState == null) {
                    mQrHistoryUri = QRHistoryDbHelper.insertBaseQrCode(getContentResolver(), mScannedTag, BaseQrCode.Status.SCANNED.code());
                } else {
                    mQrHistoryUri = savedInstanceState.getParcelable(STATE_QR_HISTORY_URI);
                }
            }
        }
        
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_QR_HISTORY_URI, mQrHistoryUri);
    }

    public void handleIntent(Intent intent) {
        mScannedTag = intent.getStringExtra(EXTRA_SCANNED_TAG);
        if (mScannedTag == null) {
            mScannedTag = intent.getDataString(); 
        }
    }

    private void sendScannedTag() {
        // AsyncTaskLoader does not start on its own, so forceLoad below starts the request when
        // initLoader has created a new loader; a reused loader delivers its result again.
        final boolean newLoader = getSupportLoaderManager().getLoader(SEND_TAG_LOADER) == null;
        Loader<JSONObject> sendTagLoader = getSupportLoaderManager().initLoader(SEND_TAG_LOADER, null, new LoaderManager.LoaderCallbacks<JSONObject>() {

            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                AsyncTaskLoader<JSONObject> loader = new AsyncTaskLoader<JSONObject>(ScanTagResultActivity.this) {

                    @Override
                    public JSONObject loadInBackground() {
                        JSONObject result = new JSONObject();
                        try {
                            // A RemoteException is turned into a JSONObject with error and
                            // errorCode keys rather than thrown. onLoadFinished therefore always
                            // receives an object and tells failures apart by the error key.
                            result = new ScanTagRequest(mScannedTag).execute();
                        } catch (RemoteException e) {
                            Utils.logError(TAG, e);
                            try {
                                result.put("error", e.getMessage());
                                result.put("errorCode", e.code);
                            } catch (JSONException e1) {
                            }
                        }
                        return result;
                    }
                    
                };
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject result) {
                // The progress panel is hidden in both outcomes, before any result panel is shown.
                findViewById(R.id.progressContainer).setVisibility(View.GONE);
                if (result.has("error")) {
                    // The NotYotagFragment is looked up by its tag and given the error code, the
                    // message and the scanned tag. The error view then fades in from alpha 0 to 1.
                    NotYotagFragment fragment = (NotYotagFragment) getSupportFragmentManager().findFragmentByTag("NotYotagFragment");
                    fragment.setResult(result.optInt("errorCode"), result.optString("error"), mScannedTag);
                    
                    EmoToast.makeText(ScanTagResultActivity.this, EmoToast.EMOTION_SAD, result.optString("error"), Toast.LENGTH_LONG).show();
                    mErrorView.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(mErrorView, "alpha", 0, 1).start();
                } else {
                    // A successful result hides an error view left visible by an earlier delivery.
                    if (mErrorView.getVisibility() == View.VISIBLE) {
                        mErrorView.setVisibility(View.GONE);
                    }
                    
                    // A missing TagType gives -1, which matches no case, so the only visible
                    // change is the hidden progress panel.
                    int tag_type = result.optInt("TagType", -1);
                    switch (tag_type) {
                        case TagType.CARD_TAG: 
                        case TagType.TEMPLATE_TAG:
                            // TypeId defaults to 2 when absent. Template types other than the
                            // three handled below leave every preview panel hidden.
                            BaseCard.CardTemplateType name = BaseCard.CardTemplateType.byCode((result.optJSONObject("DataTemplate").optInt(DataTemplate.TypeId.name(), 2)));
                            if (name == BaseCard.CardTemplateType.RegularCoupon) {
                                View coupon_preview_fragment_layout = findViewById(R.id.coupon_preview_fragment_layout);
                                coupon_preview_fragment_layout.setVisibility(View.VISIBLE);
                                ObjectAnimator.ofFloat(coupon_preview_fragment_layout, "alpha", 0, 1).start();
                                CouponPreviewFragment fragment = (CouponPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.coupon_preview_fragment);
                                
                                fragment.updateFragment(result.optJSONObject("DataTemplate"), mScannedTag);
                                
                            } else if (name == BaseCard.CardTemplateType.LoyaltyCard || name == BaseCard.CardTemplateType.DiscountCard) {
                                View card_preview_fragment_layout = findViewById(R.id.card_preview_fragment_layout);
                                card_preview_fragment_layout.setVisibility(View.VISIBLE);
                                ObjectAnimator.ofFloat(card_preview_fragment_layout, "alpha", 0, 1).start();
                                CardPreviewFragment fragment = (CardPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.card_preview_fragment);
                                fragment.updateFragment(result.optJSONObject("DataTemplate"), mScannedTag);
                                
                            }
                            break;
    
                        // Point tags pass the DataPoint object, rather than DataTemplate, to
                        // PointsReceivedFragment.
                        case TagType.POINT_TAG:
                            View points_received_fragment_layout = findViewById(R.id.points_received_fragment_layout);
                            points_received_fragment_layout.setVisibility(View.VISIBLE);
                            ObjectAnimator.ofFloat(points_received_fragment_layout, "alpha", 0, 1).start();
                            PointsReceivedFragment fragment = (PointsReceivedFragment) getSupportFragmentManager().findFragmentById(R.id.points_received_fragment);
                            fragment.updateFragment(result.optJSONObject("DataPoint"));
                            break;
                    }
                }
                
            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {
            }
        });
        if (newLoader) {
            sendTagLoader.forceLoad();
        }
    }
    
    /**
     * Fades both preview panels from 1 to 0 together and sets them to GONE when that animation
     * ends, while the points panel fades in at the same time. responseJson goes straight to
     * PointsReceivedFragment.updateFragment, which reads it with the DataPoint and CanGet keys.
     */
    public void switchToPointsFragment(JSONObject responseJson) {

        final View coupon_preview_fragment_layout = findViewById(R.id.coupon_preview_fragment_layout);
        final View card_preview_fragment_layout = findViewById(R.id.card_preview_fragment_layout);
        
        AnimatorSet hide = new AnimatorSet();
        hide.playTogether(
                ObjectAnimator.ofFloat(coupon_preview_fragment_layout, "alpha", 1, 0),
                ObjectAnimator.ofFloat(card_preview_fragment_layout, "alpha", 1, 0)
                );
        hide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The null checks cover a layout that lacks one of the two preview panels.
                if (coupon_preview_fragment_layout != null) coupon_preview_fragment_layout.setVisibility(View.GONE);
                if (card_preview_fragment_layout != null) card_preview_fragment_layout.setVisibility(View.GONE);
            }
        });
        hide.start();

        View points_received_fragment_layout = findViewById(R.id.points_received_fragment_layout);
        points_received_fragment_layout.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(points_received_fragment_layout, "alpha", 0, 1).start();
        
        PointsReceivedFragment fragment = (PointsReceivedFragment) getSupportFragmentManager().findFragmentById(R.id.points_received_fragment);
        fragment.updateFragment(responseJson);
    }
    
    /**
     * Error panel looked up in onCreate once a tag is known; onLoadFinished shows or hides it.
     */
    protected View mErrorView;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button simply closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts this activity for a result from a fragment, passing the tag in EXTRA_SCANNED_TAG so
     * that handleIntent uses it ahead of any data string.
     */
    public static void show(Fragment parentFragment, String scanQr) {
        Intent intent = new Intent(parentFragment.getActivity(), ScanTagResultActivity.class);
        intent.putExtra(EXTRA_SCANNED_TAG, scanQr);
        parentFragment.startActivityForResult(intent, REQUEST_CODE_SCANNED_TAG);
    }
    
    /**
     * Same as the fragment variant, except that the result goes back to the given activity.
     */
    public static void show(Activity activity, String scanQr) {
        Intent intent = new Intent(activity, ScanTagResultActivity.class);
        intent.putExtra(EXTRA_SCANNED_TAG, scanQr);
        activity.startActivityForResult(intent, REQUEST_CODE_SCANNED_TAG);
    }
    
}
