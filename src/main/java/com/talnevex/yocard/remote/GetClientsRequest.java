/*
 * Sends the server ids of the given clients as a JSON array under "delimitedClientIdList", with
 * the user's client application identifier, and builds a fresh BaseClient list from the reply's
 * "Clients" array. The passed-in list is only read for its ids; parsed clients come back as new
 * objects, not merged into it.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.entries.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClientsRequest extends BaseRequest<List<BaseClient>> {

	private User user;

	/**
	 * Read when getRequestParameters runs, so changes to the list before then affect which ids are
	 * sent.
	 */
	private List<BaseClient> clients;

	public GetClientsRequest(User user, List<BaseClient> clients) {
		super("getclients", "GetClientsResult");
		this.user = user;
		this.clients = clients;
	}

	@Override
	protected List<BaseClient> parseJson(JSONObject json) throws JSONException, RemoteException {
		JSONArray list = json.optJSONArray("Clients");
		List<BaseClient> newClients = new ArrayList<BaseClient>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject jClient = list.optJSONObject(i);
			newClients.add(new BaseClient(jClient));
		}
		return newClients;
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		JSONObject json = new JSONObject();
		json.put("clientApplicationIdentifier", user.getClientAppIdentifier());

		JSONArray delimitedClientIdList = new JSONArray();
		for (BaseClient client : clients) {
			// Ids keep the list's order; an empty list sends an empty array.
			delimitedClientIdList.put(client.getServerId());
		}

		json.put("delimitedClientIdList", delimitedClientIdList);
		return json;
	}
}
