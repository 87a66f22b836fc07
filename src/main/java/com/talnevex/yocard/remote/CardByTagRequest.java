/*
 * Looks up a card by a tag and returns the raw result object to the caller. The parameters are
 * built once in the constructor and stored with setRequestParameters. The nested enum and
 * interface name the result keys and the ResultType values a caller can read from that object.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CardByTagRequest extends BaseRequest<JSONObject> {

    private static final String REQUEST = "CardByTag";

    /**
     * The confirmation code is added only when pRequireConfirmationCode is true. If a put fails,
     * the error is logged and whatever was already put is still sent.
     */
    public CardByTagRequest(String pTag, boolean pRequireConfirmationCode, String pConfirmationCode) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tag", pTag);
            if (pRequireConfirmationCode) {
                jsonObject.put("confirmationCode", pConfirmationCode);
            }
            jsonObject.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }

        setRequestParameters(jsonObject);
    }

    @Override
    protected JSONObject parseJson(JSONObject result) throws JSONException, RemoteException {
        // Returns the wrapper object unchanged, still holding its ErrorMessage, which had code 0
        // if execution reached this point.
        return result;
    }

    public enum CardByTagFields {
        CardId,
        DataPoint,
        DataTemplate,
        ResultType
    }

    /**
     * Possible values of the ResultType field in the returned object.
     */
    public interface CardByTagResultType {
        int CardWasReceived = 1,
                PointsWasReceived = 2,
                ShowPreview = 3;
    }

}
