/*
 * Describes a shop branch with contact, location, discount and category data, built from a
 * BranchesTable row, a server JSON object or a GetShopAsyncRequest result. Each constructor first
 * lets BaseShop read its shared fields, then fills the final fields here. All three leave
 * categories non-empty, falling back to a single BaseShop.Categories.None ordinal when the source
 * has none; only setCategories can replace that list afterwards.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;

import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.restapi.request.GetShopAsyncRequest;
import com.talnevex.yocard.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Shop extends BaseShop {

    /**
     * Имя фирмы
     */
    public final String name;
    /**
     * Информация о местоположении
     */
    public final String location;
    /**
     * Телефон
     */
    public final String phone;
    /**
     * E-mail исполнительного лица
     */
    public final String email;
    /**
     * Адрес страницы в Facebook
     */
    public final String facebookUrl;
    /**
     * Адрес страницы в вконтакте
     */
    public final String vkontakteUrl;
    /**
     * Адрес аккаунта в Twitter
     */
    public final String twitterUrl;
    /**
     * Дата создания
     */
    public final String createdDate;
    /**
     * Геогарфическая широта
     */
    public final double latitude;
    /**
     * Гео долгота
     */
    public final double longitude;
    /**
     * Страна
     */
    public final int country;
    /**
     * Информация
     */
    public final String notes;
    /**
     * Топ предложение
     */
    public final String topDiscount;
    /**
     * Обычная скидка
     */
    public final String regularDiscount;
    /**
     * URL сайта фирмы
     */
    public final String webSiteURL;
    /**
     * Список категорий, к которым принадлежит указанный клиент
     */
    private List<Integer> categories;

    public final String comments;


    /**
     * Columns are read by name from the current row; getColumnIndexOrThrow throws
     * IllegalArgumentException when a BranchesTable column is missing from the projection.
     * createdDate has no column and stays null for shops loaded this way.
     */
    public Shop(Cursor cur) {
        super(cur);
        name = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.name.name()));
        location = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.location.name()));
        phone = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.phone.name()));
        email = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.email.name()));
        facebookUrl = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.facebook.name()));
        vkontakteUrl = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.vkontakte.name()));
        twitterUrl = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.twitter.name()));
        createdDate = null;
        latitude = cur.getDouble(cur.getColumnIndexOrThrow(BranchesTable.latitude.name()));
        longitude = cur.getDouble(cur.getColumnIndexOrThrow(BranchesTable.longtitude.name()));
        country = cur.getInt(cur.getColumnIndexOrThrow(BranchesTable.country.name()));
        notes = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.notes.name()));
        topDiscount = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.top_discount.name()));
        regularDiscount = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.regular_discount.name()));
        webSiteURL = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.web_site_url.name()));

        // Categories come from a separate lookup keyed by getId(), which runs after super(cur) has
        // read the row. The returned list must accept add, because an empty result gets None
        // appended.
        categories = BranchesDbHelper.getBranchCategoriesArray(getId());
        if (categories.size() == 0) {
            categories.add(BaseShop.Categories.None.ordinal());
        }
        comments = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.comment.name()));
    }

    /**
     * Missing keys do not throw: optString yields an empty string, optInt yields 0 and optDouble
     * yields NaN, so a shop without GeoLattitude has latitude NaN rather than 0.
     */
    public Shop(JSONObject json) {
        super(json);
        Logger.d("SHOP json: " + json.toString());
        name = json.optString("Name");
        location = json.optString("Location");
        phone = json.optString("Phone");
        email = json.optString("Email");
        facebookUrl = json.optString("FacebookUrl");
        vkontakteUrl = json.optString("VkontakteUrl");
        twitterUrl = json.optString("TwitterUrl");
        createdDate = json.optString("CreatedDate");
        latitude = json.optDouble("GeoLattitude");
        longitude = json.optDouble("GeoLongitude");
        country = json.optInt("CountryId");
        notes = json.optString("Notes");
        topDiscount = json.optString("TopDiscount");
        regularDiscount = json.optString("RegularDiscount");
        webSiteURL = json.optString("WebSiteURL");
        JSONArray categoriesJsonArray = json.optJSONArray("Categories");
        categories =  new ArrayList<Integer>();
        if (categoriesJsonArray != null
                && categoriesJsonArray.length() > 0) {
            // Arrays.asList on one int gives a one-item list, so each element adds one Integer,
            // and a non-numeric element becomes 0 through optInt. Categories [3, 5] give [3, 5]; a
            // missing or empty array gives [None.ordinal()].
            for (int it = 0; it < categoriesJsonArray.length(); it++) {
                categories.addAll(Arrays.asList(categoriesJsonArray.optInt(it)));
            }
        } else {
            categories.add(BaseShop.Categories.None.ordinal());
        }
        comments = json.optString("Comments");
    }

    /**
     * Copies values as the request result holds them, with no defaults applied here; its
     * categories field is an int array, and a null or empty one falls back to None.
     */
    public Shop(GetShopAsyncRequest.GetShopResult.Shop shop) {
        super(shop);
        name = shop.name;
        location = shop.location;
        phone = shop.phone;
        email = shop.email;
        facebookUrl = shop.facebookUrl;
        vkontakteUrl = shop.vkontakteUrl;
        twitterUrl = shop.twitterUrl;
        createdDate = shop.createdDate;
        latitude = shop.geoLattitude;
        longitude = shop.geoLongitude;
        country = shop.countryId;
        notes = shop.notes;
        topDiscount = shop.topDiscount;
        regularDiscount = shop.regularDiscount;
        webSiteURL = shop.webSiteURL;
        categories =  new ArrayList<Integer>();
        if (shop.categories != null
                && shop.categories.length > 0) {
            for (int it : shop.categories) {
                categories.add(it);
            }
        } else {
            categories.add(BaseShop.Categories.None.ordinal());
        }
        comments = shop.comments;
    }

    /**
     * Returns the live list, so a caller's changes alter this shop's categories.
     */
    public List<Integer> getCategories() {
        return categories;
    }

    /**
     * Stores the list as given, without the None fallback the constructors apply, so categories
     * may become empty or null.
     */
    public void setCategories(List<Integer> branchCategoriesArray) {
        categories = branchCategoriesArray;
    }
}
