/*
 * Calls the VK getProfiles method with the given parameters and returns the first profile's first
 * and last name joined by a space.
 */
package com.talnevex.yocard.social.remote;

import android.os.Bundle;

import com.talnevex.yocard.remote.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVkUserName extends SocialBaseRequest<String> {

	public GetVkUserName(Bundle parameters) {
		super("https://api.vkontakte.ru/method/", "getProfiles", parameters);
	}

	@Override
	protected String parseJson(JSONObject json) throws JSONException,
			RemoteException {

		JSONArray  array = json.optJSONArray("response");
		String username = null;
		
		// An empty "response" array returns null;
		// {"response":[{"first_name":"A","last_name":"B"}]} returns "A B", and a missing part
		// becomes "", giving "A " for example.
		if (array.length() > 0){
			JSONObject names = array.getJSONObject(0);
			username = names.optString("first_name")+ " " + names.optString("last_name");
		}
		
		return username;
	}

}
