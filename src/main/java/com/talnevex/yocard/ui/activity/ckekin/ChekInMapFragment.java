package com.talnevex.yocard.ui.activity.ckekin;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map of the check-in screen (R.id.map of ChekInActivity). ChekinFragment and
 * ChekinListFragment find it by id and draw the nearby shops on its GoogleMap.
 */
public class ChekInMapFragment extends SupportMapFragment {

    public ChekInMapFragment() {
    }
}
