/*
 * Holds one shop placed on an indoor map layer and moves it between two forms. Gson reads and
 * writes the fields keyed by the JSON name constants, and the Cursor constructor rebuilds an
 * instance from an IndoorShopTable row. The server identifiers (Id, ClientId, ShopId, CategoryIds)
 * travel in JSON, while dbId and layerId come from the database row or the setters. Category ids
 * are kept as one comma-separated string and are parsed into integers on demand.
 */
package com.talnevex.yocard.entries.indoor;

import android.database.Cursor;

import com.talnevex.yocard.data.table.IndoorShopTable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class IndoorShop {

    private static final String CATEGORY_IDS_JSON_KEY = "CategoryIds";
    private static final String CLIENT_ID_JSON_KEY = "ClientId";
    /**
     * Means this entry does not have server id
     */
    public static final int EMPTY_SERVER_CLIENT_ID = 0;
    private static final String LOGO_IMAGE_HASH_JSON_KEY = "LogoImageHash";
    private static final String NAME_JSON_KEY = "Name";
    private static final String POSITION_X_JSON_KEY = "PositionX";
    private static final String POSITION_Y_JSON_KEY = "PositionY";
    private static final String SERVER_ID_JSON_KEY = "Id";
    private static final String SHOP_ID_JSON_KEY = "ShopId";

    /**
     * Comma-separated category ids as received, such as "3,7,12"; getServerCategoryIdsList turns
     * them into integers.
     */
    @SerializedName(CATEGORY_IDS_JSON_KEY)
    private String serverCategoryIds;

    @SerializedName(CLIENT_ID_JSON_KEY)
    private int serverClientId;

    @SerializedName(LOGO_IMAGE_HASH_JSON_KEY)
    private String logoImageHash;

    @SerializedName(NAME_JSON_KEY)
    private String name;

    @SerializedName(POSITION_X_JSON_KEY)
    private int positionX;

    @SerializedName(POSITION_Y_JSON_KEY)
    private int positionY;

    @SerializedName(SERVER_ID_JSON_KEY)
    private int serverId;

    @SerializedName(SHOP_ID_JSON_KEY)
    private int serverShopId;

    @Expose(deserialize = false, serialize = false)
    private int dbId;

    @Expose(deserialize = false, serialize = false)
    private int layerId;

    /**
     * The cursor must already sit on a row. Each column is found by its IndoorShopTable constant's
     * name, and getColumnIndexOrThrow throws IllegalArgumentException if the query did not select
     * that column.
     */
    public IndoorShop(Cursor cur) {
        dbId = cur.getInt(cur.getColumnIndexOrThrow(IndoorShopTable._id.name()));
        layerId = cur.getInt(cur.getColumnIndexOrThrow(IndoorShopTable.layerId.name()));
        serverCategoryIds = cur.getString(cur.getColumnIndexOrThrow(IndoorShopTable.serverCategoryIds.name()));
        serverClientId = cur.getInt(cur.getColumnIndexOrThrow(IndoorShopTable.serverClientId.name()));
        serverId = cur.getInt(cur.getColumnIndexOrThrow(IndoorShopTable.serverId.name()));
        logoImageHash = cur.getString(cur.getColumnIndexOrThrow(IndoorShopTable.logoImageHash.name()));
        name = cur.getString(cur.getColumnIndexOrThrow(IndoorShopTable.name.name()));
        positionX = cur.getInt(cur.getColumnIndexOrThrow(IndoorShopTable.positionX.name()));
        positionY = cur.getInt(cur.getColumnIndexOrThrow(IndoorShopTable.positionY.name()));
        serverShopId = cur.getInt(cur.getColumnIndexOrThrow(IndoorShopTable.serverShopId.name()));
    }

    /**
     * Returns the local database id (dbId), not the server Id held in serverId.
     */
    public int getId() {
        return dbId;
    }

    public void setId(int id) {
        this.dbId = id;
    }

    public String getServerCategoryIds() {
        return serverCategoryIds;
    }

    /**
     * Splits the stored string on commas and parses each piece, logging and skipping any piece
     * that is not a plain integer instead of failing the whole list. For example, "3,7,x" gives
     * [3, 7], and an empty string gives an empty list because its single empty piece fails to
     * parse. serverCategoryIds must not be null here.
     */
    public List<Integer> getServerCategoryIdsList() {
        List<Integer> categories = new ArrayList<Integer>();
        String[] parts = serverCategoryIds.split(",");
        for (String part : parts) {
            try {
                // parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
                // so the catch handles it.
                categories.add(Integer.parseInt(part));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return categories;
    }

    public void setServerCategoryIds(String categoryIds) {
        this.serverCategoryIds = categoryIds;
    }

    public int getServerClientId() {
        return this.serverClientId;
    }

    public void setServerClientId(int clientId) {
        this.serverClientId = clientId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getLogoImageHash() {
        return logoImageHash;
    }

    public void setLogoImageHash(String logoImageHash) {
        this.logoImageHash = logoImageHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPositionX() {
        return positionX;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }


    public int getServerShopId() {
        return serverShopId;
    }

    public void setServerShopId(int shopId) {
        this.serverShopId = shopId;
    }

    public int getLayerId() {
        return this.layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

}
