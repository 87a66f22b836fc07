/*
 * Fetches the list of location regions. It takes no arguments beyond the client params. The
 * reply's "Data" array is decoded into LocationRegion objects.
 */
package com.talnevex.yocard.restapi.request;

import com.talnevex.yocard.entries.LocationRegion;
import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.google.gson.annotations.SerializedName;

public class GetLocationRegionsRequest extends BaseYocardRequest<GetLocationRegionsRequest.GetLocationRegionsResponse> {

    private static final String REQUEST = "GetLocationRegions";

    public static class GetLocationRegionsResponse extends BaseResponse {

        /**
         * Gson builds this as a plain array. When "Data" is missing it is null, not empty, so
         * callers must check for null.
         */
        @SerializedName("Data")
        private LocationRegion[] locationRegions;

        public LocationRegion[] getLocationRegions() {
            return locationRegions;
        }
    }

    public GetLocationRegionsRequest(RequestCallback<GetLocationRegionsResponse> callback) {
        super(REQUEST, GetLocationRegionsResponse.class, callback);
        addClientParams();
    }
}
