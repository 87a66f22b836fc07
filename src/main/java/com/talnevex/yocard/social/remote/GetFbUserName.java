/*
 * Requests a Graph API object at the given path and returns only its "name" field.
 */
package com.talnevex.yocard.social.remote;

import android.os.Bundle;

import com.talnevex.yocard.remote.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFbUserName extends SocialBaseRequest<String> {

	public GetFbUserName(String act, Bundle parameters) {
		super("https://graph.facebook.com/", act, parameters);
	}

	@Override
	protected String parseJson(JSONObject json) throws JSONException,
			RemoteException {
		// A response without "name" yields "" rather than null.
		return json.optString("name");
	}

}
