/*
 * Registers a push channel identifier with the server, together with the current user's client
 * application identifier and the given version code. The JSON body is built on each
 * getRequestParameters call from the stored values. The reply is reported as success without being
 * read.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPushIdentifier extends BaseRequest<Boolean> {
	
	private String identifier;
    private int codeVersion;

	public SendPushIdentifier(String channelIdentifier, int versionCode) {
		super("sendpushidentifier", "SendPushIdentifierResult");
		identifier = channelIdentifier;
        this.codeVersion = versionCode;
	}

	@Override
	protected Boolean parseJson(JSONObject response) throws JSONException, RemoteException {
		return true;
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		JSONObject json = new JSONObject();
		// User.get() is read when the body is built, not when the request is constructed.
		json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
		json.put("identifier", identifier);
        json.put("versionCode", codeVersion);
		return json;
	}
}
