/*
 * Holds one shop category of an indoor map, filled either by Gson from the JSON keys "Id" and
 * "Name" or from a database row by the cursor constructor. The constructor also reads the local
 * map id, which otherwise comes only through setIndoorMapId.
 */
package com.talnevex.yocard.entries.indoor;

import android.database.Cursor;

import com.talnevex.yocard.data.table.IndoorMapCategoryTable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A category of the shops on an indoor map; shops list the server ids of theirs.
 */
public class IndoorMapCategory {

    private static final String SERVER_ID_JSON_KEY = "Id";
    private static final String NAME_JSON_KEY = "Name";

    @SerializedName(SERVER_ID_JSON_KEY)
    private int serverId;

    @SerializedName(NAME_JSON_KEY)
    private String name;

    /**
     * Local id of the map it belongs to.
     */
    @Expose(deserialize = false, serialize = false)
    private int indoorMapId;

    /**
     * Reads the cursor's current row, so the cursor must already sit on a row;
     * getColumnIndexOrThrow throws IllegalArgumentException if the query left out any of the three
     * columns.
     */
    public IndoorMapCategory(Cursor cur) {
        serverId = cur.getInt(cur.getColumnIndexOrThrow(IndoorMapCategoryTable.serverId.name()));
        name = cur.getString(cur.getColumnIndexOrThrow(IndoorMapCategoryTable.name.name()));
        indoorMapId = cur.getInt(cur.getColumnIndexOrThrow(IndoorMapCategoryTable.mapId.name()));
    }

    public String getName() {
        return name;
    }

    public int getServerId() {
        return serverId;
    }

    public int getIndoorMapId() {
        return indoorMapId;
    }

    public void setIndoorMapId(int mapId) {
        this.indoorMapId = mapId;
    }
}
