/*
 * Asks the server to create a card from a template id and a card number. The result is always 0,
 * so a caller learns that creation succeeded only from the absence of a RemoteException.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCardRequest extends BaseRequest<Integer> {

    private static final String REQUEST = "CreateCard";

    public CreateCardRequest(long startTemplateId, String pNumber) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");

        JSONObject jsonObject = new JSONObject();
        try {
            // Sent as the long passed in, with no conversion to int.
            jsonObject.put("templateId", startTemplateId);
            jsonObject.put("number", pNumber);
            jsonObject.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }

        setRequestParameters(jsonObject);
    }

    @Override
    protected Integer parseJson(JSONObject result) throws JSONException, RemoteException {
        // Reached only after the server error check has passed; the reply content is not read.
        return 0;
    }

}
