/*
 * Lets the user type or scan a card's barcode as one step of the add-card flow in AddCardActivity,
 * and keeps that activity's UserCard in step with the text field. The field is wired in
 * onActivityCreated, so the host must be an AddCardActivity and the view must already exist. Each
 * edit goes through the text watcher, which copies the text into the card and resets its format
 * from the client's stored barcode type. A scan comes back through onActivityResult with both the
 * text and the format. The step number from the arguments decides the header and whether the main
 * button advances or saves.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;
import com.talnevex.yocard.ui.tools.Utils;
import com.google.zxing.BarcodeFormat;

public class BaseBarcodeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = BaseBarcodeFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult for the scanner, and matched again in
     * onActivityResult.
     */
    protected static final int QR_COMPLETED_REQUEST_CODE = 0;

    private EditText mBarcodeEditText;
    /**
     * Step position from the arguments: 1 makes the main button "next", any other value makes it
     * "save", and 2 also shows the extra step button; it stays 0 when there are no arguments.
     */
    private int mStep;
    private boolean mIsEditMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Missing keys read as 0 and false.
            mStep = args.getInt("step");
            mIsEditMode = args.getBoolean("edit_mode");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddCardActivity addCardActivity = (AddCardActivity) getActivity();
        UserCard userCard = addCardActivity.getUserCard();

        View view = getView();

        mBarcodeEditText = (EditText) view.findViewById(R.id.barcode);
        // The initial text is set before the watcher is attached, so it does not fire
        // afterTextChanged and overwrite the card's format.
        mBarcodeEditText.setText(userCard.getBarCode());
        mBarcodeEditText.addTextChangedListener(mTextWatcher);
        // The field always starts with the free-text rules; callers switch to digits-only by
        // calling setBarcodeFilter with EAN_13.
        setBarcodeFilter(BarcodeFormat.CODE_39);

        View scannBarcode = view.findViewById(R.id.scann_barcode);
        scannBarcode.setOnClickListener(this);

        initStepTitle(view);
    }

    /**
     * EAN_13 gets a numeric keyboard capped at 13 characters. Any other format, null included,
     * gets text input capped at 80 characters, AllCaps, then BarcodeFiler. The filters run in
     * array order, so lowercase letters are upper-cased before BarcodeFiler checks them and are
     * accepted as capitals.
     */
    public void setBarcodeFilter(BarcodeFormat format) {
        if (BarcodeFormat.EAN_13.equals(format)) {
            mBarcodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mBarcodeEditText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(13),
            });

        } else {
            mBarcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            mBarcodeEditText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(80), // filter for barcodes up to 80 length
                    new InputFilter.AllCaps(),
                    new BarcodeFiler()
            });
        }
    }

    private void initStepTitle(View view) {
        // setup header
        TextView stepOrderView = (TextView) view.findViewById(R.id.step_order);
        stepOrderView.setText(getString(R.string.add_card_screen_step, mStep));

        ((TextView) (view.findViewById(R.id.step_title)))
                .setText(R.string.add_card_screen_barcode_title);

        Button stepButton = (Button) view.findViewById(R.id.step_button);
        if (mStep == 1)
            stepButton.setText(R.string.next);
        else
            stepButton.setText(R.string.save);
        stepButton.setOnClickListener(this);

        if (mStep == 2) {
            View extraStepButton = view.findViewById(R.id.extra_step);
            extraStepButton.setVisibility(View.VISIBLE);
            extraStepButton.setOnClickListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan leaves both the field and the card untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case QR_COMPLETED_REQUEST_CODE:
                    String barCode = data.getStringExtra("QrCode");
                    String format = data.getStringExtra("extra_format");
                    // This setText fires the watcher, which stores the text and resets the format
                    // from the client's type. The next two lines then overwrite the card with the
                    // scan's own format, so they must stay after it.
                    mBarcodeEditText.setText(barCode);
                    // Barcode result
                    UserCard userCard = ((AddCardActivity) getActivity()).getUserCard();
                    userCard.setBarCode(mBarcodeEditText.getText().toString());
                    // valueOf throws if the extra is missing or is not the name of a BarcodeFormat
                    // constant.
                    userCard.barcodeFormat = BarcodeFormat.valueOf(format);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // barcode_image shares the scan action, although only scann_barcode gets this listener
            // here.
            case R.id.barcode_image:
            case R.id.scann_barcode:
                startScanBarcode();
                break;
            case R.id.extra_step:
                // Clicks can arrive after the fragment is detached, when getActivity() is no
                // longer usable.
                if (!isAdded())
                    return;
                ((AddCardActivity) getActivity()).nextStep();
                break;
            case R.id.step_button:
                // Step 1 moves to the next step; every other step saves, passing the clicked view
                // to saveCardWithBlocking.
                if (mStep == 1) {
                    if (isAdded())
                        ((AddCardActivity) getActivity()).nextStep();
                } else {
                    if (isAdded())
                        ((AddCardActivity) getActivity()).saveCardWithBlocking(v);
                }
            default:
                break;
        }
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every edit, including the one made by onActivityResult after a scan.
            UserCard userCard = ((AddCardActivity) getActivity()).getUserCard();
            userCard.setBarCode(s.toString());
            // CODE_39 remains the format when the card has no client (id -1 or 0) or when the
            // lookup fails.
            BaseCard.BarcodeType codeType = BaseCard.BarcodeType.CODE_39;
            //detect for default value
            if (userCard.clientId != -1
                    && userCard.clientId != 0) {
                try {
                    // Reads barcodeTypeId from the client's row. If the value cannot be parsed as
                    // an int or the query throws, the error is logged and CODE_39 is kept.
                    codeType = BaseCard.BarcodeType.byCode(Integer.parseInt(ProviderHelper.getFirst(
                            getActivity().getContentResolver(),
                            ContentUris.withAppendedId(ProviderContract.Clients.CONTENT_URI, userCard.clientId),
                            ClientsTable.barcodeTypeId, null)));
                } catch (Exception e) {
                    Utils.logError(TAG, e);
                }
            }
            userCard.barcodeFormat = codeType.format();
        }
    };

    /**
     * The scanner's result returns through onActivityResult under QR_COMPLETED_REQUEST_CODE.
     */
    private void startScanBarcode() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        startActivityForResult(intent, QR_COMPLETED_REQUEST_CODE);
    }

    /**
     * Rejects a whole insertion at once: if any character in source[start, end) is not in the
     * listed set, it returns "" and nothing is inserted; null keeps the input as typed. For
     * example, pasting "AB#1" inserts nothing, because '#' is not listed.
     */
    public static class BarcodeFiler implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%".indexOf(source.charAt(i)) == -1) {
                    return "";
                }
            }
            return null;
        }
    }
}
