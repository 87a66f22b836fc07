// Stand-in for Google Play services maps com.google.android.gms.maps.CameraUpdateFactory (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(current.target, Math.min(GoogleMap.MAX_ZOOM, current.zoom + 1));
            }
        };
    }

    /** Fits the bounds into the map view less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return fit(bounds, viewWidth, viewHeight, padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return fit(bounds, width, height, padding);
            }
        };
    }

    /** Web Mercator: the whole world is 256 * 2^zoom pixels wide. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        // Bounds that cross the 180th meridian give a negative longitude span here, so zoom()
        // returns the maximum zoom, whereas Google Maps fits such bounds by measuring across the
        // meridian.
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomX = zoom(width - 2 * padding, lngFraction);
        double zoomY = zoom(height - 2 * padding, latFraction);
        float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
        return new CameraPosition(bounds.getCenter(), zoom);
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double zoom(int pixels, double fraction) {
        return fraction <= 0 ? GoogleMap.MAX_ZOOM : Math.log(Math.max(pixels, 1) / 256.0 / fraction) / Math.log(2);
    }
}
