/*
 * Uploads a user-created card and reads back its server id. getRequestParameters serializes the
 * stored UserCard under "userCard", sending its local id as "LocalID"; parseJson pairs the reply's
 * "ServerId" with that same local id in a new BaseCard of type USER, so the caller can link the
 * local record to its server copy.
 */
package com.talnevex.yocard.remote;

import android.text.TextUtils;

import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.entries.UserCard;

import org.json.JSONException;
import org.json.JSONObject;

public class PostUserCardRequest extends BaseRequest<BaseCard> {
    private static final String REQUEST = "PostUserCard";
    private static final String TAG = PostUserCardRequest.class.getSimpleName();

    private User user;
    private UserCard mUserCard;

    public PostUserCardRequest(User user, UserCard userCard) {
        super(REQUEST.toLowerCase(), REQUEST + "Result", 180);
        this.user = user;
        mUserCard = userCard;
    }

    @Override
    protected BaseCard parseJson(JSONObject json) throws JSONException, RemoteException {
        // Returns null when the reply has no "UserCard" object; an object without a numeric
        // "ServerId" gives cardId -1.
        BaseCard item = null;
        final JSONObject jsonCard = json.optJSONObject("UserCard");
        if (jsonCard != null) {
            item = new BaseCard(BaseCard.Type.USER);
            item.id = mUserCard.id;
            item.cardId = jsonCard.optInt("ServerId", -1);
        }
        return item;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());

        final JSONObject userCardJson = new JSONObject();
        userCardJson.put("LocalID", mUserCard.id);

        String desc = mUserCard.getDescription();
        // A null description is sent as an empty string, because JSONObject.put with a null value
        // removes the key instead of sending it.
        if (desc == null) {
            desc = "";
        }
        userCardJson.put("Description", desc);
        userCardJson.put("ClientId", mUserCard.getClientId());
        userCardJson.put("ClientName", mUserCard.getCardName());

        String barCode = mUserCard.getBarCode();
        // TextUtils.isEmpty is true for both null and "", so either case sends "CardNumber":"".
        if (TextUtils.isEmpty(barCode)) {
            barCode = "";
        }
        userCardJson.put("CardNumber", barCode);
        userCardJson.put("FrontImage", ""); // FIXME - need realization
        userCardJson.put("BackImage", ""); // FIXME - need realization
        userCardJson.put("IsFavourite", mUserCard.isFavorite);
        userCardJson.put("FrontImageHash", mUserCard.frontImageHash);
        userCardJson.put("BackImageHash", mUserCard.backImageHash);
        json.put("userCard", userCardJson);
        return json;
    }
}
