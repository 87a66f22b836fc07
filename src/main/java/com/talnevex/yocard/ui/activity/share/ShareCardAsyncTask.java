/*
 * Shares a server-side card with a recipient given as an e-mail address or phone number, then
 * gives the user a prepared mail or SMS unless the server reports both success and an existing
 * customer. loadRemotely reads the card row, calls the ShareCard request for server cards only,
 * marks a gifted regular coupon for deletion and triggers an event sync. onResult then shortens
 * the share link and hands the server result and the link to showResult, which notifies the
 * listener and opens the mail or SMS screen.
 */
package com.talnevex.yocard.ui.activity.share;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.ShareCard;
import com.talnevex.yocard.restapi.request.GetShortUrlRequest;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.loading.ProgressAsyncTask;
import com.talnevex.yocard.ui.tools.ShareHelper;
import com.talnevex.yocard.ui.tools.UIUtils;

public class ShareCardAsyncTask extends ProgressAsyncTask<ContentValues> {

    private Uri mCardUri;
    private String mRecipient;
    private String mCardName;
    /**
     * Stays -1 if the card row is not found.
     */
    private int mCardId = -1;
    private String mQrCode;
    private int mCardTemplateType;
    private boolean mIsGift;
    private boolean mIsPhone;
    private OnCardSentListener mListener;
    private String mCardHash;

    public ShareCardAsyncTask(Context activity, Uri cardUri, String recipient, boolean isPhone, boolean isGift, OnCardSentListener listener) {
        super(activity);
        mCardUri = cardUri;
        mRecipient = recipient;
        mIsPhone = isPhone;
        mIsGift = isGift;
        mListener = listener;
    }

    @Override
    protected ContentValues loadRemotely() throws RemoteException {
        ContentValues values = null;
        Cursor c = getContext().getContentResolver().query(mCardUri, null, null, null, null);
        if (c != null) {
            try {
            if (c.moveToFirst()) {
                mCardId = c.getInt(c.getColumnIndex(CardsTable._id.name()));
                mCardName = c.getString(c.getColumnIndex(CardsTable.name.name()));
                mQrCode = c.getString(c.getColumnIndex(CardsTable.qr_code_ref.name()));
                mCardTemplateType = c.getInt(c.getColumnIndex(CardsTable.card_template_type.name()));

                // Only cards whose type code matches SERVER are shared remotely; for any other
                // type values stays null and showResult treats it as a failure.
                int type = c.getInt(c.getColumnIndex(CardsTable.card_type.name()));
                if (type == BaseCard.Type.SERVER.code()) {
                    mCardHash = c.getString(c.getColumnIndex(CardsTable.card_hash.name()));
                    values = new ShareCard(User.get(), mRecipient, mCardHash, true, mIsGift).execute();
                }
            }
            } finally {
                c.close();
            }
        }

        // The gifted card is marked PENDING_TO_DELETE only when the server answered Result true
        // and the card is a regular coupon.
        boolean result = values != null && Boolean.TRUE.equals(values.getAsBoolean(ShareCard.Fields.Result.name()));
        if (mIsGift && result && mCardTemplateType == BaseCard.CardTemplateType.RegularCoupon.code()) {
            CardsDbHelper.updateCardStatus(getContext().getContentResolver(), mCardId, Card.State.PENDING_TO_DELETE);
        }
        // Runs on every outcome, failures included.
        SyncService.syncEvents(getContext(), false);
        return values;
    }

    @Override
    protected void onResult(final ContentValues resultValues) {
        // The share hash from the server, when present, goes into the link; the second argument to
        // buildCardLink is 6 for an e-mail recipient and 5 otherwise.
        String shareHash = resultValues == null ? null : resultValues.getAsString(ShareCard.Fields.ShareHash.name());
        // showResult receives the short id on success and null when the shortener fails.
        App.get().addRequest(new GetShortUrlRequest(ShareHelper.buildCardLink(mCardHash, mRecipient.contains("@") ? 6 : 5, shareHash),
                new Response.Listener<GetShortUrlRequest.ShortnerResponse>() {
                    @Override
                    public void onResponse(GetShortUrlRequest.ShortnerResponse response) {
                        showResult(resultValues, response.id);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showResult(resultValues, null);
            }
        }));
    }

    protected void showResult(ContentValues resultValues, String cardLink) {
        boolean result;
        boolean isExistingCustomer;

        // A missing Result key counts as failure, the same as a null response.
        if (resultValues == null || !resultValues.containsKey(ShareCard.Fields.Result.name())) {
            result = false;
        }
        else {
            result = resultValues.getAsBoolean(ShareCard.Fields.Result.name());
        }
        isExistingCustomer = resultValues != null && resultValues.getAsBoolean(ShareCard.Fields.IsExistingCustomer.name());

        System.out.println("===result: " + result);
        System.out.println("===isExistingCustomer: " + isExistingCustomer);

        // The listener is called before any mail or SMS screen opens, whatever the outcome.
        mListener.onCardSent(mIsGift);
        // Example: Result true with IsExistingCustomer true opens nothing; any other combination
        // composes the message.
        if (!result || !isExistingCustomer) {
            // if user is already registered his card is sent
            String subject = getContext().getString(R.string.share_card_subject, mCardName);
            String text = ShareHelper.makeShareText(getContext(),
                    mCardId, isExistingCustomer, 0, cardLink);
            // An "@" in the recipient selects e-mail; anything else is treated as a phone number.
            if (mRecipient.contains("@")) {
                UIUtils.showMailForm(getContext(), mRecipient, subject, text);
            }
            else {
                sendSMS(mRecipient, text);
            }
        }
    }

    /**
     * Opens the default messaging app on an sms: URI with the body prefilled; the user still has
     * to send it.
     */
    public void sendSMS(String phoneNum, String msg) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:" + phoneNum));
        sendIntent.putExtra("sms_body", msg);
        getContext().startActivity(sendIntent);
    }

    /**
     * Names containing "EBA" get a fixed external address, cards without a QR reference get the
     * main URL, and others get the main URL plus "qr/" and a code from Config.buildQrCode with the
     * user's customer id and GET_CARD. It reads mCardName and mQrCode, so loadRemotely must have
     * run first.
     */
    public String getLink() {
        String link;
        if (mCardName.contains("EBA")) {
            link = "http://partner-club.example/services/discount/index/";
        }
        else if (TextUtils.isEmpty(mQrCode)) {
            link = Config.YOCARD_MAIN_URL;
        }
        else {
            int customerId = User.get().getCustomerId();
            int socialPlatform = ShareActivity.SocialPlatform.GET_CARD;
            String qrCode = Config.buildQrCode(mQrCode, customerId, socialPlatform);
            link = Config.YOCARD_MAIN_URL + "qr/" + qrCode;
        }
        return link;
    }

    /**
     * Called once per finished share, with whether it was a gift.
     */
    public interface OnCardSentListener {
        void onCardSent(boolean isGift);
    }
}
