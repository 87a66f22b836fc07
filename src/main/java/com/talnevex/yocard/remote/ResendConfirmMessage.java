/*
 * Asks the server to resend the confirmation message for the user. Only the client identifier is
 * sent, read from the stored user when parameters are requested, and any reply reaching parseJson
 * counts as success.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Method for resend confirm message to server.
 *
 */

public class ResendConfirmMessage extends BaseRequest<Boolean> {

    private User user;

    public ResendConfirmMessage(User user) {
        super("resendconfirmmessage", "ResendConfirmMessageResult");
        this.user = user;
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException, RemoteException {
        return true;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        return json;
    }
}
