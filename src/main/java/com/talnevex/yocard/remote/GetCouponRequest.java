/*
 * Fetches one coupon by id, with parameters built once in the constructor, and builds a CouponCard
 * from the reply's "Data" object.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.CouponCard;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCouponRequest extends BaseRequest<CouponCard> {
	private static final String REQUEST = "GetCoupon";
	
	public GetCouponRequest(int couponId) {
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		
		JSONObject params = new JSONObject();
		try {
			params.put("couponId", couponId);
			params.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
		} catch (JSONException e) {
			// Only logged; the request still stores the partly filled object.
			Utils.logError(REQUEST, e);
		}
		setRequestParameters(params);
	}

	@Override
	protected CouponCard parseJson(JSONObject json) throws JSONException, RemoteException {
		// optJSONObject gives null when "Data" is absent or not an object, and that null goes
		// straight to the CouponCard constructor.
		JSONObject jsonCoupon = json.optJSONObject("Data");
		CouponCard result = new CouponCard(jsonCoupon);
		return result;
	}


}
