/*
 * Represents one offer that moves between three forms: server JSON read by Gson through the
 * @SerializedName keys, a database row read by the Cursor constructor, and a ContentValues map
 * written by getContentValues. The Cursor constructor and getContentValues walk the same
 * OfferTable columns, so a column added to one must be added to the other. Dates are stored as
 * timestamps through DateTools, and booleans as integers. Identity in equals and hashCode comes
 * from serverId and type only, never from the local dbId.
 */
package com.talnevex.yocard.entries;

import android.content.ContentValues;
import android.database.Cursor;

import com.talnevex.yocard.data.table.OfferTable;
import com.talnevex.yocard.util.DateTools;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Offer {

    public static final int LOYALTY_CARD_TYPE = 1;
    public static final int DISCOUNT_CARD_TYPE = 2;
    public static final int COUPON_TYPE = 3;
    public static final int COUPON_IN_LOYALTY_PROGRAM_TYPE = 4;

    private static final String SERVER_ID_JSON_KEY = "Id";
    private static final String NAME_JSON_KEY = "Name";
    private static final String CATEGORY_IDS_JSON_KEY = "CategoryIds";
    private static final String CLIENT_NAME_JSON_KEY = "ClientName";
    private static final String CREATION_DATE_JSON_KEY = "CreationDate";
    private static final String IMAGE_HASH_JSON_KEY = "ImageHash";
    private static final String KEYWORDS_JSON_KEY = "Keywords";
    private static final String LOYALTY_PROGRAM_ID_JSON_KEY = "LoyaltyProgramId";
    private static final String PRICE_JSON_KEY = "Price";
    private static final String TYPE_JSON_KEY = "Type";
    private static final String VALID_TO_DATE_JSON_KEY = "ValidToDate";
    private static final String AVAILABLE_BALANCE_JSON_KEY = "AvailableBalance";
    private static final String CAN_GET_JSON_KEY = "CanGet";
    private static final String DESCRIPTION_JSON_KEY = "Description";
    private static final String DISTANCE_JSON_KEY = "Distance";
    private static final String LOYALTY_CARD_OFFER_ID_JSON_KEY = "LoyaltyCardOfferId";
    private static final String PRIORITY_JSON_KEY = "Priority";

    @Expose(deserialize = false, serialize = false)
    private int dbId;

    @SerializedName(SERVER_ID_JSON_KEY)
    private int serverId;

    @SerializedName(NAME_JSON_KEY)
    private String name;

    @SerializedName(CATEGORY_IDS_JSON_KEY)
    private String categoryIds;

    @SerializedName(CLIENT_NAME_JSON_KEY)
    private String clientName;

    @SerializedName(CREATION_DATE_JSON_KEY)
    private Date creationDate;

    @SerializedName(IMAGE_HASH_JSON_KEY)
    private String imageHash;

    @SerializedName(KEYWORDS_JSON_KEY)
    private String keywords;

    @SerializedName(LOYALTY_PROGRAM_ID_JSON_KEY)
    private int loyaltyProgramId;

    @SerializedName(PRICE_JSON_KEY)
    private int price;

    @SerializedName(TYPE_JSON_KEY)
    private int type;

    @SerializedName(VALID_TO_DATE_JSON_KEY)
    private Date validToDate;

    /**
     * Local flag kept in the row but not exposed to Gson, like dbId; it is written as 1 or 0 and
     * read back as true for any nonzero value.
     */
    @Expose(deserialize = false, serialize = false)
    private boolean isNew;

    @SerializedName(AVAILABLE_BALANCE_JSON_KEY)
    private int availableBalance;

    @SerializedName(CAN_GET_JSON_KEY)
    private boolean canGet;

    @SerializedName(DESCRIPTION_JSON_KEY)
    private String description;

    @SerializedName(DISTANCE_JSON_KEY)
    private int distance;

    @SerializedName(LOYALTY_CARD_OFFER_ID_JSON_KEY)
    private int loyaltyCardOfferId;

    @SerializedName(PRIORITY_JSON_KEY)
    private int priority;

    /**
     * Local flag handled the same way as isNew: marked not exposed and persisted as an integer
     * column.
     */
    @Expose(deserialize = false, serialize = false)
    private boolean hasDetails;

    /**
     * Gson and callers that fill fields through setters use this constructor; every field starts
     * at its Java default of 0, false or null.
     */
    public Offer() {

    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on one.
     * getColumnIndexOrThrow throws IllegalArgumentException when the query did not select a
     * column, so the projection must include every OfferTable column read here.
     */
    public Offer(Cursor cur) {
        dbId = cur.getInt(cur.getColumnIndexOrThrow(OfferTable._id.name()));
        serverId = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.serverId.name()));
        name = cur.getString(cur.getColumnIndexOrThrow(OfferTable.name.name()));
        categoryIds = cur.getString(cur.getColumnIndexOrThrow(OfferTable.categoryIds.name()));
        clientName = cur.getString(cur.getColumnIndexOrThrow(OfferTable.clientName.name()));
        // The column holds a long timestamp that DateTools turns back into a Date;
        // getContentValues writes it with the matching DateTools.toTimestamp.
        creationDate = DateTools.fromTimestamp((long) (
                cur.getLong(cur.getColumnIndexOrThrow(OfferTable.creationDate.name()))));
        imageHash = cur.getString(cur.getColumnIndexOrThrow(OfferTable.imageHash.name()));
        keywords = cur.getString(cur.getColumnIndexOrThrow(OfferTable.keywords.name()));
        loyaltyProgramId = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.loyaltyProgramId.name()));
        price = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.price.name()));
        type = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.type.name()));
        validToDate = DateTools.fromTimestamp((long) (
                cur.getLong(cur.getColumnIndexOrThrow(OfferTable.validToDate.name()))));
        // Any nonzero integer reads as true, so 1 becomes true and 0 becomes false.
        isNew = (cur.getInt(cur.getColumnIndexOrThrow(OfferTable.isNew.name())) != 0);
        availableBalance = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.availableBalance.name()));
        canGet = (cur.getInt(cur.getColumnIndexOrThrow(OfferTable.canGet.name())) != 0);
        description = cur.getString(cur.getColumnIndexOrThrow(OfferTable.description.name()));
        distance = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.distance.name()));
        loyaltyCardOfferId = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.loyaltyCardOfferId.name()));
        hasDetails = (cur.getInt(cur.getColumnIndexOrThrow(OfferTable.hasDetails.name())) != 0);
        priority = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.priority.name()));
    }

    /**
     * Builds the column map for an insert or update. dbId is not put, so this map never sets _id;
     * after an insert the caller has to store the new key with setDbId if it needs it. Column
     * names come from the same OfferTable constants the Cursor constructor reads.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(OfferTable.serverId.name(), serverId);
        cv.put(OfferTable.name.name(), name);
        cv.put(OfferTable.categoryIds.name(), categoryIds);
        cv.put(OfferTable.clientName.name(), clientName);
        cv.put(OfferTable.creationDate.name(), DateTools.toTimestamp(creationDate));
        cv.put(OfferTable.imageHash.name(), imageHash);
        cv.put(OfferTable.keywords.name(), keywords);
        cv.put(OfferTable.loyaltyProgramId.name(), loyaltyProgramId);
        cv.put(OfferTable.price.name(), price);
        cv.put(OfferTable.type.name(), type);
        cv.put(OfferTable.validToDate.name(), DateTools.toTimestamp(validToDate));
        // ContentValues stores a Boolean as 1 or 0 in SQLite, which the Cursor constructor reads
        // back with != 0.
        cv.put(OfferTable.isNew.name(), isNew);
        cv.put(OfferTable.availableBalance.name(), availableBalance);
        cv.put(OfferTable.canGet.name(), canGet);
        cv.put(OfferTable.description.name(), description);
        cv.put(OfferTable.distance.name(), distance);
        cv.put(OfferTable.loyaltyCardOfferId.name(), loyaltyCardOfferId);
        cv.put(OfferTable.hasDetails.name(), hasDetails);
        cv.put(OfferTable.priority.name(), priority);
        return cv;
    }

    /**
     * Not part of equals, so two rows with the same serverId and type compare equal whatever their
     * dbId.
     */
    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(String categoryIds) {
        this.categoryIds = categoryIds;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getImageHash() {
        return imageHash;
    }

    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public int getLoyaltyProgramId() {
        return loyaltyProgramId;
    }

    public void setLoyaltyProgramId(int loyaltyProgramId) {
        this.loyaltyProgramId = loyaltyProgramId;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getValidToDate() {
        return validToDate;
    }

    public void setValidToDate(Date validToDate) {
        this.validToDate = validToDate;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(int availableBalance) {
        this.availableBalance = availableBalance;
    }

    public boolean isCanGet() {
        return canGet;
    }

    public void setCanGet(boolean canGet) {
        this.canGet = canGet;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getLoyaltyCardOfferId() {
        return loyaltyCardOfferId;
    }

    public void setLoyaltyCardOfferId(int loyaltyCardOfferId) {
        this.loyaltyCardOfferId = loyaltyCardOfferId;
    }

    public boolean isHasDetails() {
        return hasDetails;
    }

    public void setHasDetails(boolean hasDetails) {
        this.hasDetails = hasDetails;
    }

    /**
     * Null or an object of another class never compares equal. Otherwise only serverId and type
     * matter: serverId 7 with type 3 equals another serverId 7 with type 3 even when names differ,
     * but not serverId 7 with type 2.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == null || getClass() != obj.getClass()) {
            return result;
        }
        Offer offer = (Offer) obj;
        return this.serverId == offer.serverId && this.type == offer.type;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal offers hash alike: serverId 7 and type 3
        // give 31 * 7 + 3 = 220. Pairs can collide, for example serverId 0 with type 220 also
        // gives 220, and equals still tells them apart.
        return 31 * serverId + type;
    }
}
