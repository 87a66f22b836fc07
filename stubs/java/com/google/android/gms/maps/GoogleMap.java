// Stand-in for Google Play services maps com.google.android.gms.maps.GoogleMap (not served by any registry): keeps markers, camera and listeners; draws nothing and has no location fix of its own.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mNextMarkerId;
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private View mView;

    /** view: the view showing the map, whose size bounds fitting uses; may be null. */
    GoogleMap(View view) {
        mView = view;
    }

    void setView(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    /** Moves at once; there is no animation. */
    public void animateCamera(CameraUpdate update) {
        int width = mView != null && mView.getWidth() > 0 ? mView.getWidth() : 512;
        int height = mView != null && mView.getHeight() > 0 ? mView.getHeight() : 512;
        mCamera = update.apply(mCamera, width, height);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** The stand-in has no my-location layer fix, so callers use their LocationManager path. */
    public Location getMyLocation() {
        return null;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /** Stand-in only: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /** Stand-in only: a tap on the marker; unless the listener consumes it, the camera centres on it. */
    public void clickMarker(Marker marker) {
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            mCamera = new CameraPosition(marker.getPosition(), mCamera.zoom);
        }
    }

    /** Stand-in only: a tap on the marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
