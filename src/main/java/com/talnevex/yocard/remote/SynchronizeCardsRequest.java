/*
 * Synchronizes the local card list with the server. The constructor snapshots each card's id,
 * status, favourite flag and last sync date into a request object that getRequestParameters
 * returns unchanged. parseJson turns each element of the reply's "Cards" array into a BaseCard,
 * keeping server order.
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

public class SynchronizeCardsRequest extends BaseRequest<List<BaseCard>> {
	
	private static final String REQUEST = "SynchronizeCards";

    /**
     * Built once in the constructor, so changes to the passed list after construction are not
     * sent.
     */
    private JSONObject mRequest;

	public SynchronizeCardsRequest(List<BaseCard> cards) {
		super(REQUEST.toLowerCase(), REQUEST + "Result");
        mRequest = new JSONObject();
        try {
            mRequest.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
            JSONArray jsonArray = new JSONArray();
            for (BaseCard baseCard : cards) {
                JSONObject jsonCard = new JSONObject();
                jsonCard.put("CardId", baseCard.cardId);
                jsonCard.put("StatusId", baseCard.statusId);
                jsonCard.put("IsFavourite", baseCard.isFavorite);
                jsonCard.put("LastSyncDate", baseCard.lastSyncDate);
                jsonArray.put(jsonCard);
            }
            mRequest.put("cards", jsonArray);
        } catch (JSONException e) {
            // A JSON error is logged and leaves whatever was put into mRequest before it.
            Utils.logError(getTag(), e);
        }
	}

	@Override
	protected List<BaseCard> parseJson(JSONObject response) throws JSONException, RemoteException {
		List<BaseCard> cardList = new ArrayList<BaseCard>();
        // The reply key is "Cards", capitalized, while the request uses "cards".
        JSONArray cardsArray = response.optJSONArray("Cards");
        for (int i = 0; i < cardsArray.length(); i++) {
            // Each card is built from its JSON object by the BaseCard constructor.
            BaseCard baseCard = new BaseCard(cardsArray.optJSONObject(i));
            cardList.add(baseCard);
        }
        return cardList;
	}

	@Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        return mRequest;
    }
}
