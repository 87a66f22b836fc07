/*
 * Sends a scanned QR code, wrapped as {"Value": code} under "qrCode", together with the current
 * user's client application identifier, and returns the reply's "CardPreview" object without
 * further parsing.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCardPreviewByTagRequest extends BaseRequest<JSONObject> {

	private static final String REQUEST = "GetCardPreviewByTag";

	private String mQrCode;
	
	public GetCardPreviewByTagRequest(String qrCode) {
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		this.mQrCode = qrCode;
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException,
			JSONException {
		JSONObject json = new JSONObject();
		JSONObject qrCodeJson = new JSONObject();
		qrCodeJson.put("Value", mQrCode);
		json.put("qrCode", qrCodeJson);
		// The identifier is read through User.get() when the parameters are built, not when the
		// request is constructed.
		json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
		
		return json;
	}

	@Override
	protected JSONObject parseJson(JSONObject json) throws JSONException,
			RemoteException {
		// optJSONObject returns null when "CardPreview" is absent or not an object, so callers
		// then receive null.
		return json.optJSONObject("CardPreview");
	}

}
