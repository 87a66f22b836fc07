/*
 * Starts a payment for a program and coupon with a chosen payment type. The reply's data holds the
 * redirect URL and the payment type.
 */
package com.talnevex.yocard.restapi.request;

import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;

public class StartPaymentRequest extends BaseYocardRequest<StartPaymentRequest.StartPaymentResult> {

    private static final String REQUEST = "StartPayment";

    public static class StartPaymentResult extends BaseResponse {

        /**
         * This is a non-static inner class. Its fields are unannotated, so they are matched to
         * reply keys by field name.
         */
        public class StartPaymentData {
            public String redirectUrl;
            public int paymentType;
        }

        public StartPaymentData data;
    }

    public StartPaymentRequest(int programId, int couponId, int paymentType, RequestCallback<StartPaymentResult> callback) {
        super(REQUEST, StartPaymentResult.class, callback);
        addClientParams();
        // All three ids are sent as ints after the client params, with no check on their values.
        addParam("programId", programId);
        addParam("couponId", couponId);
        addParam("paymentType", paymentType);
    }
}
