/*
 * Retrieves the shops of one client by its server id, building the parameters in the constructor
 * and turning each element of the reply's "Shops" array into a BaseShop. The int constructor
 * converts the id with Integer.toString and delegates, so the id is always sent as a JSON string,
 * e.g. 42 goes out as "42".
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.BaseShop;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClientShopsRequest extends BaseRequest<List<BaseShop>> {

	private static final String REQUEST = "GetClientShops";
	
	public GetClientShopsRequest(String clientServerId) {
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		
		JSONObject json = new JSONObject();
		try {
			json.put("clientId", clientServerId);
			json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
			
		} catch (JSONException e) {
			// Only logged; the partly filled object is still stored as the parameters.
			Utils.logError(REQUEST, e);
		}
		setRequestParameters(json);
	}
	
	public GetClientShopsRequest(int clientServerId) {
		this(Integer.toString(clientServerId));
	}
	
	@Override
	protected List<BaseShop> parseJson(JSONObject json) throws JSONException, RemoteException {
		List<BaseShop> receivedShops = new ArrayList<BaseShop>();
		JSONArray shopsArray = json.optJSONArray("Shops");
		for (int i = 0; i < shopsArray.length(); i++) {
			// getJSONObject throws for an element that is not an object, aborting the whole list.
			receivedShops.add(new BaseShop(shopsArray.getJSONObject(i)));
		}
		return receivedShops;
	}

}
