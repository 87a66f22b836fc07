/*
 * Asks the server for partner cards within a radius of a location, optionally limited to one
 * client, and builds a BaseCard from each entry of the response "Cards" array.
 */
package com.talnevex.yocard.remote;

import android.location.Location;

import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestPartnerCardsRequest extends BaseRequest<List<BaseCard>> {
    private final static String REQUEST = "GetNearestPartnerCards";

    private User user;
    private Location location;
    private double radius;
    /**
     * Zero means no client filter. The three-argument constructor leaves it at the default 0, and
     * getRequestParameters then omits the key.
     */
    private int clientId;

    public GetNearestPartnerCardsRequest(User user, Location location, double radius) {
        super(REQUEST.toLowerCase(), "GetNearestPartnerCardsResult");
        this.user = user;
        this.location = location;
        this.radius = radius;
    }

    public GetNearestPartnerCardsRequest(User user, Location location, double radius, int clientId) {
        this(user, location, radius);
        this.clientId = clientId;
    }

    @Override
    protected List<BaseCard> parseJson(JSONObject json) throws JSONException, RemoteException {
        List<BaseCard> cardList = new ArrayList<BaseCard>();
        JSONArray card = json.optJSONArray("Cards");
        for (int i = 0; i < card.length(); i++) {
            cardList.add(new BaseCard(card.optJSONObject(i)));
        }
        return cardList;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        json.put("radius", radius);
        // The key is sent exactly as spelled here, so changing its spelling changes what the
        // server receives.
        json.put("lattitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        // Because 0 means no filter, a client id of 0 can never be sent.
        if(clientId != 0){
            json.put("clientId", clientId);
        }
        return json;
    }
}
