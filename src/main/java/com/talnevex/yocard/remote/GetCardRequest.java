/*
 * Fetches one card by id for a user and builds a Card from the first element of the reply's
 * "Cards" array, or returns null when that array is empty.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCardRequest extends BaseRequest<Card> {

	private User user;
	private int id;
	
	public GetCardRequest(User user, int id) {
		super("getcard", "GetCardResult");
		
		this.id = id;
		this.user = user;
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		JSONObject json = new JSONObject();
		json.put("cardId", id);
		json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
		return json;
	}

	@Override
	protected Card parseJson(JSONObject json) throws JSONException, RemoteException {
		Card result = null;
		JSONArray jsonCards = json.optJSONArray("Cards");
		// Only index 0 is used; any further cards in the array are ignored.
		if (jsonCards.length() > 0) {
			result = new Card(jsonCards.optJSONObject(0));
		}
		// The card array is dropped from the response object once the Card has been built from it.
		json.remove("Cards");

		return result;
	}
	
}
