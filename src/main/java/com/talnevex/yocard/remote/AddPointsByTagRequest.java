/*
 * Asks the server to add points to a card for a scanned tag link. The parameters are built inside
 * execute, from the stored tag code and card id plus the current client identifier, and the reply
 * is reduced to the number of points granted.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPointsByTagRequest extends BaseRequest<Integer> {

    private static final String REQUEST = "AddPointsByTag";


    private int mServerCardId;
    private String mTagCode;

    public AddPointsByTagRequest(String pTagCode, int pServerTemplate) {
        // The routine segment becomes "addpointsbytag", and the response must hold an
        // "AddPointsByTagResult" object.
        super(REQUEST.toLowerCase(), REQUEST + "Result");

        mTagCode = pTagCode;
        mServerCardId = pServerTemplate;

    }

    @Override
    protected Integer parseJson(JSONObject result) throws JSONException, RemoteException {
        // optInt returns 0 when "NumberOfPoints" is missing or not a number, so a reply without it
        // reads as zero points.
        return result.optInt("NumberOfPoints", 0);
    }


    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        JSONObject json = new JSONObject();
        // This override runs during execute, so the client identifier is read at send time rather
        // than at construction.
        json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        json.put("tagLink", mTagCode);
        json.put("cardId", mServerCardId);
        return json;
    }

}
