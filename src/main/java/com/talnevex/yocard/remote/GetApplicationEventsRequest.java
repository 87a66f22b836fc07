/*
 * Asks the server for application events tied to the given user's client application identifier
 * and turns the reply's "Events" array into a list of integers, keeping the server's order.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetApplicationEventsRequest extends BaseRequest<List<Integer>> {

	private static final String REQUEST = "GetApplicationEvents";
	
	private User user;

	@Deprecated
	public GetApplicationEventsRequest(User user) {
		// The name passed up is "getapplicationevents" and the result key is
		// "GetApplicationEventsResult".
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		
		this.user = user;
	}	

	@Override
	protected List<Integer> parseJson(JSONObject json) throws JSONException, RemoteException {
		List<Integer> resultat = new ArrayList<Integer>();
		JSONArray jsonEvents = json.optJSONArray("Events");
		for (int i = 0; i < jsonEvents.length(); i++) {
			// optInt yields 0 for an element that is not a number, so such an entry still takes a
			// slot in the list.
			resultat.add(jsonEvents.optInt(i));
		}
		return resultat;
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		JSONObject json = new JSONObject();
		json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
		return json;
	}

}
