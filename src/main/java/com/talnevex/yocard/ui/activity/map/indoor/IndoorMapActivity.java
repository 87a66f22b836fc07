/*
 * Shows an indoor map of one venue floor by floor and can place the user on it from nearby
 * Bluetooth beacons. A loader reads the map from the local database; if it is absent, a network
 * request fetches and stores it and the loader runs again. The lowest floor is then shown through
 * a handler message, floor buttons are built, and a timed beacon scan starts. When the timer
 * fires, the strongest ranged beacon found in the database sets the position fields that every new
 * map fragment receives. Tapping a shop marker opens a panel with its logo and a link to its
 * loyalty coupons.
 */
package com.talnevex.yocard.ui.activity.map.indoor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.bluetooth.BleUtils;
import com.talnevex.yocard.data.helper.IndoorDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.TableField;
import com.talnevex.yocard.development.ble.BleIndoorMapInfoDialog;
import com.talnevex.yocard.entries.CustomerAction;
import com.talnevex.yocard.entries.indoor.IndoorBeacon;
import com.talnevex.yocard.entries.indoor.IndoorLayer;
import com.talnevex.yocard.entries.indoor.IndoorMap;
import com.talnevex.yocard.entries.indoor.IndoorShop;
import com.talnevex.yocard.entries.indoor.MyIBeacon;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.request.GetIndoorMapRequest;
import com.talnevex.yocard.ui.activity.loyalty.LoyaltyCouponFragmentActivity;
import com.talnevex.yocard.ui.animation.HeightAnimator;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.dialog.InformationDialog;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.CheckEllipseButton;
import com.talnevex.yocard.util.FixedTimer;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the map fragment's marker listener, the map loader's callbacks, the beacon service
 * consumer and the click handler for the locate and debug buttons.
 */
public class IndoorMapActivity extends BaseFragmentActivity implements OnMapClickListener, LoaderManager.LoaderCallbacks<IndoorMap>, IBeaconConsumer, View.OnClickListener {

    private static final String TAG = IndoorMapActivity.class.getSimpleName();

    /**
     * Sentinel for the position and layer fields, meaning no detected location;
     * processNoBeaconsFound sets all three back to it.
     */
    public static final int EMPTY = -1;

    public static final String EXTRA_SERVER_INDOOR_MAP_ID = "extra_server_indoor_map_id";
    public static final String EXTRA_LOYALTY_SERVER_ID = "extra_loyalty_server_id";

    private static final int LOAD_INDOOR_MAP_MESSAGE = 2;

    private static final int LOAD_SHOP_LOGO_IMAGE = 3;

    private static final int SEARCH_EDIT_TEXT_SIZE_IN_DIPS = 120;

    /**
     * Created when the activity object is constructed; bound in onCreate and unbound in onDestroy.
     */
    private IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(this);

    private Handler mLoadMapFragmentHandler;

    private IndoorMap mMap;

    private IndoorLayer mCurrentLayer;

    private LinearLayout mMapFloorsContainer;

    private LinearLayout mMapFloorsBtnContainer;

    private LinearLayout mShopDataContainer;

    private CheckEllipseButton mCurEllipseButtonChecked;

    private int serverIndoorMapId;

    private int loyaltyServerId;

    private ImageView mShopLogoView;

    private TextView mShopNameView;

    private TextView mShopOffersView;

    private ImageView mShopCategoryIconView;

    private HeightAnimator mShopDataAnimator;

    private LoaderManager.LoaderCallbacks<Bitmap> mImageLoader;

    private View mLoaderView;

    private View mContentView;

    private ImageButton mFindLocationBtn;

    private View mFindLocationLoader;

    /**
     * Beacons gathered by the range notifier during one scan; cleared when a scan starts and
     * sorted and read when the timer fires.
     */
    private final List<MyIBeacon> myIBeacons = new ArrayList<MyIBeacon>();

    /**
     * Position and layer from the last matched beacon, passed to every map fragment made by
     * loadMapFragment.
     */
    private int myPositionX = EMPTY;

    private int myPositionY = EMPTY;

    private int myLayerId = EMPTY;

    private FixedTimer fixedTimer;

    /**
     * Scan length handed to FixedTimer each time a scan starts or resumes.
     */
    private static final int TIME_FOR_SCANNING_BLE_TAG = 6;

    /**
     * Floor button for each floor number, so a detected beacon's layer can select its floor by a
     * simulated click; a repeated floor number keeps only the last button.
     */
    private final HashMap<Integer, CheckEllipseButton> checkEllipseButtonHashMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_indoor_map);

        initView();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // A missing key reads as 0, which the check below treats as no map.
            serverIndoorMapId = bundle.getInt(EXTRA_SERVER_INDOOR_MAP_ID);
            loyaltyServerId = bundle.getInt(EXTRA_LOYALTY_SERVER_ID);

            saveMapOpenedStatistic(serverIndoorMapId);
        }

        if(serverIndoorMapId == 0){
            finish();
        }

        fixedTimer = new FixedTimer();

        iBeaconManager.bind(this);

        // forceLoad is needed because an AsyncTaskLoader does not start loading on its own after
        // initLoader.
        getSupportLoaderManager().initLoader(0, savedInstanceState, this).forceLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        iBeaconManager.unBind(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ranging continues while paused but in the library's background mode; the bound check
        // skips this before the service has connected.
        if (iBeaconManager.isBound(this)) {
            iBeaconManager.setBackgroundMode(this, true);
        }

        if (fixedTimer != null) {
            fixedTimer.stopTimer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (iBeaconManager.isBound(this)) {
            iBeaconManager.setBackgroundMode(this, false);
        }

        // A scan whose timer onPause stopped runs on; its loader is still shown.
        if (mFindLocationLoader.getVisibility() == View.VISIBLE) {
            fixedTimer.startTimer(getTimerHandler(), TIME_FOR_SCANNING_BLE_TAG);
        }
    }

    private void initView() {
        mLoadMapFragmentHandler = getLoadMapFragmentHandler();

        mImageLoader = getImageLoader();

        mMapFloorsContainer = (LinearLayout) findViewById(R.id.map_floors_container);
        // A zero-length animation with fill-after hides the floor buttons at once;
        // buildFloorSection fades them in once they exist.
        alphaAnimation(mMapFloorsContainer, 0, 0.0f, 0.0f);

        mMapFloorsBtnContainer = (LinearLayout) findViewById(R.id.map_floors_btn_container);

        mShopDataContainer = (LinearLayout) findViewById(R.id.shop_data_container);
        mShopLogoView = (ImageView) findViewById(R.id.shop_logo);
        mShopNameView = (TextView) findViewById(R.id.shop_name);
        mShopOffersView = (TextView) findViewById(R.id.shop_offers);
        mShopCategoryIconView = (ImageView) findViewById(R.id.shop_category_icon);

        mLoaderView = findViewById(R.id.loader_view);
        mContentView = findViewById(R.id.content_view);

        shownView(false);

        mFindLocationBtn = (ImageButton)findViewById(R.id.find_location_btn);
        // Without BLE the locate button is removed; with it, the button stays disabled until the
        // first scan ends or Bluetooth is found to be off.
        if (BleUtils.isBleSupported(this)){
            mFindLocationBtn.setOnClickListener(this);
            mFindLocationBtn.setEnabled(false);
        }else {
            mFindLocationBtn.setVisibility(View.GONE);
        }

        mFindLocationLoader = findViewById(R.id.find_location_loader);

        int animTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // The animator changes only the shop panel's height; onMarkerClick and onFingerDown pick
        // the start and end heights.
        mShopDataAnimator = new HeightAnimator(new View(this), mShopDataContainer, animTime);
        initDevInfo();
    }

    private void initDevInfo() {
        Button bleInfoBtn = (Button) findViewById(R.id.test_ble);
        // The beacon debug button is hidden in release builds and otherwise opens a dialog listing
        // the collected beacons.
        if (Config.isRelease()) {
            bleInfoBtn.setVisibility(View.GONE);
        } else {
            bleInfoBtn.setOnClickListener(this);
        }
    }

    /**
     * Swaps the loading view for the map content; it is called with false at setup and with true
     * once a map is loaded.
     */
    public void shownView(boolean pShown) {
        if(pShown) {
            mLoaderView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        } else {
            mLoaderView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    }

    private void saveMapOpenedStatistic(int serverIndoorMapId) {
        CustomerAction customerAction = new CustomerAction();
        customerAction.setTypeId(CustomerAction.CustomerActionTypes.INDOOR_MAP_OPENED);
        customerAction.setValue(serverIndoorMapId);
        StatisticDbHelper.addCustomerAction(getContentResolver(), customerAction);
    }

    private void saveLocationDetectionStatistic(int mapBeaconId) {
        CustomerAction customerAction = new CustomerAction();
        // The value is the matched beacon's server id, or 0 when no known beacon was found.
        customerAction.setTypeId(CustomerAction.CustomerActionTypes.INDOOR_MAP_LOCATION_DETECTION);
        customerAction.setValue(mapBeaconId);
        StatisticDbHelper.addCustomerAction(getContentResolver(), customerAction);
    }

    @Override
    public Loader<IndoorMap> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<IndoorMap>(this) {
            @Override
            public IndoorMap loadInBackground() {
                ContentResolver cr = getContentResolver();
                // Returns null when the map is not in the database yet, which makes onLoadFinished
                // request it from the server.
                IndoorMap indoorMap = IndoorDbHelper.getMapByServerId(cr, serverIndoorMapId);

                if (indoorMap != null && indoorMap.getIndoorLayers() != null && !indoorMap.getIndoorLayers().isEmpty()) {
                    Collections.sort(indoorMap.getIndoorLayers(), new Comparator<IndoorLayer>() {
                        @Override
                        public int compare(IndoorLayer layer1, IndoorLayer layer2) {
                            // Sorts floors from highest to lowest, for example 3, 1, 2 becomes 3,
                            // 2, 1, so the last list entry is the lowest floor.
                            return layer2.getFloorNumber() - layer1.getFloorNumber();
                        }
                    });
                }
                return indoorMap;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<IndoorMap> loader, IndoorMap indoorMap) {
        if (indoorMap == null) {
            // No row yet, so the map is fetched; a successful response saves it and restarts this
            // loader, which calls back here with data.
            startLoadIndoorMapRequest(serverIndoorMapId);
        } else {
            mMap = indoorMap;
            int layersCount = indoorMap.getIndoorLayers().size();
            if (layersCount > 0) {
                // The last layer after the descending sort is the lowest floor, the same one whose
                // button buildFloorSection marks as checked.
                IndoorLayer layer = indoorMap.getIndoorLayers().get(layersCount - 1);
                Message message = new Message();
                message.what = LOAD_INDOOR_MAP_MESSAGE;
                message.obj = layer;
                // Posting to the handler sets the current layer, shows its fragment and starts the
                // first beacon scan.
                mLoadMapFragmentHandler.sendMessage(message);
            }
            buildFloorSection(indoorMap.getIndoorLayers());

            shownView(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<IndoorMap> loader) {

    }

    private void startLoadIndoorMapRequest(int serverIndoorMapId) {
        App.get().addRequest(
                new GetIndoorMapRequest(serverIndoorMapId,
                        new BaseYocardRequest.RequestCallback<GetIndoorMapRequest.GetIndoorMapResponse>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Without the map nothing can be shown, so a failed request or
                                // empty response closes the activity.
                                finish();
                            }

                            @Override
                            public void onResponse(GetIndoorMapRequest.GetIndoorMapResponse response) {
                                if (response == null || response.getIndoorMap() == null) {
                                    finish();
                                } else {
                                    ContentResolver cr = getContentResolver();
                                    // All stored indoor data is removed before saving, so only the
                                    // newly fetched map stays in the database.
                                    IndoorDbHelper.deleteAllIndoorData(cr);
                                    IndoorDbHelper.saveMap(cr, response.getIndoorMap());

                                    // restartLoader rather than initLoader, so loading runs again
                                    // now that the map is saved.
                                    getSupportLoaderManager().restartLoader(0, new Bundle(), IndoorMapActivity.this).forceLoad();
                                }
                            }
                        }
                )
        );
    }

    private void alphaAnimation(View view, int time, float fromAlpha, float toAlpha) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(time);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    private void buildFloorSection(List<IndoorLayer> layers) {
        if (layers != null && !layers.isEmpty()) {
            // Buttons are added in list order, highest floor first; the final button, the lowest
            // floor, starts checked to match the layer shown first.
            for (int i = 0; i < layers.size(); i++) {
                final IndoorLayer layer = layers.get(i);
                if (layer == null) {
                    continue;
                }
                final int floorNumber = layer.getFloorNumber();
                CheckEllipseButton checkEllipseButton = new CheckEllipseButton(this);
                checkEllipseButtonHashMap.put(floorNumber, checkEllipseButton);

                if (i == layers.size() - 1) {
                    checkEllipseButton.setChecked(true);
                    mCurEllipseButtonChecked = checkEllipseButton;
                } else {
                    checkEllipseButton.setChecked(false);
                }
                checkEllipseButton.setText(String.valueOf(floorNumber));

                checkEllipseButton.setOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the floor already shown does nothing; otherwise the checked
                        // state moves to this button and a new fragment is made for the layer.
                        if (mCurrentLayer == null || !(mCurrentLayer.getFloorNumber() == floorNumber)) {
                            mCurrentLayer = layer;
                            ((CheckEllipseButton)v).setChecked(true);

                            mCurEllipseButtonChecked.setChecked(false);
                            mCurEllipseButtonChecked = ((CheckEllipseButton)v);

                            loadMapFragment(mCurrentLayer);
                        }
                    }
                });

                mMapFloorsBtnContainer.addView(checkEllipseButton);
            }
            int animTime = getResources().getInteger(android.R.integer.config_longAnimTime);
            alphaAnimation(mMapFloorsContainer, animTime, 0.0f, 1.0f);
        }
    }

    private Handler getLoadMapFragmentHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LOAD_INDOOR_MAP_MESSAGE :
                        // Sets the first layer, shows it and starts scanning; the only sender is
                        // onLoadFinished.
                        if (msg.obj != null && msg.obj instanceof IndoorLayer) {
                            mCurrentLayer = (IndoorLayer) msg.obj;
                            loadMapFragment(mCurrentLayer);
                            startSearchingBle();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private Handler getTimerHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Each firing ends the scan at once, so this handler runs one time per scan.
                if (fixedTimer != null) {
                    fixedTimer.stopTimer();
                }

                if (!myIBeacons.isEmpty()) {
                    // Strongest signal first, so the nearest known beacon gives the position
                    Collections.sort(myIBeacons, new Comparator<MyIBeacon>() {
                        @Override
                        public int compare(MyIBeacon myIBeacon1, MyIBeacon myIBeacon2) {
                            // RSSI is negative dBm, so -60 sorts ahead of -80.
                            return myIBeacon2.getRssi() - myIBeacon1.getRssi();
                        }
                    });

                    ContentResolver cr = getContentResolver();
                    for (int i = 0; i < myIBeacons.size(); i++) {
                        MyIBeacon myIBeacon = myIBeacons.get(i);
                        if (myIBeacon != null) {
                            // Major and minor are passed as decimal strings to match how the
                            // database lookup takes them.
                            IndoorBeacon beacon = IndoorDbHelper.getBeacon(cr, myIBeacon.getProximityUuid(), Integer.toString(myIBeacon.getMajor()), Integer.toString(myIBeacon.getMinor()));

                            if (beacon != null) {
                                myPositionX = beacon.getPositionX();
                                myPositionY = beacon.getPositionY();
                                myLayerId = beacon.getLayerId();
                                // The beacon's layer id is matched against layer ids, not floor
                                // numbers; a beacon whose layer is not in this map still sets the
                                // position and logs the detection.
                                IndoorLayer layer = getLayerById(mMap, myLayerId);
                                if (layer != null) {
                                    // Rebuilds the current floor with the new position, then the
                                    // simulated click switches to the beacon's floor if it
                                    // differs, and that click builds the fragment again.
                                    loadMapFragment(mCurrentLayer);
                                    Integer  floorNumber = layer.getFloorNumber();
                                    checkEllipseButtonHashMap.get(floorNumber).performClick();
                                }

                                saveLocationDetectionStatistic(beacon.getServerId());
                                break;
                            } else if (i == myIBeacons.size() - 1) {
                                processNoBeaconsFound();
                                return;
                            }
                        } else if (i == myIBeacons.size() - 1) {
                            processNoBeaconsFound();
                            return;
                        }
                    }

                    // Reached only after a match; the no-match paths restore the button and loader
                    // themselves.
                    mFindLocationBtn.setEnabled(true);
                    mFindLocationLoader.setVisibility(View.INVISIBLE);
                } else {
                    processNoBeaconsFound();
                }
            }
        };
    }

    private void processNoBeaconsFound() {
        // The map is redrawn with the sentinel position, clearing any marker from an earlier scan.
        resetMyCoordinates();

        if (mCurrentLayer != null) {
            loadMapFragment(mCurrentLayer);
        }

        mFindLocationBtn.setEnabled(true);
        mFindLocationLoader.setVisibility(View.INVISIBLE);

        saveLocationDetectionStatistic(0);

        new InformationDialog(IndoorMapActivity.this, R.string.yoc_no_beacons_found_alert_text).show();
    }

    private void resetMyCoordinates() {
        myPositionX = EMPTY;
        myPositionY = EMPTY;
        myLayerId = EMPTY;
    }

    private IndoorLayer getLayerById(IndoorMap map, int layerId) {
        // Returns the first layer with the given id, or null if none has it.
        List<IndoorLayer> layers = map.getIndoorLayers();
        for (IndoorLayer layer : layers) {
            if (layer != null && layer.getId() == layerId) {
                return layer;
            }
        }
        return null;
    }

    private void loadMapFragment(IndoorLayer layer) {
        // A new fragment is made on every call, and the replace transaction swaps it in with a
        // fade.
        IndoorMapFragment indoorMapFragment = new IndoorMapFragment();
        indoorMapFragment.setIndoorLayer(layer);
        indoorMapFragment.setMarkerClickListener(this);
        // Passes the beacon position and layer; a fragment for another layer gets the same values.
        indoorMapFragment.setMyPositionX(myPositionX, myPositionY, myLayerId);
        loadFragment(indoorMapFragment, R.id.map_fragment);
    }

    @Override
    public void onMarkerClick(IndoorShop shop) {
        // Fills the shop panel for the tapped marker and expands it if it is collapsed.
        int categoryIconResId = MapCategoryHelper.getCategoryFillIconId(shop.getServerCategoryIdsList());

        mShopNameView.setText(shop.getName());
        mShopCategoryIconView.setBackgroundResource(categoryIconResId);

        if(!TextUtils.isEmpty(shop.getLogoImageHash())) {
            Bundle args = new Bundle();
            args.putString("extra_image_hash", shop.getLogoImageHash());
            // The logo view's height is sent under the width key, so the loaded image is sized
            // from that one dimension.
            args.putInt("extra_image_width", mShopLogoView.getHeight());
            // restartLoader with a fixed id cancels any logo still loading for a previously tapped
            // shop.
            getSupportLoaderManager().restartLoader(LOAD_SHOP_LOGO_IMAGE, args, mImageLoader).forceLoad();

            // Clears the previous shop's logo until the new bitmap arrives.
            mShopLogoView.setImageResource(0);
            mShopLogoView.setVisibility(View.VISIBLE);
        } else {
            mShopLogoView.setVisibility(View.GONE);
        }
        int serverClientId = shop.getServerClientId();
        // 0 means the shop has no client id, so the coupon link is hidden.
        if(serverClientId != 0) {
            mShopOffersView.setOnClickListener(new OnShopOffersClickListener(serverClientId, loyaltyServerId));

            mShopOffersView.setVisibility(View.VISIBLE);
        } else {
            mShopOffersView.setVisibility(View.GONE);
        }

        // Opens the panel from 0 to 120 dp only when its height is 0; a second marker tap only
        // changes its content.
        if (!isShopDataContainerShowing()) {
            int searchEditTextSizeInPixes = getShopDataContainerSizeInPixes();
            mShopDataAnimator.animateHeightFrom(0, searchEditTextSizeInPixes);
        }
    }

    /**
     * A touch on the map collapses the panel if it is open.
     */
    @Override
    public void onFingerDown() {
        if(isShopDataContainerShowing()) {
            int searchEditTextSizeInPixes = getShopDataContainerSizeInPixes();
            mShopDataAnimator.animateHeightFrom(searchEditTextSizeInPixes, 0);
        }
    }

    /**
     * The panel counts as open whenever its measured height is not zero.
     */
    private boolean isShopDataContainerShowing() {
        return mShopDataContainer.getHeight() != 0;
    }

    private int getShopDataContainerSizeInPixes() {
        return Utils.fromDipToPx(this, SEARCH_EDIT_TEXT_SIZE_IN_DIPS);
    }

    /**
     * Opens the loyalty coupon screen for the shop's client within the loyalty program passed to
     * this activity.
     */
    private class OnShopOffersClickListener implements View.OnClickListener {

        private int mServerClientId;
        private int mLoyaltyServerId;

        public OnShopOffersClickListener(int serverClientId, int loyaltyServerId) {
            mServerClientId = serverClientId;
            mLoyaltyServerId = loyaltyServerId;
        }

        @Override
        public void onClick(View v) {
            ContentResolver cr = getContentResolver();
            // Selects the coupon row ids whose client and loyalty program both match; only the
            // first row is used.
            Cursor cursor = ProviderHelper.getCursor(cr, ProviderContract.LoyaltyCoupons.CONTENT_URI,
                    new TableField[]{LoyaltyProgramCouponsTable._id},
                    LoyaltyProgramCouponsTable.client_id + "=? AND " + LoyaltyProgramCouponsTable.loyalty_server_id + "=?",
                    Integer.toString(mServerClientId), Integer.toString(mLoyaltyServerId));

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                int loyaltyProgramId = cursor.getInt(cursor.getColumnIndexOrThrow(LoyaltyProgramCouponsTable._id.name()));
                // The cursor is closed on both the found and not-found paths; a null cursor does
                // nothing.
                cursor.close();

                LoyaltyCouponFragmentActivity.show(IndoorMapActivity.this, loyaltyProgramId);
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Bitmap> getImageLoader() {
        return new LoaderManager.LoaderCallbacks<Bitmap>() {
            @Override
            public void onLoaderReset(Loader<Bitmap> loader) {

            }

            @Override
            public void onLoadFinished(Loader<Bitmap> loader, Bitmap image) {
                // A null bitmap leaves the logo view empty, as cleared by onMarkerClick.
                if(image != null) {
                    mShopLogoView.setImageBitmap(image);
                }
            }

            @Override
            public Loader<Bitmap> onCreateLoader(int loader, Bundle args) {
                return new ShopLogoImageLoader(IndoorMapActivity.this, args);
            }
        };
    }

    @Override
    public void onIBeaconServiceConnect() {
        // Only the first beacon of each ranging callback is considered, and it is added if the
        // list does not already report containing it.
        iBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
                if (iBeacons.size() > 0) {
                    IBeacon iBeacon = iBeacons.iterator().next();
                    if (iBeacon != null && !myIBeacons.contains(iBeacon)) {
                        myIBeacons.add(new MyIBeacon(iBeacon));
                        new MyIBeacon(iBeacon).print();
                    }
                }
            }

        });

        try {
            // A region with null uuid, major and minor matches every beacon in range.
            iBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            // If the service call fails, ranging never starts and scans end with no beacons.
            e.printStackTrace();
        }
    }

    /**
     * Each scan clears earlier results and runs the timer, whose handler then reads what ranging
     * collected in the meantime.
     */
    private void startSearchingBle() {
        if (BleUtils.isBluetoothEnable(this)) {
            mFindLocationLoader.setVisibility(View.VISIBLE);
            mFindLocationBtn.setEnabled(false);

            myIBeacons.clear();
            fixedTimer.startTimer(getTimerHandler(), TIME_FOR_SCANNING_BLE_TAG);
        } else if(BleUtils.isBleSupported(this)){
            mFindLocationBtn.setEnabled(true);
            new InformationDialog(this, R.string.yoc_bluetooth_is_off_alert_text).show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.test_ble:
                new BleIndoorMapInfoDialog(this, myIBeacons).show();
                break;
            case R.id.find_location_btn:
                startSearchingBle();
                break;
        }
    }

    /**
     * Replaces whatever fragment is in the container with the given one, using long fade
     * animations.
     */
    private FragmentTransaction getFragmentTransaction(IndoorMapFragment fragment, int view) {
        final FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();

        ft.setCustomAnimations(R.anim.fade_in_long, R.anim.fade_out_long);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        ft.replace(view, fragment);

        return ft;
    }

    public void loadFragment(IndoorMapFragment fragment, int view){
        final FragmentTransaction fragmentTransaction = getFragmentTransaction(fragment, view);
        try {
            // commit throws IllegalStateException after the activity's state has been saved; the
            // trace is printed and the fragment is not shown.
            fragmentTransaction.commit();
        } catch (IllegalStateException pE) {
            pE.printStackTrace();
        }
    }
}
