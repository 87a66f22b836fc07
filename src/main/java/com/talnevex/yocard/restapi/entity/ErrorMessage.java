/*
 * The error block that some server responses carry. Gson fills the three fields from the JSON keys
 * named by these constants. A missing key leaves the code and log reference id at 0 and the
 * message null, so a 0 code looks the same as an absent one.
 */
package com.talnevex.yocard.restapi.entity;

import com.google.gson.annotations.SerializedName;

public class ErrorMessage {

    private static final String CODE_JSON_KEY = "Code";
    private static final String LOG_REFERENCE_ID_JSON_KEY = "LogReferenceId";
    private static final String MESSAGE_JSON_KEY = "Message";

    @SerializedName(CODE_JSON_KEY)
    private int code;
    @SerializedName(LOG_REFERENCE_ID_JSON_KEY)
    private int logReferenceId;
    @SerializedName(MESSAGE_JSON_KEY)
    private String message;

    public int getCode() {
        return code;
    }

    public int getLogReferenceId() {
        return logReferenceId;
    }

    public String getMessage() {
        return message;
    }
}
