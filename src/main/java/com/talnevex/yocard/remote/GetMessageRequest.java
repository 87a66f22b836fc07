/*
 * Fetches a single message by its server id for the given user and builds a Message from the first
 * entry of the response "Messages" array.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.Message;
import com.talnevex.yocard.entries.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class GetMessageRequest extends BaseRequest<Message> {
    private User user;
    private int serverId;

    public GetMessageRequest(User user, int serverId) {
        super("getmessage", "GetMessageResult");
        this.user = user;
        this.serverId = serverId;
    }

    @Override
    protected Message parseJson(JSONObject json) throws JSONException, RemoteException {
        // Only the first element is used; extra entries are ignored, and an empty array makes
        // getJSONObject(0) throw JSONException.
        final JSONArray jMessages = json.optJSONArray("Messages");
        final JSONObject jMessage = jMessages.getJSONObject(0);
        return new Message(jMessage);
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        json.put("messageId", serverId);
        return json;
    }
}
