/*
 * Posts a card id with type "General" under "card", together with the user's client identifier, to
 * the "submitqrcode" method. The result key passed to the base constructor is empty and parseJson
 * returns null, so the call yields no value to the caller.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calling this method place new qr-code for scanning on server.
 *
 */
public class SendAFriendRequest extends BaseRequest<Void> {
    private User user;
    private String card_id;

    public SendAFriendRequest(User user, String card_id) {
        super("submitqrcode", "");
        this.user = user;
        this.card_id = card_id;
    }

    @Override
    protected Void parseJson(JSONObject json) throws JSONException, RemoteException {
        return null;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        final JSONObject baseCard = new JSONObject();
        // The id goes out exactly as the string it was given, not converted to a number.
        baseCard.put("CardId", card_id);
        baseCard.put("Type", "General");
        json.put("card", baseCard);
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        return json;
    }
}
