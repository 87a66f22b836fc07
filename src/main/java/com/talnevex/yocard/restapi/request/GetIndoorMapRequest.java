/*
 * Fetches one indoor map by its id. Gson decodes the reply into a BaseResponse subclass whose
 * "Data" object becomes an IndoorMap.
 */
package com.talnevex.yocard.restapi.request;

import com.talnevex.yocard.entries.indoor.IndoorMap;
import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.google.gson.annotations.SerializedName;

public class GetIndoorMapRequest extends BaseYocardRequest<GetIndoorMapRequest.GetIndoorMapResponse> {

    private static final String REQUEST = "GetIndoorMap";

    public static class GetIndoorMapResponse extends BaseResponse {

        /**
         * If the reply has no "Data" key, this field stays null and getIndoorMap() returns null.
         */
        @SerializedName("Data")
        private IndoorMap indoorMap;

        public IndoorMap getIndoorMap() {
            return indoorMap;
        }
    }

    public GetIndoorMapRequest(int mapId, RequestCallback<GetIndoorMapResponse> callback) {
        super(REQUEST, GetIndoorMapResponse.class, callback);
        addClientParams();
        addParam("mapId", mapId);
    }
}
