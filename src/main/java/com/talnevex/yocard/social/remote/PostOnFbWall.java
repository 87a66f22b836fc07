/*
 * POSTs to the Graph API "me/feed" path; the parameters still travel in the query string that
 * execute builds, and no body is set.
 */
package com.talnevex.yocard.social.remote;

import android.os.Bundle;

import com.talnevex.yocard.remote.RemoteException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class PostOnFbWall extends SocialBaseRequest<String>{

	public PostOnFbWall(Bundle parameters) {
		super ("https://graph.facebook.com/", "me/feed", parameters);
	}

	@Override
	protected HttpRequestBase createRequest() {
		// Overrides only the HTTP method, so the URI is still set by execute.
		return new HttpPost();
	}

	@Override
	protected String parseJson(JSONObject json) throws JSONException,
			RemoteException {
		// execute therefore always returns null here, and success is shown only by the absence of
		// a RemoteException.
		return null;
	}
	
}
