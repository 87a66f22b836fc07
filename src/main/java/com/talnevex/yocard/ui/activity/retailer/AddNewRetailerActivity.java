/*
 * Dialog-style activity that asks for a retailer name and saves it as a user-defined client.
 * Callers open it through one of the showForResult helpers with REQUEST_CODE_ADD_NEW_RETAILER,
 * optionally passing a name to prefill. OK with a non-empty name inserts it through
 * ClientsDbHelper and returns RESULT_OK. Cancel finishes without setting a result.
 */
package com.talnevex.yocard.ui.activity.retailer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ClientsDbHelper;

@Deprecated
public class AddNewRetailerActivity extends Activity {

    private static final String EXTRA_NAME = "extra_name";

    public static final int REQUEST_CODE_ADD_NEW_RETAILER = 0x01;

    /**
     * Starts the dialog from an activity, so the result comes back to that activity's
     * onActivityResult.
     */
    public static void showForResult(Activity activity, String name) {
        Intent intent = new Intent(activity, AddNewRetailerActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        activity.startActivityForResult(intent, REQUEST_CODE_ADD_NEW_RETAILER);
    }

    /**
     * Fragment variant: starting through the fragment sends the result to the fragment's
     * onActivityResult rather than the host activity's.
     */
    public static void showForResult(Fragment fragment, String name) {
        Intent intent = new Intent(fragment.getActivity(), AddNewRetailerActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        fragment.startActivityForResult(intent, REQUEST_CODE_ADD_NEW_RETAILER);
    }

    private EditText mNameView;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the dialog window full width and as tall as its content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.activity_add_retailer);
        mNameView = (EditText) findViewById(R.id.retailer_name);

        String newName = getIntent().getStringExtra(EXTRA_NAME);
        // With no name extra the field stays empty.
        if (newName !=null) {
            mNameView.setText(newName);
        }

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Handles the OK and cancel buttons of the dialog layout. Any other view id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_ok:
                saveNewRetailer();
                break;

            case R.id.dialog_cancel:
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
                break;

            default:
                break;
        }
    }

    private void saveNewRetailer() {
        String retailerName = mNameView.getText().toString();
        // An empty name shows an inline error and keeps the dialog open. A name of only spaces is
        // not empty and is saved.
        if (TextUtils.isEmpty(retailerName)) {
            mNameView.setError(getText(R.string.retailer_add_new_empty));
        } else {
            ClientsDbHelper.insertUserClient(getContentResolver(), retailerName);
            setResult(RESULT_OK);
            finish();
        }
    }

}
