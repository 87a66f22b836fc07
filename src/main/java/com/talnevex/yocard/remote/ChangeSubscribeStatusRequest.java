/*
 * Sends a new subscription status for a client id. The body is built once in the constructor and
 * kept in its own field, which the getRequestParameters override returns instead of using
 * setRequestParameters. Success is any reply without an error code, because parseJson always
 * returns true and failures arrive as RemoteException.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeSubscribeStatusRequest extends BaseRequest<Boolean> {

    private static final String REQUEST = "ChangeSubscribeStatus";

    /**
     * If a put fails in the constructor, the error is only logged, and this object is sent with
     * whatever fields were already added.
     */
    private JSONObject jsonRequest;

    public ChangeSubscribeStatusRequest(int clientServerId, int status) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");

        jsonRequest = new JSONObject();

        try {
            jsonRequest.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
            jsonRequest.put("clientId", clientServerId);
            jsonRequest.put("status", status);
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
    }

    @Override
    protected Boolean parseJson(JSONObject result) throws JSONException, RemoteException {
        // Reached only after the server error check has passed, so true simply means the call
        // completed.
        return true;
    }


    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        return jsonRequest;
    }

}
