package com.talnevex.yocard.entries.indoor;

import android.view.View;

import java.util.List;

/**
 * A shop marker shown on an indoor map, with the categories of its shop.
 */
public class IndoorMapMarker {

    private final List<Integer> categoryIds;
    private final View view;

    public IndoorMapMarker(List<Integer> categoryIds, View markerView) {
        this.categoryIds = categoryIds;
        this.view = markerView;
    }

    public View getView() {
        return view;
    }
}
