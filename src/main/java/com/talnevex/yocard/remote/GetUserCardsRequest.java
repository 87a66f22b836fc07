/*
 * Fetches all cards of a user. Parameters are built on demand from the stored user's client
 * identifier only, and parseJson turns each entry of the "UsersCards" array into a UserCard.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.entries.UserCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserCardsRequest extends BaseRequest<List<UserCard>> {
    /**
     * Gives the method name "getusercards" and the result key "GetUserCardsResult".
     */
    private static final String REQUEST = "GetUserCards";
    private User user;

    public GetUserCardsRequest(User user) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        this.user = user;
    }

    @Override
    protected List<UserCard> parseJson(JSONObject json) throws JSONException, RemoteException {
        final List<UserCard> resultList = new ArrayList<UserCard>();
        final JSONArray optJSONArray = json.optJSONArray("UsersCards");
        // optJSONArray returns null when the key is absent or not an array, so a missing or empty
        // "UsersCards" gives an empty list instead of an error; getJSONObject still throws if an
        // entry is not an object.
        if (optJSONArray != null && optJSONArray.length() > 0) {
            final int length = optJSONArray.length();
            for (int i = 0; i < length; i++) {
                resultList.add(new UserCard(optJSONArray.getJSONObject(i)));
            }
        }
        return resultList;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        return json;
    }
}
