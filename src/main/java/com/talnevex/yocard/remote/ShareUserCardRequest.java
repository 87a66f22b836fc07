/*
 * Shares a user card, given by numeric id, with a client email; the body is built once in the
 * constructor and any reply counts as success.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUserCardRequest extends BaseRequest<Boolean> {

    private static final String REQUEST = "ShareUserCard";
    
    public ShareUserCardRequest(int cardId, String clientEmail) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        JSONObject json = new JSONObject();
        try {
            json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
            // The card is sent by numeric "id" here, unlike ShareCard, which sends a card hash.
            json.put("id", cardId);
            json.put("identifier", clientEmail);
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(json);
    }
    
    @Override
    protected Boolean parseJson(JSONObject response) throws JSONException, RemoteException {
        //TODO validate
        return true;
    }

}
