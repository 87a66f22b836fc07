/*
 * Updates a message's status on the server, sending the stored user's client identifier, the
 * message's server id and an action code; the reply is not read.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class UpdateMessageRequest extends BaseRequest<Void> {
	
	private static final String REQUEST = "updatemessage";
	
	private User user;
	private int serverId;
	private int action;
	
	public UpdateMessageRequest(User user_, int serverId_, int action_) {
		// The name is already lower case and is passed as is, while the result key is written out
		// in full.
		super(REQUEST, "UpdateMessageResult");
		this.user = user_;
		this.serverId = serverId_;
		this.action = action_;
	}
	
	@Override
	protected Void parseJson(JSONObject response) throws JSONException, RemoteException {
		// Void result; callers always get null.
		return null;
	}

	@Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		JSONObject json = new JSONObject();
		json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
		json.put("messageId", serverId);
		json.put("status", action);
		
		return json;
	}
}
