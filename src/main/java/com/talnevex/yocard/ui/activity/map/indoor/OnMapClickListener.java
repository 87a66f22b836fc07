/*
 * Callback from the indoor map for a tapped shop marker and for any finger touch on the map.
 */
package com.talnevex.yocard.ui.activity.map.indoor;

import com.talnevex.yocard.entries.indoor.IndoorShop;

public interface OnMapClickListener {
    public void onMarkerClick(IndoorShop shop);

    public void onFingerDown();
}
