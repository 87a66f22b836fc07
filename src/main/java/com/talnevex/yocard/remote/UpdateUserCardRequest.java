/*
 * Sends a user card's edited details to the server. The constructor builds the whole "userCard"
 * object once and getRequestParameters returns it. The image fields are sent empty, and the front
 * and back image hashes go alongside them. parseJson ignores the reply and returns the same
 * UserCard object that was passed in.
 */
package com.talnevex.yocard.remote;

import android.text.TextUtils;

import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserCardRequest extends BaseRequest<BaseCard> {

    private static final String REQUEST = "UpdateUserCard";

    private JSONObject mJsonRequest;
    /**
     * Kept only so parseJson can hand back the card that was sent.
     */
    private UserCard mUserCard;

    public UpdateUserCardRequest(UserCard userCard) {
        super(REQUEST.toLowerCase(), REQUEST + "Result", 180);
        mUserCard = userCard;
        mJsonRequest = new JSONObject();
        try {
            mJsonRequest.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
            JSONObject userCardJson = new JSONObject();
            userCardJson.put("ServerId", userCard.cardId);
            String desc = userCard.getDescription();
            // A null description is sent as an empty string.
            if (desc == null) desc = "";
            userCardJson.put("Description", desc);
            userCardJson.put("ClientId", mUserCard.getClientId());
            userCardJson.put("ClientName", mUserCard.getCardName());
            String bar = userCard.getBarCode();
            // A null or empty barcode is sent as an empty string under "CardNumber".
            if (TextUtils.isEmpty(bar)) bar = "";
            userCardJson.put("CardNumber", bar);
            // Image data is not part of this call; only the hashes describe the images.
            userCardJson.put("FrontImage", "");
            userCardJson.put("BackImage", "");
            userCardJson.put("IsFavourite", mUserCard.isFavorite);
            userCardJson.put("FrontImageHash", mUserCard.frontImageHash);
            userCardJson.put("BackImageHash", mUserCard.backImageHash);
            mJsonRequest.put("userCard", userCardJson);
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
    }

    @Override
    protected BaseCard parseJson(JSONObject response) throws JSONException, RemoteException {
        // Returns the card given to the constructor, unchanged by the reply.
        return mUserCard;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        return mJsonRequest;
    }
}
