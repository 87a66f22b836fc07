/*
 * Reuses the GetCard server call with a card id but keeps only the shops of the first returned
 * card, turning each entry of its "Shops" array into a BaseShop. An empty "Cards" array, or a
 * first card with no "Shops", gives an empty list rather than null.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.BaseShop;
import com.talnevex.yocard.entries.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCardShopsRequest  extends BaseRequest<List<BaseShop>>{

	private static final String REQUEST = "GetCard";
	private User user;
	private int id;

	public GetCardShopsRequest(User user, int id) {
		// Same server method as GetCardRequest: "getcard" with result key "GetCardResult".
		super(REQUEST.toLowerCase(), REQUEST + "Result");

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
	protected List<BaseShop> parseJson(JSONObject json) throws JSONException, RemoteException {
		List<BaseShop> receivedShops = new ArrayList<BaseShop>();
		// getJSONArray throws JSONException when "Cards" is missing, so parsing fails instead of
		// returning an empty list.
		JSONArray cardsArray = json.getJSONArray("Cards");
		if (cardsArray.length() > 0) {
			JSONArray shopsArray = cardsArray.getJSONObject(0).optJSONArray("Shops");
			if(shopsArray != null) {
				for (int i = 0; i < shopsArray.length(); i++) {
					receivedShops.add(new BaseShop(shopsArray.getJSONObject(i)));
				}
			}
		}

		return receivedShops;
	}

}
