/*
 * Represents a user identifier, either a phone number or an email address, with its confirmation
 * status, primary flag and a local change flag. Instances come from an IdentifiersTable row, from
 * a new string and type (starting as Pending and unchanged), or from server JSON. The int type is
 * compared against Type codes to choose the display format in getIdentifierToShow and the
 * validation rule in isValid.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;
import android.text.TextUtils;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.table.IdentifiersTable;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONObject;

public class Identifier {

    private int id;
    private String identifier;
    private Status status;
    private int type;
    private boolean isPrimary;
    private boolean isChanged;
    /**
     * Starts at 1, the value of ConfirmationType.COMMON_TYPE.
     */
    private int confirmationType = 1;

    public Identifier(Cursor cur) {
        id = cur.getInt(cur.getColumnIndexOrThrow("_id"));
        identifier = cur.getString(cur.getColumnIndexOrThrow(IdentifiersTable.identifier.name()));
        status = Status.byCode(cur.getInt(cur.getColumnIndexOrThrow(IdentifiersTable.status.name())));
        type = cur.getInt(cur.getColumnIndexOrThrow(IdentifiersTable.type.name()));
        isPrimary = cur.getInt(cur.getColumnIndexOrThrow(IdentifiersTable.is_primary.name())) != 0;
        isChanged = cur.getInt(cur.getColumnIndexOrThrow(IdentifiersTable.is_changed.name())) != 0;
    }

    /**
     * The id field stays 0 until setId is called.
     */
    public Identifier(String ident, int type) {
        identifier = ident;
        status = Status.Pending;
        this.type = type;
        isPrimary = false;
        isChanged = false;
    }

    public Identifier(JSONObject json) {
        identifier = json.optString("Identifier");
        // The default Pending.ordinal() is 1, which is also Pending's code, so a missing StatusId
        // gives Pending.
        status = Status.byCode(json.optInt("StatusId", Status.Pending.ordinal()));
        // A missing TypeId means Email, code 2.
        type = json.optInt("TypeId", Type.Email.code());
        isPrimary = json.optBoolean("IsPrimary", false);
        isChanged = false;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Phone numbers get a leading plus for display only: "380501234567" shows as "+380501234567",
     * while values already starting with "+" and emails are returned unchanged.
     */
    public String getIdentifierToShow () {
        String result = identifier;
        if (type == Type.Phone.code()) {
            if (!result.startsWith("+")) {
                result = "+" + result;
            }
        }
        return result;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public boolean isValid() {
        boolean result = false;
        if (TextUtils.isEmpty(identifier)) {
            result = false;
        } else {
            // A phone needs only to be non-empty and shorter than 20 characters, so 19 characters
            // pass and 20 fail; other types go through Utils.checkEmailCorrect.
            result = type == Type.Phone.code() ? (!TextUtils.isEmpty(identifier) && identifier.length() < 20) : Utils.checkEmailCorrect(identifier);
        }
        return result;
    }

    public int getConfirmationType() {
        return confirmationType;
    }

    public void setConfirmationType(int confirmationType) {
        this.confirmationType = confirmationType;
    }

    /**
     * Plain int constants matching the values held in confirmationType.
     */
    public interface ConfirmationType {
        int COMMON_TYPE = 1;
        int CONFIRMATION_CODE = 2;
    }

    public enum Type {
        Phone,
        Email;

        /**
         * Codes are one-based, so Phone is 1 and Email is 2, matching the values stored in the
         * type field.
         */
        public int code() {
            return ordinal() + 1;
        }
    }

    public enum Status {
        None(0, R.string.no),
        Pending(1, R.string.user_identifiers_list_status_pending),
        Confirmed(2, R.string.user_identifiers_list_status_confirmed),
        Deleted(3, R.string.user_identifiers_list_status_deleted),
        Consolidated(4, R.string.user_identifiers_list_status_consolidated),
        AwaitMainAccountConfirmation(5, R.string.user_identifiers_list_status_consolidated);

        private int code;
        private int textId;

        Status(int code, int textId) {
            this.code = code;
            this.textId = textId;
        }

        /**
         * An unknown code falls back to None rather than throwing.
         */
        public static Status byCode(int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return None;
        }

        public int getTextId() {
            return textId;
        }
    }
}
