/*
 * Buys a coupon within a loyalty program; program id, coupon id and the current user's client
 * identifier are fixed in the constructor, and any reply that reaches parseJson is treated as
 * success.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseCouponRequest extends BaseRequest<Boolean> {
    private static final String REQUEST = "PurchaseCoupon";

    public PurchaseCouponRequest(int programId, int couponId) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        JSONObject jsonPar = new JSONObject();
        try {
            jsonPar.put("programId", programId);
            jsonPar.put("couponId", couponId);
            jsonPar.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
            // Logged only, so the request object is still built and its parameters are still set.
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(jsonPar);
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException, RemoteException {
        return true;
    }
}
