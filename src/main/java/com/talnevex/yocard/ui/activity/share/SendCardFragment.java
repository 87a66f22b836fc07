/*
 * Lets the user pick a phone number or email address and send the card given by the activity's
 * intent data to it. A radio group switches between phone and mail mode, and that mode drives the
 * contact picker, its request code and the isPhone flag used when sending. A loader reads the
 * card's name for the action bar title. sendCard branches on the card row: user cards go through
 * ShareUserCardAsyncTask, with a confirmation dialog first if the card is not uploaded yet. Other
 * cards go through ShareCardAsyncTask, and a gift-or-share dialog is shown when the row allows
 * gifting.
 */
package com.talnevex.yocard.ui.activity.share;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.dialog.AskAboutGiftFragmentDialog;
import com.talnevex.yocard.ui.dialog.ConfirmFragmentDialog;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.util.DeviceHelper;

/**
 * Fragment displays for sending user's card to other person with custom mail or phone.
 */
public class SendCardFragment extends SherlockFragment 
						implements LoaderManager.LoaderCallbacks<Cursor>, ShareUserCardAsyncTask.OnShareUserCardListener {

    private static final String TAG = "SendCardFragment";
	private static final int GET_CARD_CURSOR_LOADER = 0;
    private static final int PICK_PHONE = 1;
    private static final int PICK_MAIL = 2;
	private static Uri CONTENT_URI;

    private Uri mCardUri;
    private EditText mContactView;
    private View mGetContactBttn;
    /**
     * Serves as both the current input mode and the request code for the picker, so
     * onActivityResult can tell which kind of contact came back; the radio listener switches it
     * between PICK_PHONE and PICK_MAIL.
     */
    private int pickupRequestCode = PICK_PHONE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_send_card, null);

        mGetContactBttn = v.findViewById(R.id.get_contact);
        mGetContactBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Phone mode asks for any content of the phone item type with read permission
                // granted, while mail mode targets the contacts email URI; any other code leaves
                // intent null and nothing is launched.
                switch (pickupRequestCode) {
                case PICK_PHONE:
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType(Phone.CONTENT_ITEM_TYPE);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    break;
                case PICK_MAIL:
                    intent = new Intent(Intent.ACTION_PICK, Email.CONTENT_URI);
                    intent.setType(Email.CONTENT_TYPE);
                    break;
                }
                if (intent != null) {
                    try {
                        // The request code is the current mode, so a result for phone is stripped
                        // of separators while one for mail is used as is.
                        startActivityForResult(Intent.createChooser(intent, "Contacts App"), pickupRequestCode);
                    } catch (ActivityNotFoundException e) {
                        // With no app able to handle the chooser, the error is only logged and the
                        // field is left unchanged.
                        Utils.logError(TAG, e);
                    }
                }
            }
        });
        // The picker button is shown only when DeviceHelper.isICS() returns true; otherwise the
        // user must type the recipient.
        mGetContactBttn.setVisibility(DeviceHelper.isICS() ? View.VISIBLE : View.GONE);

        mContactView = (EditText) v.findViewById(R.id.mail_phone);
        ((RadioGroup)v.findViewById(R.id.radio_group_phone_mail)).
                setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    private String lastMailText;
                    private String lastPhoneText;

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any checked id other than the phone button is treated as mail mode.
                        if (checkedId == R.id.phone_radio_button) {
                            mContactView.setHint(R.string.register_phone_hint);
                            mContactView.setInputType(InputType.TYPE_CLASS_PHONE);
                            // save mail string
                            lastMailText = mContactView.getText().toString();
                            // set phone
                            mContactView.setText(lastPhoneText);
                            pickupRequestCode = PICK_PHONE;
                        } else {
                            mContactView.setHint(R.string.register_email_hint);
                            mContactView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            // save phone string
                            lastPhoneText = mContactView.getText().toString();
                            // set mail
                            mContactView.setText(lastMailText);
                            pickupRequestCode = PICK_MAIL;
                        }
                    }
                });

        return v;
    }

	/**
	 * Calls the contacts provider's "authorize" method with the contact URI under
	 * "uri_to_authorize" and returns the "authorized_uri" from the reply, or null when the
	 * provider returns no bundle. ContentResolver.call exists from Honeycomb on, hence the target
	 * API.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Uri requestAuthorizedUri(Uri contactUri) {
		Uri authorizedUri = null;
		Bundle extras = new Bundle();
		extras.putParcelable("uri_to_authorize", contactUri);
		Bundle response = getActivity().getContentResolver().call(
				ContactsContract.AUTHORITY_URI,
				"authorize", null, extras);
		if (response != null) {
			authorizedUri = response.getParcelable("authorized_uri");
		}
		return authorizedUri;
	}


	/**
	 * An empty recipient only sets an error on the field and sends nothing. Otherwise the card row
	 * at mCardUri supplies the type, template type and gift flag that choose the send path.
	 */
	public void sendCard() {
        final String recipient = mContactView.getText().toString();
        final ContentValues cardValues;
        final int cardType;
        final int cardTemplateType;
        final boolean isAllowedToGift;
        final boolean isPhone;
        if (TextUtils.isEmpty(recipient)) {
            mContactView.setError(getString(R.string.err_recepient_empty));
        } else {
            cardValues = ProviderHelper.
                    getRow(getActivity().getContentResolver(), mCardUri, null, null);
            cardType = cardValues.getAsInteger(CardsTable.card_type.name());
            cardTemplateType = cardValues.getAsInteger(CardsTable.card_template_type.name());
            // Only the stored value 1 counts as allowed; any other number disables the gift
            // dialog.
            isAllowedToGift = cardValues.getAsInteger(CardsTable.is_allowed_to_gift.name()) == 1;

            // Read at send time, so the mode the radio group shows when Send is pressed decides
            // whether the recipient is treated as a phone number.
            isPhone = pickupRequestCode == PICK_PHONE;
            // user cards that are not uploaded yet ask for confirmation first
            if (cardType == BaseCard.Type.USER.code()) {
                boolean uploadedToServer = cardValues.getAsInteger(CardsTable.upload_to_server.name()) == 1;
                // sending uploaded user card
                if (uploadedToServer) {
                    // Passing this routes the outcome to onShareUserCardError or
                    // onShareUserCardSuccess below.
                    new ShareUserCardAsyncTask(getActivity(), cardValues, recipient, true, this).execute();
                } else {
                    // asking about sending a gift card
                    ConfirmFragmentDialog.show(getFragmentManager(), new ConfirmFragmentDialog.ConfirmationListener() {

                        // The checkbox state from the dialog is ignored; confirming always sends
                        // with the same arguments as the uploaded case.
                        @Override
                        public void onConfirm(boolean isChecked) {
                            new ShareUserCardAsyncTask(getActivity(), cardValues, recipient, true, SendCardFragment.this).execute();
                        }
                    }, null, getSherlockActivity().
                            getString(R.string.send_card_as_gift_message), false, cardValues.getAsString(CardsTable.front_image.name()));
                }

            } else {
                // Every successful send shows a toast. A RegularCoupon template sent as a gift
                // also opens MainActivity on the coupons URI and finishes this activity.
                final ShareCardAsyncTask.OnCardSentListener shareListener = new ShareCardAsyncTask.OnCardSentListener() {
                    @Override
                    public void onCardSent(boolean isGiftCard) {
                        EmoToast.makeText(getActivity(), EmoToast.EMOTION_HAPPY, getString(R.string.card_sended_toast), Toast.LENGTH_SHORT).show();
                        if (cardTemplateType == BaseCard.CardTemplateType.RegularCoupon.code() && isGiftCard) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.setData(MainActivity.Uris.COMMON_COUPONS_URI);
                            // If MainActivity is already in the task, the activities above it,
                            // including this one, are removed instead of a new copy being stacked.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                };
                // The two dialog callbacks differ only in the fifth argument, false for a plain
                // share and true for a gift.
                if (isAllowedToGift) {
                    AskAboutGiftFragmentDialog.show(getFragmentManager(), new AskAboutGiftFragmentDialog.OnGiftCardListener() {

                        @Override
                        public void onShareCard() {
                            new ShareCardAsyncTask(getActivity(), mCardUri, recipient, isPhone, false, shareListener).execute();
                        }

                        @Override
                        public void onGiftCard() {
                            new ShareCardAsyncTask(getActivity(), mCardUri, recipient, isPhone, true, shareListener).execute();
                        }
                    }, cardTemplateType);
                } else {
                    // Gifting is not offered, so the card is always shared with the gift argument
                    // false.
                    new ShareCardAsyncTask(getActivity(), mCardUri, recipient, isPhone, false, shareListener).execute();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must be set before initLoader, because onCreateLoader and sendCard both read mCardUri.
        mCardUri = getActivity().getIntent().getData();
        getLoaderManager().initLoader(GET_CARD_CURSOR_LOADER, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar Up arrow, enabled in onActivityCreated, simply closes the activity.
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are used only when a picker succeeded with a URI and the request code is one of
        // the two picker modes.
        if (resultCode == Activity.RESULT_OK && data.getData() != null
                && (requestCode == PICK_PHONE || requestCode == PICK_MAIL)) {
            Uri contact = data.getData();
            Cursor contactPhone = null;
            try {
                // Email.DATA and Phone.NUMBER both name the same generic data1 column, so this one
                // projection yields the address or number for either picker.
                contactPhone = getActivity().getContentResolver().query(contact,
                        new String[] {
                          Email.DATA,
                        }, null, null, null);
            } catch (SecurityException e) {
                // If the provider refuses access, the exception is logged, the cursor stays null
                // and the field keeps its text.
                Utils.logError(TAG, e.getMessage(), e, true);
            }
            if (contactPhone != null) {
                // Each row overwrites the field, so when the URI returns several rows, the last
                // one is shown.
                while (contactPhone.moveToNext()) {
                    String contactPhoneText = contactPhone.getString(0);
                    if (requestCode == PICK_PHONE)
                        contactPhoneText = PhoneNumberUtils.stripSeparators(contactPhoneText);
                    mContactView.setText(contactPhoneText);
                }
                contactPhone.close();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads only the id and name columns of the card; the name ends up in the title.
        return new CursorLoader(getActivity(), mCardUri, Query.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row's name is used; an empty cursor leaves the title as it was.
        if (data.moveToFirst()) {
            String cardName = data.getString(Query.NAME);
            getSherlockActivity().getSupportActionBar().setTitle(cardName);
        }
    }

    /**
     * Nothing to release, since the title is copied as a string and no reference to the cursor is
     * kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onShareUserCardError(String error) {
        // The error text comes straight from the share task and is shown for the long duration.
        EmoToast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onShareUserCardSuccess() {
        // request synchronization
        SyncService.syncEvents(getActivity(), false);

        // Runs after the sync request, and the toast is shown whether or not the sync succeeds.
        EmoToast.makeText(getActivity(), EmoToast.EMOTION_HAPPY, getString(R.string.card_sended_toast), Toast.LENGTH_LONG).show();
    }

    /**
     * Column indexes for the loader cursor. They must match the order of PROJECTION: NAME is 1
     * because the name is its second entry.
     */
    interface Query {
        int _ID = 0;
        int NAME = 1;
        String[] PROJECTION = {
                BaseColumns._ID,
                CardsTable.name.name()
        };
    }
}
