/*
 * Sends the ids of a user's cards to the "deleteusercard" routine. The body is built inside
 * execute from the user and list given to the constructor, and the result is true whenever the
 * reply carries no error code.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteUserCardRequest extends BaseRequest<Boolean> {

    private static final String REQUEST = "DeleteUserCard";

    private User user;
    private List<BaseCard> mCardsToDelete;

    public DeleteUserCardRequest(User pUser, List<BaseCard> pCards) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");

        user = pUser;
        mCardsToDelete = pCards;

    }

    @Override
    protected Boolean parseJson(JSONObject result) throws JSONException, RemoteException {
        // Reached only when the server reported no error code.
        return true;
    }


    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        JSONObject json = new JSONObject();
        // The client identifier comes from the user passed in, not from User.get().
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        JSONArray idsArray = new JSONArray();
        // Ids are sent in list order. An empty list sends an empty array, and a null list throws
        // NullPointerException during execute.
        for (BaseCard card : mCardsToDelete) {
            idsArray.put(card.cardId);
        }
        json.put("cardIdList", idsArray);
        return json;
    }

}
