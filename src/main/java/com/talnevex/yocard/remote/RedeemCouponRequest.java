/*
 * Redeems a coupon by id with its redemption hash, stamping the device's current time as the
 * redemption date. Parameters are built once in the constructor, so the date is the moment the
 * request object is created, not when it is sent; parseJson treats any reply as success.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.DateTools;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCouponRequest extends BaseRequest<Boolean> {
    private static final String REQUEST = "RedeemCoupon";

    public RedeemCouponRequest(int couponId, String couponHash) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        final JSONObject json = new JSONObject();
        try {
            json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
            final JSONObject coupon = new JSONObject();
            coupon.put("CouponId", couponId);
            coupon.put("RedemptionHash", couponHash);
            // Calendar.getInstance() gives the current time in the default time zone;
            // DateTools.dateToJsonNet formats it for the server.
            coupon.put("RedeemDate", DateTools.dateToJsonNet(Calendar.getInstance()));
            json.put("coupon", coupon);
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(json);
    }

    @Override
    protected Boolean parseJson(JSONObject jsonResponse) throws JSONException, RemoteException {
        return true;
    }
}
