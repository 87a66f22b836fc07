/*
 * Lets the user add a phone number or e-mail identifier from a dialog-style screen. The user
 * switches between the two modes, and each mode keeps its own draft text. In phone mode the user
 * picks a country whose dialling code is shown and used to normalise the number. The country
 * starts as UA and can be replaced by the picker or by a country reported through LocationHelper,
 * whose updates run from onCreate until finish. Saving checks the input, lower-cases it, rejects a
 * live duplicate found through the content provider, stores it, reports RESULT_OK, and finishes
 * before starting an UpdateIdentifierTask for it.
 */
package com.talnevex.yocard.ui.activity.ident;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.IdentifiersDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.IdentifiersTable;
import com.talnevex.yocard.entries.Country;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.ui.activity.auth.CountryListAdapter;
import com.talnevex.yocard.ui.activity.map.utils.LocationHelper;
import com.talnevex.yocard.ui.tools.IdentifierUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.EmoToast;

import java.util.List;

public class AddIdentifierActivity extends Activity implements LocationHelper.OnCountryListener {
    private static final String TAG = AddIdentifierActivity.class.getSimpleName();

    private static final int MIN_PHONE_WIDTH = 6;
    private static final String DEFAULT_COUNTRY_ISO_CODE = "UA";

    private EditText identifierField;
    private int inputPadding;
    private int inputPaddingPhone;

    private TextView phoneCodeView;
    private Button countrySelectorButton;
    private Identifier.Type identifierType;
    private String lastPhoneText;
    private String lastMailText;

    private LocationHelper mLocationHelper;

    protected List<Country> countries;
    protected CountryListAdapter countryListAdapter;
    protected Country selectedCountry;
    private ScaleAnimation mAnimationHide;
    private ScaleAnimation mAnimationShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_user_add_identifier);

        // E-mail mode pads 10 dp on both sides. Phone mode uses 90 dp on the left, together with
        // showing the phone code view.
        inputPadding = Utils.fromDipToPx(this, 10);
        inputPaddingPhone = Utils.fromDipToPx(this, 90);
        identifierField = (EditText) findViewById(R.id.identifier);

        phoneCodeView = (TextView) findViewById(R.id.phone_code);

        countrySelectorButton = (Button) findViewById(R.id.country_selector);

        // Must run after the views are found, because choosing the default country writes the
        // phone code and the button text.
        initCountries();

        lastPhoneText = "";
        lastMailText = "";
        // Starts in phone mode with both drafts empty, so the first switch to e-mail shows an
        // empty field.
        identifierType = Identifier.Type.Phone;

        mAnimationHide = new ScaleAnimation(0.0f, 0.0f, 1.0f, 0.0f);
        mAnimationHide.setFillEnabled(true);
        mAnimationHide.setFillAfter(true);
        mAnimationHide.setDuration(300);

        mAnimationShow = new ScaleAnimation(0.0f, 0.0f, 0.0f, 1.0f);
        mAnimationShow.setFillEnabled(true);
        mAnimationShow.setFillAfter(true);
        mAnimationShow.setDuration(300);

        // Location lookup starts after the default country is set, so a country reported later
        // through onCountryObtained replaces the default. Updates are stopped in finish.
        mLocationHelper = LocationHelper.get();
        mLocationHelper.setCountryListener(this);
        mLocationHelper.startUpdateLocation();
        mLocationHelper.obtainLastCountryCode();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        // Stopping updates here covers both cancel and a completed save, since both paths call
        // finish.
        if (mLocationHelper != null)
            mLocationHelper.stopUpdateLocation();
        super.finish();
    }

    /**
     * Dispatches clicks by view id; the country button and the phone code label both open the
     * country picker.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_ok:
                addIdentifier();
                break;
            case R.id.dialog_cancel:
                finish();
                break;
            case R.id.phone_radio_button:
                switchToPhone();
                break;
            case R.id.mail_radio_button:
                switchToMail();
                break;
            case R.id.country_selector:
            case R.id.phone_code:
                choseCountry();
                break;
        }
    }

    private void switchToMail() {
        // The early return matters: switching to the mode already shown would otherwise save the
        // current text as the other mode's draft and overwrite it.
        if (identifierType == Identifier.Type.Email)
            return;
        identifierField.setPadding(inputPadding, 0, inputPadding, 0);
        identifierField.setHint(R.string.register_email_hint);
        identifierType = Identifier.Type.Email;
        phoneCodeView.setVisibility(View.GONE);
        identifierField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The outgoing e-mail text is saved as its draft, and the phone draft is put back in the
        // field.
        lastPhoneText = identifierField.getText().toString();
        identifierField.setText(lastMailText);
    }

    private void switchToPhone() {
        if (identifierType == Identifier.Type.Phone)
            return;
        identifierField.setPadding(inputPaddingPhone, 0, inputPadding, 0);
        identifierField.setHint(R.string.register_phone_hint);
        identifierType = Identifier.Type.Phone;
        phoneCodeView.setVisibility(View.VISIBLE);
        identifierField.setInputType(InputType.TYPE_CLASS_PHONE);
        lastMailText = identifierField.getText().toString();
        identifierField.setText(lastPhoneText);
    }

    private void addIdentifier() {
        String identifier = identifierField.getText().toString();

        if (TextUtils.isEmpty(identifier)) {
            identifierField.setError(getString(R.string.err_user_identifier_not_valid));
        } else {
            switch (identifierType) {
                case Phone:
                    String phoneTmp = identifier;

                    // For example, "12345" (5 characters) is rejected, while "123456" goes on to
                    // normalisation with the selected country's code.
                    if (phoneTmp.length() < MIN_PHONE_WIDTH) {
                        identifierField.setError(getString(R.string.err_user_identifier_not_valid));
                        return;
                    }

                    // Relies on a country already being selected, which initCountries does at
                    // start-up.
                    identifier = IdentifierUtils.normalizePhone(selectedCountry.code, phoneTmp);
                    break;
            }

            // Lower-casing applies to both modes, and the duplicate query also compares with
            // lower(), so a match ignores letter case.
            identifier = identifier.toLowerCase();

            Identifier newIdentifier = new Identifier(identifier, identifierType.code());

            if (!newIdentifier.isValid()) {
                identifierField.setError(getString(R.string.err_user_identifier_not_valid));
                return;
            }

            // Only a row whose status is neither Deleted nor Consolidated counts as a duplicate.
            // Statuses are compared by enum ordinal, so the stored status numbers must follow the
            // enum's order. The identifier is bound to the ? placeholder.
            boolean existAndNotDeleted = ProviderHelper.hasData(getContentResolver(),
                    ProviderContract.Identifiers.CONTENT_URI,
                    "lower(" + IdentifiersTable.identifier + ")=lower(?) AND " + IdentifiersTable.status + " NOT IN (" + Identifier.Status.Deleted.ordinal() + ", " + Identifier.Status.Consolidated.ordinal() + ")", identifier);

            if (existAndNotDeleted) {
                identifierField.setError(getString(R.string.err_user_identifier_exist));
                return;
            }

            IdentifiersDbHelper.updateOrAddIdentifier(getContentResolver(), newIdentifier, true);

            // When this activity runs inside a parent activity, the result is set on the parent so
            // that it reaches the caller.
            if (getParent() == null)
                setResult(RESULT_OK);
            else getParent().setResult(RESULT_OK);

            EmoToast.makeText(this, EmoToast.EMOTION_HAPPY, getString(R.string.message_after_new_identifier_added, identifier), Toast.LENGTH_LONG).show();

            finish();

            //start task to update the new identifier
            new UpdateIdentifierTask(this).execute(newIdentifier);
        }
    }

    public void initCountries() {
        Config config = Config.get(getApplicationContext());
        countries = config.getCountries();
        // A missing or empty stored list falls back to the default countries.
        if (countries == null || countries.size() == 0)
            countries = config.initDefaultCountries();

        countryListAdapter = new CountryListAdapter(this, android.R.layout.simple_spinner_dropdown_item, countries);

        // UA is preselected, so a phone code is shown before any location-based country arrives.
        onCountryChanged(DEFAULT_COUNTRY_ISO_CODE);
    }

    public void choseCountry() {


        // The picker opens on the adapter's current selection. Tapping an item updates the adapter
        // and the selected country, then closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.register_pick_country)
                .setSingleChoiceItems(countryListAdapter, countryListAdapter.getSelectedItem(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        countryListAdapter.setSelectedItem(item);
                        onCountryChanged(countryListAdapter.getItem(item).ISOCode);
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void onCountryChanged(String ISOCode) {
        // Returns early when the selected country already has this ISO code. Otherwise a linear
        // search by ISO code updates the selection and the adapter index; a code with no match
        // keeps the previous country.
        if ((TextUtils.isEmpty(ISOCode) || selectedCountry != null) && selectedCountry.ISOCode.equals(ISOCode))
            return;

        for (int i = 0; i < countries.size(); i++) {
            Country countryItem = countries.get(i);
            if (countryItem.ISOCode.equals(ISOCode)) {
                selectedCountry = countryItem;
                countryListAdapter.setSelectedItem(i);
                break;
            }
        }
        // The phone code label and the button text are refreshed from whichever country is now
        // selected.
        if (selectedCountry != null) {
            phoneCodeView.setText(selectedCountry.code);
            countrySelectorButton.setText(selectedCountry.toString());
        }
    }

    @Override
    public void onCountryObtained(String ISOCode) {
        onCountryChanged(ISOCode);
    }

}
