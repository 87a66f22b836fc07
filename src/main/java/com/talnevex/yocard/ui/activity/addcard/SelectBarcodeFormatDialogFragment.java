/*
 * Shows a dialog whose content is the fragment_select_barcode_fragment layout; apart from
 * inflating it and calling the base class in onActivityCreated, it sets no listeners or state.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talnevex.yocard.R;

public class SelectBarcodeFormatDialogFragment extends SherlockDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_select_barcode_fragment, null);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
