package com.talnevex.yocard.ui.activity.tab;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.ui.activity.addcard.CreateCardByRetailerActivity;
import com.talnevex.yocard.ui.activity.ckekin.ChekInActivity;
import com.talnevex.yocard.ui.activity.offer.OffersActivity;
import com.talnevex.yocard.ui.activity.scan.ScanTagResultActivity;

/**
 * Menu of ways to add cards, plus a badge counting clients with pending updates.
 */
public class AddNewFragment extends Fragment implements View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = AddNewFragment.class.getSimpleName();
    /**
     * Must match the case in onActivityResult that reads the scanned code.
     */
    private static final int SCAN_TAG_REQUEST_CODE = 0;
    private TextView mUpdateIndicatorView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so layout params on the root element are not applied.
        return inflater.inflate(R.layout.activity_add_new, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.add_by_qrcode).setOnClickListener(this);
        view.findViewById(R.id.add_by_barcode).setOnClickListener(this);
        view.findViewById(R.id.view_gr_history).setOnClickListener(this);
        view.findViewById(R.id.join_loyalty_programm).setOnClickListener(this);
        view.findViewById(R.id.view_chekin).setOnClickListener(this);
        
        mUpdateIndicatorView = (TextView) view.findViewById(R.id.update_indicator);
        // Stays hidden until the loader reports a positive count.
        mUpdateIndicatorView.setVisibility(View.GONE);

        //load pending card upates count. View update_indicator if pending count > 0
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Counts SERVER-type clients flagged updated = 1 whose name is non-empty. The
                // result is one row with a single column.
                return new CursorLoader(getActivity(), ProviderContract.Clients.CONTENT_URI, new String[]{"COUNT(*) as count"},
                        ClientsTable.updated + " = 1 " +" AND "+ ClientsTable.name + "<>''"+" AND "+ClientsTable.type  +"="+ BaseClient.Type.SERVER.code(), null, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                int count = 0;
                // A null or empty cursor counts as zero, which hides the badge.
                if(cursor != null && cursor.moveToFirst()) count = cursor.getInt(0);

                if(count>0) {
                    mUpdateIndicatorView.setText(Integer.toString(count));
                    mUpdateIndicatorView.setVisibility(View.VISIBLE);
                }else{
                    mUpdateIndicatorView.setVisibility(View.GONE);
                }
            }

            // The cursor is not kept beyond onLoadFinished, so there is nothing to release.
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.add_by_qrcode:
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivityForResult(intent, SCAN_TAG_REQUEST_CODE);
                break;

            case R.id.add_by_barcode:
                startActivity(new Intent(getActivity(), CreateCardByRetailerActivity.class));
                break;

            case R.id.join_loyalty_programm:
                startActivity(new Intent(getActivity(), OffersActivity.class));
                break;
            case R.id.view_chekin:
                startActivity(new Intent(getActivity(), ChekInActivity.class));
                break;
            case R.id.view_gr_history:
            	startActivity(new Intent(getActivity(), QRCodeHistoryActivity.class));
            	break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled scans are ignored; extras are read only on RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SCAN_TAG_REQUEST_CODE:
                    // The scanner returns the code under the "QrCode" extra key.
                    String scannedTag = (String) data.getExtras().getString("QrCode");
                    ScanTagResultActivity.show(this, scannedTag);
                    break;
            }
        }
    }

}
