/*
 * Builds a request for several shops at once from a list of server shop ids, and turns the reply's
 * "Data" array into Shop objects. The parameter JSON is assembled once, in the constructor, and
 * handed to setRequestParameters; parseJson only reads the response object it is given.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.Shop;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Method for getting shop parameters by id from server.
 */
public class GetShopListRequest extends BaseRequest<List<Shop>> {
    /**
     * Base name of the remote method; the constructor derives both the lowercase method name
     * "getshoplist" and the result key "GetShopListResult" from it.
     */
    public static final String REQUEST = "GetShopList";

    public GetShopListRequest(List<Integer> serverShopIds) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        final JSONObject json = new JSONObject();
        try {
            json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
            final JSONArray jsonArray = new JSONArray();
            // Each id becomes its own object, so ids 5 and 9 give [{"Id":5},{"Id":9}]; an empty
            // list sends an empty array.
            for (Integer shopId : serverShopIds) {
                final JSONObject jsonShop = new JSONObject();
                jsonShop.put("Id", shopId);
                jsonArray.put(jsonShop);
            }
            json.put("shops", jsonArray);
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(json);
    }

    @Override
    protected List<Shop> parseJson(final JSONObject jsonResponse) throws JSONException, RemoteException {
        final List<Shop> result = new ArrayList<Shop>();
        // getJSONArray throws JSONException when "Data" is missing or not an array, so that case
        // fails the parse; an empty array returns an empty list.
        final JSONArray data = jsonResponse.getJSONArray("Data");
        if (data != null && data.length() > 0) {
            final int length = data.length();
            for (int j = 0; j < length; j++) {
                result.add(new Shop(data.getJSONObject(j)));
            }
        }
        return result;
    }
}
