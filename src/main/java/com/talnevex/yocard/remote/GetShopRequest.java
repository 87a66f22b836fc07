/*
 * Fetches one shop by its server id for a given user. The user and id are kept in fields and the
 * parameter JSON is assembled only when getRequestParameters runs; parseJson reads the nested
 * "Shop" object from the reply and hands it to Shop's constructor.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.Shop;
import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetShopRequest extends BaseRequest<Shop> {
    private User user;
    private int shopId;

    public GetShopRequest(User user, int shopId) {
        super("getshop", "GetShopResult");
        this.user = user;
        this.shopId = shopId;
    }

    @Override
    protected Shop parseJson(final JSONObject jsonResponse) throws JSONException, RemoteException {
        // getJSONObject throws JSONException when "Shop" is missing, so the caller sees a parse
        // failure rather than a null shop.
        final JSONObject jsonShop = jsonResponse.getJSONObject("Shop");
        final Shop shop = new Shop(jsonShop);
        return shop;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        // Parameters are rebuilt on each call, so the stored user's client identifier is read at
        // that moment.
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        json.put("shopId", shopId);
        return json;
    }

    enum JsonFields {
        Id,
        StatusId,
        Categories,
        ClientId,
        Comments,
        CountryId,
        CreatedDate,
        Email,
        FacebookUrl,
        GeoLattitude,
        GeoLongitude,
        HasImage,
        ImageHash,
        IsActive,
        IsTest,
        Location,
        Name,
        Notes,
        Phone,
        RegularDiscount,
        TopDiscount,
        TwitterUrl,
        VkontakteUrl,
        WebSiteURL
    }
}
