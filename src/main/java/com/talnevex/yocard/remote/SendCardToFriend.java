/*
 * Sends a card template to a friend named by an identifier string and reports whether that friend
 * is already a customer. All four values are stored by the constructor and put into the parameters
 * only when getRequestParameters runs.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sending card for friend
 *
 */
public class SendCardToFriend extends BaseRequest<Boolean> {
    private User user;

    private String identifier;
    private int cardTemplateId;
    private boolean sendFromServer;

    public SendCardToFriend(User user, String identifier, int cardTemplateId, boolean sendFromServer) {
        super("sendcardtofriend", "SendCardToFriendResult");
        this.user = user;
        this.identifier = identifier;
        this.cardTemplateId = cardTemplateId;
        this.sendFromServer = sendFromServer;
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException, RemoteException {
        // Yields false when "IsExistingCustomer" is missing, so a reply without the flag reads as
        // a new customer.
        return json.optBoolean("IsExistingCustomer", false);
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        json.put("identifier", identifier);
        json.put("cardTemplateId", cardTemplateId);
        // The flag is passed through unchanged as a JSON boolean.
        json.put("sendFromServer", sendFromServer);
        return json;
    }
}
