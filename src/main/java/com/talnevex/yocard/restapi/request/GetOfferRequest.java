/*
 * Fetches a single offer by id and type. When the device has a last known location, it also sends
 * the latitude and longitude. The reply's "Data" object becomes an Offer.
 */
package com.talnevex.yocard.restapi.request;

import android.location.Location;

import com.talnevex.yocard.entries.Offer;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.ui.activity.map.utils.LocationHelper;
import com.google.gson.annotations.SerializedName;

public class GetOfferRequest extends BaseYocardRequest<GetOfferRequest.GetOfferResponse> {

    private static final String REQUEST = "GetOffer";

    private static final String OFFER_ID = "offerId";
    private static final String TYPE_ID = "typeId";

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    /**
     * This response does not extend BaseResponse. Only the "Data" key is read, so any error fields
     * in the reply are dropped.
     */
    public static class GetOfferResponse {

        @SerializedName("Data")
        private Offer offer;

        public Offer getOffer() {
            return offer;
        }
    }

    public GetOfferRequest(long offerId, int typeId, RequestCallback<GetOfferResponse> callback) {
        super(REQUEST, GetOfferResponse.class, callback);
        addClientParams();
        addParam(OFFER_ID, offerId);
        addParam(TYPE_ID, typeId);

        // The coordinates are optional. With no last location both keys are left out together, so
        // the server gets either both or neither.
        Location location = LocationHelper.get().getLastLocation();
        if (location != null) {
            addParam(LATITUDE, location.getLatitude());
            addParam(LONGITUDE, location.getLongitude());
        }

    }
}
