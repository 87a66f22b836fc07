/*
 * Fetches the identifiers for one user: getRequestParameters sends only that user's client
 * application identifier, and parseJson turns each element of the "Identifiers" array into an
 * Identifier, keeping the array order.
 */
package com.talnevex.yocard.remote.customer;

import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.BaseRequest;
import com.talnevex.yocard.remote.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetIdentifiersRequest extends BaseRequest<List<Identifier>> {

	private static final String REQUEST = "GetIdentifiers";
	
	private User user;
	
	public GetIdentifiersRequest(User user) {
		// For "GetIdentifiers" the base gets "getidentifiers" and "GetIdentifiersResult".
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		this.user = user;
	}

	@Override
    protected List<Identifier> parseJson(JSONObject json) throws JSONException, RemoteException {
        List<Identifier> identifiers = new ArrayList<>();
        // The loop below expects this key to hold an array in the reply.
        JSONArray jsonIdentifiers = json.optJSONArray("Identifiers");

        for (int i = 0; i < jsonIdentifiers.length(); i++) {
            identifiers.add(new Identifier(jsonIdentifiers.getJSONObject(i)));
        }

        return identifiers;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        JSONObject json = new JSONObject();
        // The user passed to the constructor is read when the parameters are built, not
        // User.get().
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
		return json;
    }
	
}
