/*
 * Models a coupon card built either from a local database row or from a server JSON object, on top
 * of the shared fields that BaseCard fills. The cursor path restores only the name, body and
 * coupon number. The JSON path also fills description, image hash, terms, validity dates, QR hash,
 * redemption codes and redemption type. Getters expose the fields, and the two setters let the
 * JSON constructor install the code list and the type.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;

import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.util.DateTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponCard extends BaseCard {

    private static final String TAG = CouponCard.class.getSimpleName();
    private String name;
    private String body;
    private String image;
    private String couponNumber;
    private String description;
    private String termsOfUse;
    private Date validFromDate;
    private Date validToDate;
    private String redeemQrCode;
    private List<RedeemCode> redemptionCodeList;
    private RedemptionType redemptionType;

    /**
     * Reads columns by name through CardsTable. Fields not read here, such as description, the
     * dates and the redemption code list, stay null for cards loaded this way.
     */
    public CouponCard(Cursor cur) {
        super(cur);
        name = cur.getString(cur.getColumnIndex(CardsTable.name.name()));
        body = cur.getString(cur.getColumnIndex(CardsTable.body.name()));
        couponNumber = cur.getString(cur.getColumnIndex(CardsTable.full_number.name()));
    }

    /**
     * Missing string keys become empty strings through the optString defaults, so callers get ""
     * rather than null for those fields.
     */
    public CouponCard(JSONObject json) {
        super(json);
        name = json.optString("Name", "");
        description = json.optString("Description", "");
        image = json.optString("ImageHash", "");
        templateId = json.optInt("TemplateId", -1);
        termsOfUse = json.optString("TermsOfUse", "");
        body = json.optString("MessageBody", "");
        templateId = json.optInt("TemplateId");
        couponNumber = json.optString("RedemptionCode", "");
        validFromDate = DateTools.parseDateFromJson(json.optString("ValidFromDate", ""));
        validToDate = DateTools.parseDateFromJson(json.optString("ValidToDate", ""));
        redeemQrCode = json.optString("RedemptionHash", "");

        JSONArray jsonRedemptionCodeList = json.optJSONArray("RedemptionCodeList");
        // The list is created before the null check, so a card built from JSON always has a list,
        // which is empty when RedemptionCodeList is absent.
        setRedemptionCodeList(new ArrayList<RedeemCode>());
        if (jsonRedemptionCodeList != null) {
            JSONObject jsonCode;
            RedeemCode code;
            for (int i = 0; i < jsonRedemptionCodeList.length(); i++) {
                jsonCode = jsonRedemptionCodeList.optJSONObject(i);
                code = new RedeemCode();
                // Each code defaults to CouponId -1 and a null Code when those keys are missing.
                code.couponId = jsonCode.optInt("CouponId", -1);
                code.code = jsonCode.optString("Code", null);
                getRedemptionCodeList().add(code);
            }
        }
        // An absent RedemptionType falls back to Button's code 1, and byCode also turns unknown
        // values into Button.
        setRedemptionType(RedemptionType.byCode(json.optInt("RedemptionType", RedemptionType.Button.code())));
        updated = true;
        // Sharing is allowed when IsAllowedToShare is missing (default 1) and refused for any
        // other value, e.g. 0 or 2.
        isAllowedToSendAFriend = json.optInt("IsAllowedToShare", 1) == 1;
    }

    public String getName() {
        return name;
    }

    public String getCouponNumber() {
        return couponNumber;
    }

    public String getBody() {
        return body;
    }

    public String getDescription() {
        return description;
    }

    public String getImageHash() {
        return image;
    }

    public String getTermsOfUse() {
        return termsOfUse;
    }

    public int getTemplateId() {
        return templateId;
    }

    public Date getValidFromDate() {
        return validFromDate;
    }

    public Date getValidToDate() {
        return validToDate;
    }

    public String getRedeemQrCode() {
        return redeemQrCode;
    }

    public RedemptionType getRedemptionType() {
        return redemptionType;
    }

    public void setRedemptionType(RedemptionType redemptionType) {
        this.redemptionType = redemptionType;
    }

    public List<RedeemCode> getRedemptionCodeList() {
        return redemptionCodeList;
    }

    public void setRedemptionCodeList(List<RedeemCode> redemptionCodeList) {
        this.redemptionCodeList = redemptionCodeList;
    }

    public enum RedemptionType {
        Button(1),
        Code(2);

        private int code;

        RedemptionType(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        /**
         * Linear search over the two constants: 2 gives Code, while 0 or 3 give Button.
         */
        public static RedemptionType byCode(int code) {
            for (RedemptionType type : values()) {
                if (type.code == code)
                    return type;
            }
            return Button;
        }
    }

    /**
     * Non-static inner class, so each instance holds a reference to its enclosing CouponCard and
     * can only be created through one.
     */
    public class RedeemCode {
        public int couponId;
        public String code;

    }
}
