/*
 * Asks the server to share a card, identified by its hash, with a given identifier, optionally
 * sent from the server and optionally as a gift. The body is fixed in the constructor. parseJson
 * copies the three reply values into ContentValues.
 */
package com.talnevex.yocard.remote;

import android.content.ContentValues;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCard extends BaseRequest<ContentValues> {

    /**
     * Each constant's name is both the key read from the reply JSON and the key stored in the
     * returned ContentValues.
     */
    public enum Fields {
        Result,
        IsExistingCustomer,
        ShareHash
    }

    private static final String REQUEST = "ShareCard";

    public ShareCard(User user, String email, String cardTag, boolean sendfromserver, boolean isGift) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");

        JSONObject json = new JSONObject();
        try {
            json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
            json.put("identifier", email);
            json.put("cardHash", cardTag);
            json.put("sendFromServer", sendfromserver);
            json.put("isGift", isGift);
        } catch (JSONException e) {
            // A JSON error is logged and the partly filled object is still used as the parameters.
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(json);
    }

    @Override
    protected ContentValues parseJson(JSONObject response) throws JSONException, RemoteException {
        ContentValues res = new ContentValues();
        res.put(Fields.Result.name(), response.optBoolean(Fields.Result.name(), false));
        res.put(Fields.IsExistingCustomer.name(), response.optBoolean(Fields.IsExistingCustomer.name(), false));
        res.put(Fields.ShareHash.name(), response.optString(Fields.ShareHash.name()));
        return res;
    }
}
