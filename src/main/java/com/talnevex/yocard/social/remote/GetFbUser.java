/*
 * Requests a Graph API object at the given path and copies its "email" and "id" into an FbUser.
 */
package com.talnevex.yocard.social.remote;

import android.os.Bundle;

import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.entries.FbUser;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFbUser extends SocialBaseRequest<FbUser> {

	public GetFbUser(String act, Bundle parameters) {
		super("https://graph.facebook.com/", act, parameters);
	}

	@Override
	protected FbUser parseJson(JSONObject json) throws JSONException,
			RemoteException {
		FbUser fbUser = new FbUser();
		
		// optString turns a missing field into an empty string rather than null.
		fbUser.setEmail(json.optString("email"));
		fbUser.setUserId(json.optString("id"));
		
		return fbUser;
	}

}
