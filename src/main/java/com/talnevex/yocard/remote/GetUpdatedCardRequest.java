/*
 * Asks the server which of the given cards have changed, sending card ids and their status ids as
 * two parallel arrays, and parses the returned "Cards" array into BaseCard objects. Either
 * constructor fills the user, ids and statuses fields, and getRequestParameters reads them later
 * when the parameters are built. Position i in the id list pairs with position i in the status
 * list.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUpdatedCardRequest extends BaseRequest<List<BaseCard>> {
    private User user;
    private List<Integer> ids;
    private List<Integer> statuses;

    /**
     * Takes the id and status lists as given; index i of ids is sent alongside index i of
     * statuses.
     */
    public GetUpdatedCardRequest(User user, List<Integer> ids, List<Integer> statuses) {
        super("getupdatedcards", "GetUpdatedCardsResult");
        this.user = user;
        this.ids = ids;
        this.statuses = statuses;
    }

    /**
     * Builds both lists from the cards, one id and one status per card, so they stay aligned:
     * cards (id 12, status 1) and (id 15, status 3) give ids [12,15] and statuses [1,3]. The user
     * is taken from User.get().
     */
    public GetUpdatedCardRequest(List<BaseCard> ids) {
        super("getupdatedcards", "GetUpdatedCardsResult");
        final JSONObject request = new JSONObject();
        try {
            request.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
            Utils.logError(getTag(), e);
        }
        this.user = User.get();
        this.ids = new ArrayList<Integer>();
        this.statuses = new ArrayList<Integer>();
        for (BaseCard card : ids) {
            this.ids.add(card.cardId);
            this.statuses.add(card.statusId);
        }
    }

    @Override
    protected List<BaseCard> parseJson(JSONObject json) throws JSONException, RemoteException {
        final List<BaseCard> cardList = new ArrayList<BaseCard>();
        final JSONArray card = json.optJSONArray("Cards");
        for (int i = 0; i < card.length(); i++) {
            cardList.add(new BaseCard(card.optJSONObject(i)));
        }
        return cardList;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());

        // Ids are sent as a JSON array of integers under this key, in the same order as the ids
        // field.
        final JSONArray delimitedCardIdList = new JSONArray();
        for (Integer id : ids) {
            delimitedCardIdList.put(id);
        }
        json.put("delimitedCardIdList", delimitedCardIdList);

        // Statuses follow the same order, so the server can pair each status with the id at the
        // same index.
        final JSONArray delimitedCardStatusIdList = new JSONArray();
        for (Integer status : statuses) {
            delimitedCardStatusIdList.put(status);
        }
        json.put("delimitedCardStatusIdList", delimitedCardStatusIdList);
        return json;
    }
}
