// Stand-in for Google Play services maps com.google.android.gms.maps.CameraUpdate (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, made by CameraUpdateFactory and applied by GoogleMap. */
public abstract class CameraUpdate {

    /** The new position from the current one, for a map view of the given size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight);
}
