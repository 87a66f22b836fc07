/*
 * Fetches every offer for the client. It sends only the client params, and the "Data" array is
 * decoded into an ArrayList of Offer.
 */
package com.talnevex.yocard.restapi.request;

import com.talnevex.yocard.entries.Offer;
import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.core.VolleyCallback;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetOffersRequest extends BaseYocardRequest<GetOffersRequest.GetOffersResponse> {

    private static final String REQUEST = "GetOffers";

    public static class GetOffersResponse extends BaseResponse {

        /**
         * This is null rather than empty when the reply has no "Data" key.
         */
        @SerializedName("Data")
        private ArrayList<Offer> offers;

        public ArrayList<Offer> getOffers() {
            return offers;
        }
    }

    public GetOffersRequest(VolleyCallback<GetOffersResponse> callback) {
        super(REQUEST, GetOffersResponse.class, callback, callback);
        addClientParams();
    }
}
