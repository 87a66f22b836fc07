/*
 * Sends the statuses of local messages to the server and returns the messages it sends back.
 * getRequestParameters reports the given messages as three parallel arrays of id, status and
 * received time. parseJson builds a BaseMessage from each entry of the response "Messages" array,
 * in server order.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesRequest extends BaseRequest<List<BaseMessage>> {
    private User user;
    private List<BaseMessage> messages;

    public GetMessagesRequest(User user, List<BaseMessage> messages) {
        super("getmessages", "GetMessagesResult");
        this.user = user;
        this.messages = messages;
    }

    @Override
    protected List<BaseMessage> parseJson(JSONObject json) throws JSONException, RemoteException {
        final JSONArray jArray = json.optJSONArray("Messages");
        JSONObject jMessage;
        final List<BaseMessage> lMessages = new ArrayList<>();
        // One BaseMessage is built per array element, keeping the server's order.
        for (int i = 0; i < jArray.length(); i++) {
            jMessage = jArray.optJSONObject(i);
            lMessages.add(new BaseMessage(jMessage));
        }
        return lMessages;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        // The three arrays are index-aligned: messages [A, B] give ids [A, B], statuses [A, B] and
        // times [A, B] in the same order. An empty list sends three empty arrays.
        JSONArray delimitedMessageIdList = new JSONArray();
        JSONArray delimitedMessageStatusIdList = new JSONArray();
        JSONArray delimitedMessageStatusUTCTimeList = new JSONArray();
        for (BaseMessage msg : messages) {
            delimitedMessageIdList.put(msg.getServerId());
            delimitedMessageStatusIdList.put(msg.getStatus());
            // The received date is formatted by DateTools.dateToJsonNet before it is sent.
            delimitedMessageStatusUTCTimeList.put(DateTools.dateToJsonNet(msg.getReceived()));
        }
        json.put("delimitedMessageStatusUTCTimeList", delimitedMessageStatusUTCTimeList);
        json.put("delimitedMessageStatusIdList", delimitedMessageStatusIdList);
        json.put("delimitedMessageIdList", delimitedMessageIdList);
        return json;
    }
}
