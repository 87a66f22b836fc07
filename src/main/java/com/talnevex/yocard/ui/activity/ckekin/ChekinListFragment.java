/*
 * Shows nearby check-in shops both as a list and as map markers, driven by the device location. On
 * resume it requests network or GPS updates and posts a delayed timeout message. Each fix restarts
 * a background loader that fetches shops near that point. The loaded cursor redraws the markers,
 * fits the camera to them and then feeds the list adapter. Tapping a row stops location updates
 * and swaps in a detail fragment, plus a shop image fragment over the map when the row has an
 * image hash.
 */
package com.talnevex.yocard.ui.activity.ckekin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.GetCheckinListRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.activity.map.MapHandler;
import com.talnevex.yocard.ui.activity.map.utils.LocationHelper;
import com.talnevex.yocard.ui.base.BaseListFragment;
import com.talnevex.yocard.ui.dialog.NoGPSDialog;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.HashImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ChekinListFragment extends BaseListFragment implements
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private static final String TAG = "ChekinListFragment";

    /**
     * Loader id shared by restartLoader in the location listener and destroyLoader in
     * onListItemClick, so both act on the same loader.
     */
    private static final int CHECKIN_LOADER = 100;
    /**
     * Timeout in milliseconds (30 * 1000 = 30 seconds), used as the delay of handler message 1.
     */
    private static final long CHECK_LOCATION_TIMEOUT = 30 * 1000;

    private GoogleMap mMap;
    private CheckinAdapter mCheckInAdapter;

    private LocationManager mLocationManager;
    private Location mMyLocation;

    /**
     * Created in onCreate. Message what=1 is the pending location timeout, and every path that
     * gets or stops location removes it.
     */
    Handler mHandler;

    /**
     * The same cursor serves two consumers: the map markers are built from it first, then it is
     * rewound and given to the list adapter.
     */
    LoaderManager.LoaderCallbacks<Cursor> mMarkersLoader =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Drops the adapter's reference so the list does not keep reading a cursor the
                    // loader is releasing.
                    mCheckInAdapter.swapCursor(null);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                    setListShown(true, !isResumed());

                    if (c != null) {
                        if (mMap != null) {
                            // Removes the markers of the previous load, so a reload after a new
                            // location fix does not pile up duplicates.
                            mMap.clear();
                            boolean hasMarkers = false;
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            // Walks every row once, leaving the cursor after the last row. A
                            // missing coordinate column throws here, because getColumnIndexOrThrow
                            // is used.
                            while (c.moveToNext()) {
                                double lat = c.getDouble(c.getColumnIndexOrThrow(GetCheckinListRequest.RequestFields.Latitude.name()));
                                double lon = c.getDouble(c.getColumnIndexOrThrow(GetCheckinListRequest.RequestFields.Longitude.name()));
                                String markerTitle = c.getString(c.getColumnIndexOrThrow(GetCheckinListRequest.RequestFields.Name.name()));
                                String markerSnippet = c.getString(c.getColumnIndexOrThrow(GetCheckinListRequest.RequestFields.Location.name()));

                                LatLng latLng = new LatLng(lat, lon);
                                MarkerOptions marker = new MarkerOptions().position(latLng)
                                        .title(markerTitle).snippet(markerSnippet);
                                mMap.addMarker(marker);
                                builder.include(latLng);
                                hasMarkers = true;
                            }

                            // Guarded because LatLngBounds.Builder.build() throws when no point
                            // was included, for example with an empty result. The bounds are
                            // padded by 60 pixels.
                            if (hasMarkers) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 60));
                            }
                        }

                        // Rewinds to before the first row, because the marker loop left the cursor
                        // past the end.
                        c.moveToPosition(-1);
                        mCheckInAdapter.swapCursor(c);
                    }
                }

                @Override
                public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                    // The bundle holds the latitude and longitude that onLocationChanged put
                    // there.
                    return new ChekinShopsLoader(getActivity(), bundle);
                }
            };

    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix arrived, so the pending timeout message is cancelled.
            mHandler.removeMessages(1);
            double  lat = location.getLatitude();
            double  lon = location.getLongitude();

            // Outside release builds the real fix is replaced by fixed coordinates, so the query
            // point is always the same.
            if (!Config.isRelease()){
                lat = 50.455374985652440;
                lon = 30.506093166768550;
            }
            Bundle data = new Bundle();
            data.putDouble("latitude",lat);
            data.putDouble("longitude",lon);

            // restartLoader discards any earlier loader with this id and its arguments. forceLoad
            // is needed because ChekinShopsLoader does not override onStartLoading. Every update
            // (at most every 5 s or 10 m) triggers a new request.
            getLoaderManager().restartLoader(CHECKIN_LOADER,data,mMarkersLoader).forceLoad();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new MapHandler(new MapHandler.MapHandlerListener() {
            @Override
            public void onLongLocationObtaining() {
                // Fallback when live location is slow. A saved location whose latitude or
                // longitude is exactly 0.0 counts as unusable and leads to the dialog instead.
                Location lastLocation = LocationHelper.getLastSavedLocation(getActivity());

                if (lastLocation != null && lastLocation.getLatitude() != 0.0
                        && lastLocation.getLongitude() != 0.0) {
                    mLocationListener.onLocationChanged(lastLocation);
                } else {
                    NoGPSDialog.show(
                            ChekinListFragment.this.getSherlockActivity().getSupportFragmentManager(), R.string.no_gps_found_text);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chekin_list, null);
        return view;
    }

    @Override
        public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor. Rows appear only after the first onLoadFinished.
        mCheckInAdapter = new CheckinAdapter(getActivity());
        getListView().setAdapter(mCheckInAdapter);
        setupCascadeListAnimation();
        setListShown(false,false);
        setUpMapIfNeeded();

        // Set here, before onResume runs, so startUpdateCurrentLocation can request updates. Until
        // then that method returns early.
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Stops updates and the timeout, so a new fix cannot restart the loader while the detail
        // screen is shown.
        pauseCheckLocation();
        ChekinFragment chekinFragment = new ChekinFragment();
        Bundle data = new Bundle();

        ContentValues cv = new ContentValues();
        // getItem moves the adapter cursor to this row. The row is copied into ContentValues so
        // the detail fragment does not depend on the cursor.
        DatabaseUtils.cursorRowToContentValues((Cursor)mCheckInAdapter.getItem(position), cv);
        data.putParcelable("extra_data",cv);
        chekinFragment.setArguments(data);
        FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        final String imageHash = cv.getAsString(GetCheckinListRequest.RequestFields.ImageHash.name());
        // The map area is replaced with an image fragment only when the row has a non-empty image
        // hash. Otherwise the map stays.
        if (!TextUtils.isEmpty(imageHash)){
            CheckinShopImageFragment checkinShopImageFragment = new CheckinShopImageFragment();
            Bundle imageData = new Bundle();
            imageData.putString("extra_image_hash", imageHash);
            checkinShopImageFragment.setArguments(imageData);
            fragmentTransaction.replace(R.id.map, checkinShopImageFragment, "CheckinShopImageFragment");
        }
        fragmentTransaction.replace(R.id.checkin_container, chekinFragment, "ChekinFragment");
        // Putting both replacements in one back-stack entry lets Back restore the list and the map
        // together.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Destroying a loader that has delivered data runs onLoaderReset, which clears the
        // adapter's cursor.
        getLoaderManager().destroyLoader(CHECKIN_LOADER);
    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // Try to obtain the map from the map fragment.
            ChekInMapFragment chekInMapFragment = ((ChekInMapFragment) getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.map));
            mMap = chekInMapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        mMap.setMyLocationEnabled(true);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    /**
     * Returning false keeps the map's default marker behaviour of centring the camera and opening
     * the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        return false;
    }

    @Override
    public void onPause() {
        pauseCheckLocation();
        super.onPause();

    }

    /**
     * Shared by onPause and row clicks. The null check covers calls made before onActivityCreated
     * assigned the manager.
     */
    private void pauseCheckLocation() {
        if (null != mLocationManager)
            mLocationManager.removeUpdates(mLocationListener);
        mHandler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        startUpdateCurrentLocation();
    }

    public void startUpdateCurrentLocation() {
        if (mLocationManager == null)
            return;

        // Network is preferred over GPS when both are enabled. Either way updates come at most
        // every 5000 ms or 10 m, and the timeout is re-armed after clearing any earlier one.
        boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        mHandler.removeMessages(1);
        if (isNetworkEnabled) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10,
                    mLocationListener);
            mHandler.sendEmptyMessageDelayed(1, CHECK_LOCATION_TIMEOUT);
        } else if (isGpsEnabled) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10,
                    mLocationListener);
            mHandler.sendEmptyMessageDelayed(1, CHECK_LOCATION_TIMEOUT);
        } else {
            // Neither provider is enabled, so no updates are requested and no timeout is posted.
            NoGPSDialog.show(getSherlockActivity().getSupportFragmentManager(), R.string.no_gps_enabled_dialog_text);
        }
    }

    /**
     * A static class, so the loader holds no reference to the fragment. It reads only the
     * coordinates from its argument bundle.
     */
    static class ChekinShopsLoader extends AsyncTaskLoader<Cursor> {

        private Bundle mArguments;

        public ChekinShopsLoader(Context context, Bundle args) {
            super(context);
            mArguments = args;
        }

        @Override
        public Cursor loadInBackground() {
            try {
                return new GetCheckinListRequest(mArguments.getDouble("latitude"), mArguments.getDouble("longitude")).execute();
            } catch (RemoteException e) {
                Utils.logError(TAG, e);
                // On a remote failure it returns an empty cursor instead of null, so
                // onLoadFinished still shows the list and draws no markers.
                return GetCheckinListRequest.getEmptyCursor();
            }
        }
    }

    /**
     * One list row. It inflates its layout into itself and fills the views from the cursor's
     * current row in bind.
     */
    class CheckinItemView extends FrameLayout {
        private HashImageView mIcon;
        private TextView mTitle;
        private TextView mLocationView;
        private TextView mCountView;
        private TextView mBonusView;

        public CheckinItemView(Context context) {
            this(context, null);
        }

        public CheckinItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(getContext()).inflate(R.layout.item_checkin_shop, this);

            mIcon = (HashImageView) findViewById(R.id.icon);
            // Sets the icon width from the coupon preview dimension. The second argument is passed
            // as 0.
            mIcon.setImageSize(getResources().getDimensionPixelSize(R.dimen.coupon_preview_image_width), 0);
            mTitle = (TextView) findViewById(R.id.subject);
            mLocationView = (TextView) findViewById(R.id.body);
            mCountView = (TextView) findViewById(R.id.checkin_count);
            mBonusView = (TextView) findViewById(R.id.checkin_bonus);
        }

        public void bind(Cursor c) {
            mTitle.setText(c.getString(c.getColumnIndex(GetCheckinListRequest.RequestFields.Name.name())));
            mLocationView.setText(c.getString(c.getColumnIndex(GetCheckinListRequest.RequestFields.Location.name())));
            final String imageHash = c.getString(c.getColumnIndex(GetCheckinListRequest.RequestFields.ImageHash.name()));
            String distance = c.getString(c.getColumnIndex(GetCheckinListRequest.RequestFields.Distance.name()));

            // The Distance column is formatted as a string into the row's count text view.
            mCountView.setText(getString(R.string.checkin_distance_to_shop, distance));
            int bonuses = c.getInt(c.getColumnIndex(GetCheckinListRequest.RequestFields.PointBonus.name()));

            // The bonus shows only when PointBonus is non-zero and CanReceivePoints is exactly the
            // string "true". For bonuses = 5 it shows the plural label formatted with 5. INVISIBLE
            // keeps the row height steady.
            if (bonuses != 0 && "true".equals(c.getString(c.getColumnIndex(GetCheckinListRequest.RequestFields.CanReceivePoints.name())))) {
                mBonusView.setText(getResources().getQuantityString(R.plurals.checkin_points_label, bonuses, bonuses));
                mBonusView.setVisibility(View.VISIBLE);
            } else {
                mBonusView.setVisibility(View.INVISIBLE);
            }

            // Resets the icon before setting this row's hash, because the view may be recycled
            // from another row.
            mIcon.update(null);
            mIcon.update(imageHash);
        }

        public void showCheckin(){

        }
    }

    class CheckinAdapter extends CursorAdapter {

        public CheckinAdapter(Context context) {
            // Flags 0 register no content observer. Data arrives only through swapCursor from the
            // loader callbacks.
            super(context, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The cast holds because newView creates only CheckinItemView instances.
            CheckinItemView civ = (CheckinItemView) view;
            civ.bind(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            CheckinItemView view = new CheckinItemView(context);
            return view;
        }
    }
}
