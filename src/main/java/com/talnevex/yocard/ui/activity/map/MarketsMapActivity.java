/*
 * Shows shop branches as markers on a Google map and picks which branches to show from the
 * starting intent: a search query, a view URI matched against the markets paths, or by default
 * every branch loaded by a background task. The current branches live in shops and are filtered by
 * the category ordinals in mCategories whenever lazyLoadBranchesOnMap rebuilds the markers.
 * mShopIds maps each marker id back to a shop id so that an info window click can open that shop.
 * Location requests use the map's own fix when it has one. Otherwise they register a one-shot
 * listener and post message 1 to MapHandler as a 30-second timeout.
 */
package com.talnevex.yocard.ui.activity.map;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.data.prov.BranchProvider;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.entries.BaseShop;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.Shop;
import com.talnevex.yocard.ui.activity.map.utils.GeoHelper;
import com.talnevex.yocard.ui.activity.map.utils.LocationHelper;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.dialog.NoGPSDialog;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.ui.view.MapActionBarView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarketsMapActivity extends BaseFragmentActivity implements GoogleMap.OnInfoWindowClickListener, MarketsListFragmentOld.ShopSelectedListener, View.OnClickListener{
		
	/**
	 * Authority for the view URIs matched in handleIntent; Uris builds URIs under it.
	 */
	public static final String CONTENT_AUTHORITY = "com.talnevex.yocard.map";
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
	
	private static final String PATH_MARKETS = "markets";
	/**
	 * Match codes returned by sUriMatcher and switched on in handleIntent.
	 */
	private static final int MARKETS = 100;
	private static final int MARKETS_IN_RADIUS = 110;
	private static final int MARKETS_BY_CARD = 120;
	private static final int MARKETS_ID = 130;
	
	/**
	 * Request code checked in onActivityResult for a branch picked from a list.
	 */
	private static final int GET_BRANCH_FROM_LIST = 0;
	/**
	 * Delay in milliseconds (30 s) before the timeout message 1 fires while waiting for a location
	 * fix.
	 */
	private static final long CHECK_LOCATION_TIMEOUT = 30*1000;

	/**
	 * Card whose branches are shown for a MARKETS_BY_CARD URI, -1 otherwise; it is passed on to
	 * MarketActivity when a marker's info window is clicked.
	 */
	private int mCardId = -1;

	
	public static class Uris {
		public static final Uri MARKETS_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MARKETS).build();

		public static Uri buildMarketsByCardUri(int cardId) {
			return MARKETS_URI.buildUpon().appendPath("card").appendPath(Integer.toString(cardId)).build();
		}

		public static int getRadiusFromUri(Uri uri) {
			String path = uri.getLastPathSegment();
			return Integer.parseInt(path);
		}
		
		public static int getMarketIdFromUri(Uri uri) {
			String path = uri.getLastPathSegment();
			return Integer.parseInt(path);
		}
		
		public static int getCardIdFromUri(Uri uri) {
			String path = uri.getLastPathSegment();
			return Integer.parseInt(path);
		}
	}
	
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(CONTENT_AUTHORITY, PATH_MARKETS, MARKETS);
		matcher.addURI(CONTENT_AUTHORITY, PATH_MARKETS + "/radius/#", MARKETS_IN_RADIUS);
		matcher.addURI(CONTENT_AUTHORITY, PATH_MARKETS + "/card/*", MARKETS_BY_CARD);
		matcher.addURI(CONTENT_AUTHORITY, PATH_MARKETS + "/*", MARKETS_ID);
		matcher.addURI(BranchProvider.AUTHORITY, "branch/#", MARKETS_ID);
		return matcher;
	}

	protected static final String TAG = MarketsMapActivity.class.getSimpleName();

	private GoogleMap mMap;
    /**
     * Marker id to shop id, cleared and refilled together with the map markers on each redraw.
     */
    private HashMap<String, Integer> mShopIds = new HashMap<String, Integer>();

	private SharedPreferences mPref;
	
	/**
	 * MapHandler whose message 1 signals that no location fix arrived within
	 * CHECK_LOCATION_TIMEOUT.
	 */
	private Handler mHandler;
	/**
	 * Branches currently loaded; handleIntent clears it, while loadBranchesByCard and
	 * GetAllMarketsTask replace it with a new list.
	 */
	private List<Shop> shops;

    private MapActionBarView mActionBar;
	
	private LocationManager mLocationManager;
	
	/**
	 * Ordinals of the categories whose markers are drawn; initCategories selects all of them.
	 */
	protected List<Integer> mCategories;

    /**
     * First intent handled, kept so that clearing the filter can replay it.
     */
    private Intent mStartIntent;

    private View mProgressBar;

    /**
     * True while a near-me request waits for a fix, so onResume can retry it after onPause has
     * dropped the listener.
     */
    private boolean mNearMePending;

    /**
     * Task started last, set in its onPreExecute; cancelling it with cancel(false) stops its
     * onPostExecute from overwriting shops loaded afterwards.
     */
    private GetAllMarketsTask mAllMarketsTask;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_markets_map);
		
		setUpMapIfNeeded();
		
		// Without a map the activity closes, and the remaining fields and listeners are never set
		// up.
		if (mMap == null) {
			EmoToast.makeText(this, R.string.err_google_maps_not_installed, Toast.LENGTH_LONG).show();
			finish();
		} else {

	        mPref = PreferenceManager.getDefaultSharedPreferences(this);
	        
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			// Dismissing system search drops the saved searchable card id.
			searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
		        @Override
		        public void onDismiss() {
		        	clearSearchableCardIdFromSettinds();
		        }
		    });


            View showMyPosBtn = findViewById(R.id.show_my_position);
            showMyPosBtn.setOnClickListener(this);

            View showShopsNearMy = findViewById(R.id.show_shop_near_me);
            showShopsNearMy.setOnClickListener(this);

            View showAllShopsBtnBtn = findViewById(R.id.show_all_shops);
            showAllShopsBtnBtn.setOnClickListener(this);

            mProgressBar = findViewById(R.id.loader);

            mActionBar = (MapActionBarView) findViewById(R.id.map_action_bar_view);
            mActionBar.setListener(new MapActionBarView.OnActionBarListener() {
                @Override
                public void onCategorySelected(List<Integer> selectedCategories) {
                    // The list is changed in place and then every marker is redrawn, with the
                    // camera refitted to the remaining markers.
                    mCategories.clear();
                    mCategories.addAll(selectedCategories);
                    lazyLoadBranchesOnMap();
                }

                @Override
                public void onSearch() {
                    MarketsListFragmentOld fragment = new MarketsListFragmentOld();
                    fragment.show(getSupportFragmentManager(), "MarketsListFragment");
                }

                @Override
                public void onMyLocation() {
                    obtainMyLocation();
                }

                @Override
                public void onFitAllToScreen() {
                    showAllMarkets();
                }

                @Override
                public void onClearFilter() {
                    // Replaying the start intent resets the categories to all and reloads the
                    // original branch set.
                    handleIntent(mStartIntent);
                    mActionBar.setCurentFilterText(getString(R.string.map_title), false);
                }
            });
			
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Timeout path: stops the near-me updates and clears the pending flag before any
			// fallback.
			mHandler = new MapHandler(new MapHandler.MapHandlerListener() {
				@Override
				public void onLongLocationObtaining() {
					mNearMePending = false;
					if (mLocationManager != null) {
						mLocationManager.removeUpdates(mNearMeLocationListener);
					}
					// Fall back to the last saved location when no fix arrives in time
					Location last = LocationHelper.getLastSavedLocation(MarketsMapActivity.this);
					// A latitude or longitude of exactly 0 counts as no saved location. The
					// fallback goes through mLocationListener, so it only centres the camera on
					// that point, even for a near-me request.
					if (last != null && last.getLatitude() != 0 && last.getLongitude() != 0) {
						mLocationListener.onLocationChanged(last);
					} else {
						showProgress(false);
						NoGPSDialog.show(getSupportFragmentManager(), R.string.no_gps_found_text);
					}
				}
			});
		}
	}

    /**
     * Removes the searchable card id key; commit writes synchronously.
     */
    private void clearSearchableCardIdFromSettinds() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                        .remove(getString(R.string.preference_key_searchable_card_id))
                        .commit();
    }


    @Override
	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	/**
	 * A running all-branches task is cancelled first so its result cannot replace the branches
	 * this intent loads.
	 */
	private void handleIntent(Intent intent) {
		if (mAllMarketsTask != null) {
			mAllMarketsTask.cancel(false);
		}
		if (shops == null) {
			shops = new ArrayList<Shop>();
		} else {
			shops.clear();
		}
		
		// Every new intent starts with all categories selected.
		initCategories();

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// A search intent without a query leaves shops empty and the map unchanged.
			if (null != query) {
				showSearchedBranches(query);
			}
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri data = intent.getData();
			if (data != null) {
				int match = sUriMatcher.match(data);
				switch (match) {
				case MARKETS_BY_CARD:
					// The card id is stored before loading because info window clicks pass it on.
					mCardId = Uris.getCardIdFromUri(data);
					loadBranchesByCard(mCardId);
					break;
				case MARKETS_IN_RADIUS:
					showMarketsAroundMe(Uris.getRadiusFromUri(data));
					break;
				case MARKETS:
	                // The plain markets URI and any intent that is neither search nor view load
	                // every branch asynchronously.
	                new GetAllMarketsTask().execute();
					break;
				case MARKETS_ID:
					showBranchOnMap(Uris.getMarketIdFromUri(data));
				}
			}
		} else {
            new GetAllMarketsTask().execute();
        }
	}
	
	private void showMarketsAroundMe(int radius) {
	}

	/**
	 * Fills mCategories with every enum ordinal, e.g. four categories give [0, 1, 2, 3];
	 * mActionBar must already be set, as onCreate does.
	 */
	private void initCategories() {
		if (mCategories == null) {
			mCategories = new ArrayList<Integer>();
		}
		else {
			mCategories.clear();
		}
		

		// Ordinals are stored so they can be compared with the category values that GeoHelper
		// filters on.
		BaseShop.Categories[] allCategories = BaseShop.Categories.values();
		for (int i = 0; i < allCategories.length; i++) {
			mCategories.add(allCategories[i].ordinal());
		}

        mActionBar.setSelectedAllBranchCategories();
	}

	/**
	 * Runs the search with the query as the only selection argument, then loads each matching _id
	 * as a full branch, skipping ids that return null.
	 */
	private void showSearchedBranches(String query) {
		ContentResolver resolver = getContentResolver();
		Cursor cr = resolver.query(ProviderContract.Shops.SEARCHING_URI, new String[] {"_id"}, BranchesDbHelper.BRANCHES_WHERE, new String[] {query}, null);
		if (cr != null) {
			// The search hands the cursor over on its first row.
			cr.moveToPosition(-1);
			while (cr.moveToNext()) {
				Shop shop = BranchesDbHelper.getBranchEntry(resolver, cr.getInt(0));
				if (shop != null) {
					shops.add(shop);
				}
			}
			cr.close();
		}

        // The query becomes the action bar title; the true flag is also passed for single-branch
        // views, unlike the card and clear-filter titles.
        mActionBar.setCurentFilterText(query, true);

		lazyLoadBranchesOnMap();
		// With no matches the bounds builder has no points, build throws IllegalStateException,
		// and showAllMarkets falls back to zooming in.
		showAllMarkets();
	}

	/**
	 * Appends the branch to shops and redraws; an unknown id leaves both the markers and the title
	 * as they were.
	 */
	private void showBranchOnMap(int branchId) {
		Shop branch = BranchesDbHelper.getBranchEntry(getContentResolver(), branchId);
		if (branch != null) {
			shops.add(branch);
			lazyLoadBranchesOnMap();
            mActionBar.setCurentFilterText(branch.name, true);
		}
	}
	
	/**
	 * Replaces shops with the card's branches, draws them, centres on the user and records a
	 * BranchesOnMapViewed statistic for the card.
	 */
	private void loadBranchesByCard(int cardId) {
		
		Card card = CardsDbHelper.getCard(getContentResolver(), cardId);
        mActionBar.setCurentFilterText(card.name, false);
		shops = BranchesDbHelper.getBranchesByCard(getContentResolver(), cardId);
		lazyLoadBranchesOnMap();
		obtainMyLocation();
		
		StatisticDbHelper.addStatistic(getContentResolver(), new BaseStat(BaseStat.Types.CARD, cardId, BaseStat.Events.BranchesOnMapViewed));
	}
	
	private List<LatLng> lazyLoadBranchesOnMap() {
		return lazyLoadBranchesOnMap(true);
	}

	/**
	 * Redraws from scratch. For each selected category, in enum order, it adds one marker per
	 * branch of that category and records marker id to shop id. It then fits the camera to every
	 * marker point with 50 px padding inside the full screen size.
	 */
	private List<LatLng> lazyLoadBranchesOnMap(boolean animateCamera) {
		mMap.clear();
		mShopIds.clear();
		
		List<LatLng> markersPoints = new ArrayList<LatLng>();

		BaseShop.Categories[] allCategories = BaseShop.Categories.values();
		for (int i = 0; i < allCategories.length; i++) {
			BaseShop.Categories category = allCategories[i];
			if (mCategories.contains(category.ordinal())) {

				List<Shop> markerList = GeoHelper.findMarkerWithCategory(shops, category.ordinal());
				for (Shop shop : markerList) {
					LatLng marker = new LatLng(shop.latitude, shop.longitude);
					Marker m1 = mMap.addMarker(
							new MarkerOptions().position(marker).title(shop.name)
							.snippet(shop.location)
							.icon(BitmapDescriptorFactory
									.fromResource(getIconRes(category))));

                    markersPoints.add(marker);
                    mShopIds.put(m1.getId(), shop.getId());
				}
			}
		}

		// Skipped when nothing was drawn, because an empty bounds builder cannot build.
		if (animateCamera && markersPoints.size() > 0) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
			for (LatLng latLng : markersPoints) {
                bounds.include(latLng);
			}

            // An IllegalStateException from the camera update is ignored, leaving the camera where
            // it was.
            try {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                        metrics.widthPixels, metrics.heightPixels, 50));
            }
            catch (IllegalStateException e) {
            }
		}
		
		return markersPoints;
	}
	
	private Drawable getIcon(BaseShop.Categories category) {
		return getResources().getDrawable(getIconRes(category));
	}
	
	/**
	 * Categories without their own icon, and any added later, use the generic icon.
	 */
	private int getIconRes(BaseShop.Categories category) {
		switch (category) {
		case Entertaiment:
			return R.drawable.ic_maps_entertaiment;
		case Shopping:
			return R.drawable.ic_maps_shopping;
		case Business:
			return R.drawable.ic_maps_business;
		default:
			return R.drawable.ic_maps_other;
		}
	}

    /**
     * Uses the map's current fix when available. Otherwise it requests updates from GPS if
     * enabled, else from the network provider, every 5 s or 10 m. Any earlier timeout is removed
     * before one new timeout is posted. With neither provider enabled it hides the progress view
     * and shows the no-GPS dialog.
     */
    private void obtainMyLocation() {
        showProgress(true);
        Location location = mMap.getMyLocation();
        if (location != null) {
            animateToLocation(location);
        } else {
            mHandler.removeMessages(1);
            if (mLocationManager != null) {
                boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (gpsEnabled) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, mLocationListener);
                    mHandler.sendEmptyMessageDelayed(1, CHECK_LOCATION_TIMEOUT);
                } else if (networkEnabled) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, mLocationListener);
                    mHandler.sendEmptyMessageDelayed(1, CHECK_LOCATION_TIMEOUT);
                } else {
                    showProgress(false);
                    NoGPSDialog.show(getSupportFragmentManager(), R.string.no_gps_enabled_dialog_text);
                }
            }
        }
    }


    /**
     * One-shot listener: the first fix cancels the timeout, moves the camera and unregisters
     * itself.
     */
    LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			mHandler.removeMessages(1);
			if (location != null) {
				animateToLocation(location);
			}
			
			if (mLocationManager != null) {
				mLocationManager.removeUpdates(this);
			}
		}
	};

    /**
     * INVISIBLE keeps the loader's layout space.
     */
    private void showProgress(boolean isVisible) {
        mProgressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Centres on the fix at zoom level 15 and then hides the progress view.
     */
    private void animateToLocation(Location location) {
        mMap.animateCamera(CameraUpdateFactory
                .newLatLngZoom(
                        new LatLng(location
                                .getLatitude(), location
                                .getLongitude()), 15));
        showProgress(false);
    }
	
	/**
	 * Stores mCardId under the same key that clearSearchableCardIdFromSettinds removes.
	 */
	private void saveCardIdToPrefForSearch() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(getString(R.string.preference_key_searchable_card_id), mCardId);
		editor.commit();
	}

	/**
	 * The map is looked up again here in case the fragment had no map during onCreate. The start
	 * intent is handled only on the first resume; later intents arrive through onNewIntent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();

        if (mStartIntent == null) {
            mStartIntent = getIntent();
            handleIntent(mStartIntent);
        }

        // Retries a near-me request whose listener onPause removed.
        if (mNearMePending) {
            showShopNearMe();
        }
	}
	
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		// The my-location layer is what lets getMyLocation return a fix; the built-in button and
		// zoom controls are hidden in favour of the activity's own buttons.
		mMap.setMyLocationEnabled(true);
		UiSettings settings = mMap.getUiSettings();
		settings.setMyLocationButtonEnabled(false);
		settings.setZoomControlsEnabled(false);

		mMap.setOnInfoWindowClickListener(this);
	}

	@Override
	protected void onPause() {
		// Removes both listeners and the timeout so that nothing fires while paused;
		// mNearMePending is left set for onResume.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager.removeUpdates(mNearMeLocationListener);
		}
		mHandler.removeMessages(1);
		super.onPause();
	}

	@Override
	public void finish() {
		clearSearchableCardIdFromSettinds();
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			
			switch (requestCode) {
			case GET_BRANCH_FROM_LIST:
				int selectedBranchId = data.getExtras().getInt("shop_id");
				Shop selectedBranch = null;
				for (Shop shop : shops) {
					if (shop.getId() == selectedBranchId) {
						selectedBranch = shop;
						break;
					}
				}
				
				if (selectedBranch != null) {
					mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(selectedBranch.latitude, selectedBranch.longitude)));
				}
				break;
			}
		}
	}

	/**
	 * Fits all loaded branches with 50 px padding. This overload throws IllegalStateException
	 * before the map has a size, and build throws it for an empty list; both cases fall back to a
	 * zoom-in step.
	 */
	private void showAllMarkets() {
        showProgress(true);
		LatLngBounds.Builder latlngBounds = new LatLngBounds.Builder();
		for (Shop shop : shops) {
			latlngBounds.include(new LatLng(shop.latitude, shop.longitude));
		}
		
		try {
			mMap.animateCamera(CameraUpdateFactory
					.newLatLngBounds(latlngBounds.build(), 50));
		} catch (IllegalStateException e) {
			mMap.animateCamera(CameraUpdateFactory.zoomIn());
		}
        showProgress(false);
	}
	

	/**
	 * Opens the map for any URI understood by sUriMatcher, e.g.
	 * Uris.buildMarketsByCardUri(cardId).
	 */
	public static void show(Context context, Uri uri) {
		Intent startIntent = new Intent(context, MarketsMapActivity.class);
		startIntent.setAction(Intent.ACTION_VIEW);
		startIntent.setData(uri);
		context.startActivity(startIntent);
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Null for markers not in mShopIds, whose click then does nothing.
		Integer shopId = mShopIds.get(marker.getId());
		if (shopId != null) {
			MarketActivity.show(this, shopId, mCardId);
		}
	}


	/**
	 * Reports whether the Google Maps app package is installed, using NameNotFoundException as the
	 * not-installed signal.
	 */
	public boolean isGoogleMapsInstalled()
	{
		try
		{
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
			return true;
		} 
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

    @Override
    public void onShopSelected(int shopId) {
        if (mAllMarketsTask != null) {
            mAllMarketsTask.cancel(false);
        }
        shops.clear();
        showBranchOnMap(shopId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.show_my_position:
                obtainMyLocation();
                break;
            case R.id.show_shop_near_me:
                showShopNearMe();
                break;
            case R.id.show_all_shops:
                showAllMarkets();
                break;
        }
    }

    /**
     * Like obtainMyLocation, but the fix goes to mNearMeLocationListener and mNearMePending is set
     * while waiting.
     */
    private void showShopNearMe() {
        showProgress(true);

        final Location location = mMap.getMyLocation();
        if (location != null) {
            showShopNearMyLocation(location);
        } else {
            mHandler.removeMessages(1);
            if (mLocationManager != null) {
                boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (gpsEnabled) {
                    mNearMePending = true;
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, mNearMeLocationListener);
                    mHandler.sendEmptyMessageDelayed(1, CHECK_LOCATION_TIMEOUT);
                } else if (networkEnabled) {
                    mNearMePending = true;
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, mNearMeLocationListener);
                    mHandler.sendEmptyMessageDelayed(1, CHECK_LOCATION_TIMEOUT);
                } else {
                    showProgress(false);
                    NoGPSDialog.show(getSupportFragmentManager(), R.string.no_gps_enabled_dialog_text);
                }
            }
        }
    }

    /**
     * Frames the user's point together with the nearest branch closer than 100 km.
     */
    private void showShopNearMyLocation(Location location) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        LatLng myPoint = new LatLng(location.getLatitude(), location.getLongitude());
        bounds.include(myPoint);

        // Shops 100,000 m or more away are never chosen; if none is closer, the bounds hold only
        // the user's point.
        final float MIN_DIST = 100000;
        float minDist = MIN_DIST;
        Shop nearestShop = null;
        for (Shop shop : shops) {
            float[] result = new float[1];
            // result[0] receives the distance in metres, e.g. a branch 2,500 m away replaces the
            // current best if that is farther.
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), shop.latitude, shop.longitude, result);
            if (result[0] < minDist) {
                minDist = result[0];
                nearestShop = shop;
            }
        }

        if (nearestShop != null) {
            bounds.include(new LatLng(nearestShop.latitude, nearestShop.longitude));
        }


        try {
            // Padding comes from a dimension resource; the IllegalStateException fallback zooms in
            // one step.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), getResources().getDimensionPixelSize(R.dimen.map_shop_near_me_padding)));
        }
        catch (IllegalStateException e) {
            mMap.animateCamera(CameraUpdateFactory.zoomIn());
        }
        showProgress(false);
    }

    /**
     * One-shot near-me listener: clears the pending flag and the timeout, frames the nearest shop
     * and unregisters itself.
     */
    LocationListener mNearMeLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            mNearMePending = false;
            mHandler.removeMessages(1);
            if (location != null) {
                showShopNearMyLocation(location);
            }

            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        }
    };

    /**
     * Loads every branch off the UI thread. onPreExecute, on the UI thread, registers the task as
     * current and starts locating the user. onPostExecute runs only if the task was not cancelled.
     */
    private class GetAllMarketsTask extends AsyncTask<Void, Void, List<Shop>> {
        @Override
        protected void onPreExecute() {
            mAllMarketsTask = this;
            obtainMyLocation();

        }

        @Override
        protected List<Shop> doInBackground(Void... params) {
            ArrayList<Shop> list = new ArrayList<Shop>();
            // Builds a Shop from each row of the full branch query filtered by BRANCHES_WHERE; a
            // null cursor gives an empty list.
            Cursor cursor = getContentResolver().query(ProviderContract.Shops.CONTENT_URI, null, BranchesDbHelper.BRANCHES_WHERE, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(new Shop(cursor));
                }
                cursor.close();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Shop> result) {
            // Replaces the list object rather than filling the one handleIntent cleared.
            shops = result;

            lazyLoadBranchesOnMap();
        }
    }
}
