/*
 * Roots the indoor map tree: a map holds categories and floor layers, and each layer holds beacons
 * and shops. Gson builds the whole tree from a reply. The Cursor constructor reads only id, server
 * id, name and status, so the category and layer lists stay null until their setters run, while
 * dbId stays 0 on a Gson-built map.
 */
package com.talnevex.yocard.entries.indoor;

import android.database.Cursor;

import com.talnevex.yocard.data.table.IndoorMapTable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An indoor map: its categories of shops and one layer per floor. Gson fills it from the
 * GetIndoorMap reply, and the Cursor constructor from a local row (children are set afterwards).
 */
public class IndoorMap {

    /**
     * The top-level keys of the map reply object.
     */
    private static final String SERVER_ID_JSON_KEY = "Id";
    private static final String NAME_JSON_KEY = "Name";
    private static final String STATUS_ID_JSON_KEY = "StatusId";
    private static final String CATEGORIES_JSON_KEY = "Categories";
    private static final String LAYERS_JSON_KEY = "Layers";

    @SerializedName(SERVER_ID_JSON_KEY)
    private int serverId;

    @SerializedName(NAME_JSON_KEY)
    private String name;

    @SerializedName(STATUS_ID_JSON_KEY)
    private int statusId;

    @SerializedName(CATEGORIES_JSON_KEY)
    private List<IndoorMapCategory> indoorCategories;

    @SerializedName(LAYERS_JSON_KEY)
    private List<IndoorLayer> indoorLayers;

    /**
     * Local row id.
     */
    @Expose(deserialize = false, serialize = false)
    private int dbId;

    /**
     * All four columns must be in the projection; getColumnIndexOrThrow throws
     * IllegalArgumentException otherwise.
     */
    public IndoorMap(Cursor cur) {
        dbId = cur.getInt(cur.getColumnIndexOrThrow(IndoorMapTable._id.name()));
        serverId = cur.getInt(cur.getColumnIndexOrThrow(IndoorMapTable.serverId.name()));
        name = cur.getString(cur.getColumnIndexOrThrow(IndoorMapTable.name.name()));
        statusId = cur.getInt(cur.getColumnIndexOrThrow(IndoorMapTable.statusId.name()));
    }

    /**
     * The local row id, unlike getServerId; it is 0 for a map that came only from JSON.
     */
    public int getId() {
        return dbId;
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public int getStatusId() {
        return statusId;
    }

    public List<IndoorMapCategory> getIndoorCategories() {
        return indoorCategories;
    }

    public void setIndoorCategories(List<IndoorMapCategory> categories) {
        this.indoorCategories = categories;
    }

    public List<IndoorLayer> getIndoorLayers() {
        return indoorLayers;
    }

    public void setIndoorLayers(List<IndoorLayer> layers) {
        this.indoorLayers = layers;
    }
}
