/*
 * Looks up a user's client customer cards matching a QR code. The code goes out as {"Value": code}
 * under "qrCode" next to the user's client application identifier, and each element of the reply's
 * "Cards" array becomes a BaseCard in order.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClientCustomerCardsByQRCodeRequest extends BaseRequest<List<BaseCard>> {

	private static final String REQUEST = "GetClientCustomerCardsByQRCode";
	private User user;
	private String qrCode;

	public GetClientCustomerCardsByQRCodeRequest(User user, String qrCode) {
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		this.user = user;
		this.qrCode = qrCode;
	}

	@Override
	protected List<BaseCard> parseJson(JSONObject json) throws JSONException,
			RemoteException {
		List<BaseCard> cardList = new ArrayList<BaseCard>();
		JSONArray card = json.optJSONArray("Cards");
		for(int i=0; i< card.length(); i++) {
			// optJSONObject gives null for an element that is not an object, and that null is
			// handed to BaseCard unchanged.
			cardList.add(new BaseCard(card.optJSONObject(i)));
		}
		return cardList;
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		JSONObject json = new JSONObject();
		// The identifier comes from the User passed to the constructor, not from User.get().
		json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
		JSONObject jsonQrCode = new JSONObject();
		jsonQrCode.put("Value", qrCode);
		json.put("qrCode", jsonQrCode);
		return json;
	}

}
