package com.talnevex.yocard.restapi.core;

import com.talnevex.yocard.restapi.entity.ErrorMessage;
import com.google.gson.annotations.SerializedName;

/**
 * <p/>
 * Base response class
 * Contain ErrorMessage
 */
public class BaseResponse {
    public static final String MESSAGE_SUCCESS = "SUCCESS";

    /**
     * The server reports status under this key, and Gson fills error from it.
     */
    private static final String ERROR_MESSAGE_JSON_KEY = "ErrorMessage";

    /** default error for display */
    @SerializedName(ERROR_MESSAGE_JSON_KEY)
    public ErrorMessage error;

    /** return error code or -1 */
    public int getCode() {
        return error != null ? error.getCode() : -1;
    }

    /** return error message or empty string */
    public String getErrorMessage() {
        return error != null ? error.getMessage() :"";
    }

    /** if response with code 0 or SUCCESS */
    public boolean isOk() {
        // With no ErrorMessage the code is -1 and the message is "", so isOk() is false.
        return MESSAGE_SUCCESS.equals(getErrorMessage()) || getCode() == 0;
    }

}
