/*
 * Fetches one shop by its id. The reply is decoded into a BaseResponse subclass that holds a
 * nested Shop object.
 */
package com.talnevex.yocard.restapi.request;

import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;

public class GetShopAsyncRequest extends BaseYocardRequest<GetShopAsyncRequest.GetShopResult> {

    private static final String REQUEST = "GetShop";

    public static class GetShopResult extends BaseResponse {

        public Shop shop;

        /**
         * Each field is matched to a reply key by its own name. Renaming a field, or correcting
         * the spelling of geoLattitude, stops that value from being filled.
         */
        public static class Shop {
            public int clientId;
            public String createdDate;
            public int id;
            public String name;
            public String webSiteURL;
            public String notes;
            public String regularDiscount;
            public String topDiscount;
            public String comments;
            public String phone;
            public String email;
            public boolean isActive;
            public boolean isTest;
            public String imageHash;
            public boolean hasImage;
            public int statusId;
            public double geoLongitude;
            public double geoLattitude;
            public String location;
            public int countryId;
            public String facebookUrl;
            public String vkontakteUrl;
            public String twitterUrl;
            /**
             * These are category ids as sent by the server. The array is null when the key is
             * absent.
             */
            public int[] categories;
        }
    }

    public GetShopAsyncRequest(int shopId, RequestCallback<GetShopResult> callback) {
        super(REQUEST, GetShopResult.class, callback);
        addClientParams();
        addParam("shopId", shopId);
    }
}
