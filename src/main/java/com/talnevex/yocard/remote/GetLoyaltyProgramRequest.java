/*
 * Loads one loyalty program with its coupons and coupon categories. The constructor sets the JSON
 * parameters and builds a Gson that maps UpperCamelCase server keys onto the public camelCase
 * fields and parses dates with ServerDateDeserializer. parseJson hands the "Data" object to that
 * Gson. The response classes then turn each record into ContentValues keyed by the column names of
 * the matching tables, ready to be written to the database.
 */
package com.talnevex.yocard.remote;

import android.content.ContentValues;
import android.text.TextUtils;

import com.talnevex.yocard.data.table.LoyaltyCouponCategoryTable;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.DateTools;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLoyaltyProgramRequest extends BaseRequest<GetLoyaltyProgramRequest.GetLoyaltyProgramResponse> {
    private final static String REQUEST = "GetLoyaltyProgram";

    /**
     * Built for each request so that parseJson can map server keys such as "CurrentBalance" onto
     * the fields of GetLoyaltyProgramResponse.
     */
    private Gson mGson;

    public GetLoyaltyProgramRequest(int id) {
        super(REQUEST.toLowerCase(), "GetLoyaltyProgramResult");
        final GsonBuilder builder = new GsonBuilder();
        // UPPER_CAMEL_CASE maps the field currentBalance to the JSON key "CurrentBalance". A field
        // carrying @SerializedName overrides this mapping.
        builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        builder.registerTypeAdapter(Date.class, new ServerDateDeserializer());
        mGson = builder.create();

        JSONObject jsonPar = new JSONObject();
        try {
            jsonPar.put("id", id);
            jsonPar.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(jsonPar);
    }

    @Override
    protected GetLoyaltyProgramResponse parseJson(JSONObject json) throws JSONException, RemoteException {
        // Only the "Data" child is mapped, and a missing "Data" throws JSONException. Gson ignores
        // unknown keys, and absent keys leave the Java defaults (0, false, null).
        return mGson.fromJson(json.getJSONObject("Data").toString(), GetLoyaltyProgramResponse.class);
    }

    /**
     * Interface fields are implicitly static final, so these act as integer constants for a status
     * value.
     */
    public interface LoyaltyToCustomerStatus {
        public int ACTIVE = 1;
        public int DELETED = 2;
    }

    /**
     * One loyalty program as mapped by Gson. couponList and categoryList hold the nested arrays;
     * getContentValues leaves them out, so their rows come from their own conversion methods.
     */
    public static class GetLoyaltyProgramResponse extends BaseResponse {
        public int id;
        public String name;
        public int clientId;
        public boolean isPublic;
        public int status;
        public String description;
        public String imageHash;
        public boolean isParticipant;
        public boolean hasBalance;
        public double currentBalance;
        public String terms;
        public double welcomeBonus;
        /**
         * The naming policy turns this field name into the key "RefferalBonus", so renaming the
         * field stops Gson from filling it.
         */
        public double refferalBonus;

        public List<CouponResponse> couponList;
        public List<CategoryResponse> categoryList;

        /**
         * Column keys come from the enum constant names of LoyaltyProgramTable, so renaming a
         * constant changes the column written. Booleans go through the Boolean overload of
         * ContentValues.put.
         */
        public ContentValues getContentValues() {
            ContentValues values = new ContentValues();
            values.put(LoyaltyProgramTable.server_id.name(), id);
            values.put(LoyaltyProgramTable.client_id.name(), clientId);
            values.put(LoyaltyProgramTable.current_balance.name(), currentBalance);
            values.put(LoyaltyProgramTable.description.name(), description);
            values.put(LoyaltyProgramTable.has_balance.name(), hasBalance);
            values.put(LoyaltyProgramTable.image_hash.name(), imageHash);
            values.put(LoyaltyProgramTable.is_participant.name(), isParticipant);
            values.put(LoyaltyProgramTable.is_public.name(), isPublic);
            values.put(LoyaltyProgramTable.name.name(), name);
            values.put(LoyaltyProgramTable.refferal_bonus.name(), refferalBonus);
            values.put(LoyaltyProgramTable.status.name(), status);
            values.put(LoyaltyProgramTable.terms.name(), terms);
            values.put(LoyaltyProgramTable.welcome_bonus.name(), welcomeBonus);
            return values;
        }

        /**
         * One coupon of the program; validFromDate and validToDate are produced by
         * ServerDateDeserializer.
         */
        public static class CouponResponse {
            public int id;
            public int clientId;
            public String description;
            public double discount;
            public double discountPrice;
            public double oldPrice;
            public String imageHash;
            public int loyaltyProgramId;
            public String name;
            public double paymentAmount;
            public int paymentType;
            /**
             * The server key "LoyaltyCouponId" does not follow from the field name, so it is
             * mapped explicitly instead of by the naming policy.
             */
            @SerializedName("LoyaltyCouponId")
            public int serverLoyaltyCouponId;
            public Date validFromDate;
            public Date validToDate;
            public List<Integer> categories;

            public ContentValues getContentValues() {
                ContentValues values = new ContentValues();
                values.put(LoyaltyProgramCouponsTable.server_id.name(), id);
                values.put(LoyaltyProgramCouponsTable.client_id.name(), clientId);
                values.put(LoyaltyProgramCouponsTable.description.name(), description);
                values.put(LoyaltyProgramCouponsTable.discount.name(), discount);
                values.put(LoyaltyProgramCouponsTable.discount_price.name(), discountPrice);
                values.put(LoyaltyProgramCouponsTable.old_price.name(), oldPrice);
                values.put(LoyaltyProgramCouponsTable.image_hash.name(), imageHash);
                values.put(LoyaltyProgramCouponsTable.loyalty_server_id.name(), loyaltyProgramId);
                values.put(LoyaltyProgramCouponsTable.name.name(), name);
                values.put(LoyaltyProgramCouponsTable.payment_amount.name(), paymentAmount);
                values.put(LoyaltyProgramCouponsTable.payment_type.name(), paymentType);
                // A null date is written as an empty string instead of a formatted SQL date; the
                // same applies to validToDate below.
                values.put(LoyaltyProgramCouponsTable.valid_from_date.name(), validFromDate == null ? "" : DateTools.toSQL(validFromDate));
                values.put(LoyaltyProgramCouponsTable.valid_to_date.name(), validToDate == null ? "" : DateTools.toSQL(validToDate));
                // Category ids are joined with commas, so [3, 7] becomes "3,7". TextUtils.join
                // iterates the list, so categories has to be present in the JSON.
                values.put(LoyaltyProgramCouponsTable.categories.name(), TextUtils.join(",", categories));
                values.put(LoyaltyProgramCouponsTable.serverLoyaltyCouponId.name(), serverLoyaltyCouponId);
                return values;
            }
        }

        public static class CategoryResponse {
            public int id;
            public int loyaltyProgramId;
            public String name;

            /**
             * Maps one category to its table row and links it to its program through the
             * server_loyalty_id column.
             */
            public ContentValues getConntentValues() {
                ContentValues values = new ContentValues();
                values.put(LoyaltyCouponCategoryTable.server_id.name(), id);
                values.put(LoyaltyCouponCategoryTable.name.name(), name);
                values.put(LoyaltyCouponCategoryTable.server_loyalty_id.name(), loyaltyProgramId);
                return values;
            }
        }
    }

    /**
     * Registered for Date in the constructor, so every Date field at any depth of the response,
     * including the coupon dates, is parsed from its JSON string by DateTools.parseDateFromJson.
     */
    public static class ServerDateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type arg1, JsonDeserializationContext arg2) throws JsonParseException {
            return DateTools.parseDateFromJson(json.getAsString());
        }
    }
}
