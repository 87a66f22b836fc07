/*
 * Keeps one LocationHelper, created on first get(), that tracks the user's location.
 * startUpdateLocation registers the network and GPS providers on the main looper, and the timed
 * variant posts a stop through mHandler. Each fix replaces mLastLocation, is written to
 * preferences and goes to the location listener. A country lookup then starts when a country
 * listener is set. stopUpdateLocation clears both listeners, so callers must set them again after
 * each stop. getLastLocation falls back to the providers' last known fix and then to the saved
 * one.
 */
package com.talnevex.yocard.ui.activity.map.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talnevex.yocard.App;
import com.talnevex.yocard.util.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Process-wide source of the user's location. Updates come from the network and GPS providers
 * while started; the last fix is kept in the default preferences so it outlives the process. The
 * country of a fix is looked up with the Geocoder.
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";

    /**
     * SharedPreferences has no double type, so the coordinates are stored as their raw long bits.
     */
    private static final String KEY_LATITUDE = "last_location_latitude";
    private static final String KEY_LONGITUDE = "last_location_longitude";
    private static final String KEY_TIME = "last_location_time";
    private static final String KEY_PROVIDER = "last_location_provider";

    /**
     * Passed to requestLocationUpdates: at least 60 s and 100 m between updates.
     */
    private static final long MIN_UPDATE_TIME = 60 * 1000;
    private static final float MIN_UPDATE_DISTANCE = 100;

    private static LocationHelper instance;

    private final Context mContext;
    private final LocationManager mLocationManager;
    /**
     * Runs the timeout stop on the main thread, the same looper that receives the fixes.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Location mLastLocation;
    private OnLocationListener mLocationListener;
    private OnCountryListener mCountryListener;

    public interface OnLocationListener {
        void onNewLocationObtained(Location location);
    }

    public interface OnCountryListener {
        void onCountryObtained(String ISOCode);
    }

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopUpdateLocation();
        }
    };

    public static synchronized LocationHelper get() {
        if (instance == null) {
            // The helper keeps the context passed here for as long as the process lives.
            instance = new LocationHelper(App.get());
        }
        return instance;
    }

    private LocationHelper(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last fix stored by any LocationHelper, or null when none was ever obtained.
     */
    public static Location getLastSavedLocation(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // All four keys are written together, so the latitude key alone marks that a fix was
        // saved.
        if (!pref.contains(KEY_LATITUDE)) {
            return null;
        }
        Location location = new Location(pref.getString(KEY_PROVIDER, LocationManager.NETWORK_PROVIDER));
        location.setLatitude(Double.longBitsToDouble(pref.getLong(KEY_LATITUDE, 0)));
        location.setLongitude(Double.longBitsToDouble(pref.getLong(KEY_LONGITUDE, 0)));
        location.setTime(pref.getLong(KEY_TIME, 0));
        return location;
    }

    private static void saveLocation(Context context, Location location) {
        // commit writes synchronously on the calling thread, which for fixes is the main thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(KEY_LATITUDE, Double.doubleToLongBits(location.getLatitude()))
                .putLong(KEY_LONGITUDE, Double.doubleToLongBits(location.getLongitude()))
                .putLong(KEY_TIME, location.getTime())
                .putString(KEY_PROVIDER, location.getProvider())
                .commit();
    }

    /**
     * The newest fix known: received while started, else the providers' last known one, else the
     * saved one. May be null.
     */
    public synchronized Location getLastLocation() {
        // Once a fallback is cached it is returned until onNewLocation replaces it.
        if (mLastLocation == null) {
            mLastLocation = getLastKnownLocation();
        }
        if (mLastLocation == null) {
            mLastLocation = getLastSavedLocation(mContext);
        }
        return mLastLocation;
    }

    private Location getLastKnownLocation() {
        Location best = null;
        // Keeps the fix with the newest time across both providers. A provider that throws is
        // logged and skipped.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (RuntimeException e) {
                // no such provider, or no permission for it
                Logger.e(TAG, "getLastKnownLocation " + provider, e);
            }
        }
        return best;
    }

    public void startUpdateLocation() {
        // Cancels a pending timeout so that a restart without one keeps running. Disabled
        // providers are skipped and are not registered when enabled later.
        mHandler.removeCallbacks(mStopRunnable);
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE,
                            mListener, Looper.getMainLooper());
                }
            } catch (RuntimeException e) {
                Logger.e(TAG, "startUpdateLocation " + provider, e);
            }
        }
    }

    /**
     * Starts the updates and stops them after timeoutMs.
     */
    public void startUpdateLocation(int timeoutMs) {
        startUpdateLocation();
        // Example: with 30000, updates stop and the listeners are cleared 30 s after the latest
        // call, because each call removes the earlier pending stop.
        mHandler.postDelayed(mStopRunnable, timeoutMs);
    }

    /**
     * Stops the updates and forgets the listeners.
     */
    public void stopUpdateLocation() {
        mHandler.removeCallbacks(mStopRunnable);
        // One listener serves both providers, so this single call removes both registrations.
        mLocationManager.removeUpdates(mListener);
        mLocationListener = null;
        mCountryListener = null;
    }

    public void setLocationListener(OnLocationListener listener) {
        mLocationListener = listener;
    }

    public void setCountryListener(OnCountryListener listener) {
        mCountryListener = listener;
    }

    /**
     * Looks up the country of the last known location and reports it to the country listener.
     */
    public void obtainLastCountryCode() {
        // May geocode a cached or saved fix rather than a fresh one. Nothing happens when there is
        // none.
        Location location = getLastLocation();
        if (location != null) {
            new CountryTask().execute(location);
        }
    }

    private void onNewLocation(Location location) {
        // getLastLocation is synchronized, so the write takes the same lock.
        synchronized (this) {
            mLastLocation = location;
        }
        saveLocation(mContext, location);
        if (mLocationListener != null) {
            mLocationListener.onNewLocationObtained(location);
        }
        // Each fix starts its own geocoding task while a country listener is set.
        if (mCountryListener != null) {
            new CountryTask().execute(location);
        }
    }

    /**
     * Geocodes a location to its ISO country code off the main thread. Nothing is reported when
     * the lookup fails.
     */
    private class CountryTask extends AsyncTask<Location, Void, String> {

        @Override
        protected String doInBackground(Location... params) {
            try {
                // Geocoder blocks on a lookup, hence the background thread. At most one address is
                // requested.
                List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
                        .getFromLocation(params[0].getLatitude(), params[0].getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0).getCountryCode();
                }
            } catch (Exception e) {
                Logger.e(TAG, "geocoding", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String isoCode) {
            // The listener is read when the task completes, so a result is dropped if
            // stopUpdateLocation cleared it meanwhile.
            if (isoCode != null && mCountryListener != null) {
                mCountryListener.onCountryObtained(isoCode);
            }
        }
    }
}
