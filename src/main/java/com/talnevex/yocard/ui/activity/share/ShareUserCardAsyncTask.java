/*
 * Shares a user-created card with a contact, uploading it to the server first when needed.
 * loadRemotely delegates to sendCard, which creates or updates the card on the server, stores the
 * returned server id locally, uploads both scanned photos and then calls the share request. A card
 * that already has a server id and no forced upload is shared directly. onResult reports success,
 * or the message of the last recorded RemoteException, through the listener.
 */
package com.talnevex.yocard.ui.activity.share;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.remote.PostUserCardRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.ShareUserCardRequest;
import com.talnevex.yocard.remote.UpdateUserCardRequest;
import com.talnevex.yocard.remote.UploadScannedPhotoRequest;
import com.talnevex.yocard.ui.loading.ProgressAsyncTask;
import com.talnevex.yocard.ui.tools.Utils;

public class ShareUserCardAsyncTask extends ProgressAsyncTask<Boolean> {

    private ContentValues mCardValues;
    private String mContact;
    private boolean mForceUpload;
    private OnShareUserCardListener mListener;
    /**
     * Holds the last RemoteException caught during upload or sharing; onResult shows its message
     * in place of the generic error.
     */
    private RemoteException mError;

    private static final String TAG = "ShareUserCardAsyncTask";

    public ShareUserCardAsyncTask(Context context, ContentValues cardValues, String contact,
                                  boolean forceUpload, OnShareUserCardListener listener) {
        super(context);
        mCardValues = cardValues;
        mContact = contact;
        mForceUpload = forceUpload;
        mListener = listener;
    }

    @Override
    protected Boolean loadRemotely() throws RemoteException {
        return sendCard(mCardValues, mContact, mForceUpload);
    }

    @Override
    protected void onResult(Boolean result) {
        // On failure without a recorded exception the listener gets the generic error string.
        if (result) {
            mListener.onShareUserCardSuccess();
        }
        else {
            String error = getContext().getString(R.string.err_general);
            if (mError != null) {
                error = mError.getMessage();
            }
            mListener.onShareUserCardError(error);
        }
    }

    /**
     * Sends user card to specified contact.
     *
     * @param cardValues   card values containing local id and server id
     * @param contact      phone number or e-mail
     * @param forceUpload  upload card and images even if the card already has a server id
     */
    private boolean sendCard(ContentValues cardValues, String contact, boolean forceUpload) {
        boolean result = true;
        int cardId = cardValues.getAsInteger(CardsTable._id.name());
        int cardServerId = cardValues.getAsInteger(CardsTable.card_id.name());
        // Example: server id 0 means the card was never uploaded, so it is posted; server id 42
        // with forceUpload false goes straight to sharing, and with forceUpload true it is updated
        // and its photos re-uploaded.
        boolean mustUploadImages = forceUpload || cardServerId <= 0;
        if (mustUploadImages) {
            BaseCard card = null;
            ContentResolver cr = getContext().getContentResolver();
            // The full user card is loaded from the local database, since the post and update
            // requests take a UserCard rather than the passed values.
            UserCard userCard = CardsDbHelper.getUserCard(cr, cardId);
            boolean success = false;
            if (cardServerId <= 0) {
                try {
                    card = new PostUserCardRequest(User.get(), userCard).execute();
                } catch (RemoteException e) {
                    mError = e;
                    result = false;
                    Utils.logError(TAG, e);
                }
            }
            else {
                try {
                    card = new UpdateUserCardRequest(userCard).execute();
                } catch (RemoteException e) {
                    mError = e;
                    result = false;
                    success = false;
                    Utils.logError(TAG, e);
                }
            }

            // The server id from the response is written to the database before the photo uploads,
            // and copied into userCard because those uploads are built from it.
            if (card != null) {
                // save server id
                cardServerId = card.cardId;
                CardsDbHelper.updateCardServerId(cr, card);
                userCard.cardId = cardServerId;
                // upload the scanned photos of the card
                try {
                    // The two photo uploads run in order, flagged true then false; the second runs
                    // only if the first reports success.
                    success = new UploadScannedPhotoRequest(userCard, true).execute();
                } catch (RemoteException e) {
                    mError = e;
                    result = false;
                    Utils.logError("uploadUserCardsImages", e.getMessage(), e);
                }
                if (success) {
                    try {
                        success = new UploadScannedPhotoRequest(userCard, false).execute();
                    } catch (RemoteException e) {
                        mError = e;
                        result = false;
                        Utils.logError("uploadUserCardsImages", e.getMessage(), e);
                    }
                }
            }

            // Sharing happens only when the photo uploads reported success.
            if (success) {
                result = shareCard(cardServerId);
            }
        }
        else {
            result = shareCard(cardServerId);
        }

        return result;
    }

    /**
     * Returns false on a RemoteException and records it for onResult.
     */
    private boolean shareCard(int cardServerId) {
        boolean result = false;
        try {
            result = new ShareUserCardRequest(cardServerId, mContact).execute();
        } catch (RemoteException e) {
            mError = e;
        }
        return result;
    }

    /**
     * Callbacks delivered from onResult with either success or an error message.
     */
    interface OnShareUserCardListener {
        void onShareUserCardSuccess();
        void onShareUserCardError(String error);
    }
}
