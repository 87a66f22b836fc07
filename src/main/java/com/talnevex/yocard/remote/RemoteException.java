package com.talnevex.yocard.remote;

import android.content.Context;
import android.content.res.Resources;

import com.talnevex.yocard.R;

/**
 * The class to generate all kind of exceptions
 * which can occur during any remote operations, parsing, checking etc.
 */
public class RemoteException extends Exception {
    private static final long serialVersionUID = -6923532577521768266L;

    /**
     * Marks technical errors that carry no server code.
     */
    private static final int CODE_UNKNOWN = 0;

    public final int code;

    /**
     * Error from server.
     */
    public RemoteException(int code, String details) {
        // The server details become the getMessage text, and code keeps the server error number.
        super(details);
        this.code = code;
    }

    /**
     * Technical error.
     */
    public RemoteException(String message) {
        super(message);
        this.code = CODE_UNKNOWN;
    }

    /**
     * Technical error with its cause.
     */
    public RemoteException(String message, Throwable cause) {
        super(message, cause);
        this.code = CODE_UNKNOWN;
    }

    public String getMessageForHuman(Context context) {
        Resources res = context.getResources();
        int strId;
        // Looks up a string resource named after the code, e.g. code 1032 becomes
        // "response_error_1032". getIdentifier returns 0 when no such resource exists.
        final int id = res.getIdentifier("response_error_" + code, "string", context.getPackageName());
        // Codes without a matching string, including CODE_UNKNOWN unless "response_error_0"
        // exists, fall back to the generic unknown-error text.
        if (id == 0) {
            strId = R.string.remote_exception_unknown;
        } else {
            strId = id;
        }
        return res.getString(strId);
    }

    /**
     * Each code shows its own message only if a "response_error_<code>" string exists for it.
     * Otherwise the generic text is shown.
     */
    public interface CodeErrors {
        /**
         * Internet connection is unavailable at this moment.
         */
        int INTERNET_UNAVAILABLE = 1;

        /**
         * Account is locked.
         */
        int CLIENT_IS_LOCKED = 1032;

        /**
         * Device id mismatch error
         */
        int DEVICE_CHANGED = 1001;

        /**
         * Account is deactivated
         */
        int ACCOUNT_IS_DEACTIVATED = 3006;

        /**
         * Tag in card with QR code does not exist.
         */
        int TAG_DOES_NOT_EXISTS = 1060;

        /**
         * Card with QR code doesn't exist or something wrong with it
         */
        int CARD_BY_QR_DOES_NOT_EXISTS = 1037;

        /**
         * Card or loyalty program forbidden on current subscription package
         */
        int LIFE_SUBSCRIPTION_ONLY = 2007;

        /**
         * Loyalty program is prohibited
         */
        int LOYALTY_PROGRAM_IS_PROHIBITED = 4006;

        /**
         * Loyalty program is not found
         */
        int LOYALTY_PROGRAM_NOT_FOUND = 4007;
    }

}
