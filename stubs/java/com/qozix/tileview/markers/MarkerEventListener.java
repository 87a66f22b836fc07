// Stand-in for TileView 1.x com.qozix.tileview.markers.MarkerEventListener (not served by any registry).
package com.qozix.tileview.markers;

import android.view.View;

public interface MarkerEventListener {

    void onMarkerTap(View view, int x, int y);
}
