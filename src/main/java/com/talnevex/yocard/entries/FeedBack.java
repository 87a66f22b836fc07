/*
 * Holds a feedback contact and its kind (phone, mail or undefined), created either directly or
 * from a JSON object with Type and Contact keys.
 */
package com.talnevex.yocard.entries;

import org.json.JSONObject;

public class FeedBack {

    final FeedBackType type;
    final String contact;

    public FeedBack(FeedBackType type, String contact) {
        this.type = type;
        this.contact = contact;
    }

    public FeedBack(JSONObject json) {
        // A missing or unknown Type code resolves to UNDEFINED, and a missing Contact gives an
        // empty string.
        type = FeedBackType.byCode(json.optInt("Type", 0));
        contact = json.optString("Contact");
    }

    public FeedBackType getType() {
        return type;
    }

    public String getContact() {
        return contact;
    }

    public enum FeedBackType {
        UNDEFINED(0),
        PHONE(1),
        MAIL(2);

        private int code;

        FeedBackType(int code) {
            this.code = code;
        }

        public static FeedBackType byCode(int code) {
            for (FeedBackType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UNDEFINED;
        }

        public int code() {
            return code;
        }
    }


}
