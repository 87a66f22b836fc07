/*
 * Fetches the blacklist from the GetBlackList call. The body holds only the client application
 * identifier, and the reply's "Data" array becomes a list of strings.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBlackListRequest extends BaseRequest<List<String>> {

    /**
     * Public, so other code can refer to the request name.
     */
    public static final String REQUEST = "GetBlackList";

    public UpdateBlackListRequest() {
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        JSONObject json = new JSONObject();
        try {
            json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
        }
        setRequestParameters(json);
    }

    @Override
    protected List<String> parseJson(JSONObject response) throws JSONException, RemoteException {
        List<String> domains = new ArrayList<String>();
        final JSONArray data = response.optJSONArray("Data");
        // A missing or empty "Data" array yields an empty list, not null.
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
                // optString turns non-string elements into text.
                domains.add(data.optString(i));
            }
        }
        return domains;
    }
}
