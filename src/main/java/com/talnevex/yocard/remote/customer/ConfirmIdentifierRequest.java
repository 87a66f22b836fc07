/*
 * Builds the parameters for confirming an identifier with a code: the constructor puts the client
 * application identifier from User.get(), the identifier and the code into one JSON object and
 * passes it to setRequestParameters, and parseJson reports true for any reply.
 */
package com.talnevex.yocard.remote.customer;

import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.BaseRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ConfirmIdentifierRequest extends BaseRequest<Boolean> {

    private static final String REQUEST = "ConfirmIdentifier";

    private User user;
    private Identifier identifier;

    public ConfirmIdentifierRequest(String indeifier, String code) {
        // For "ConfirmIdentifier" the base gets "confirmidentifier" and "ConfirmIdentifierResult".
        super(REQUEST.toLowerCase(), REQUEST + "Result");

        JSONObject par = new JSONObject();
        try {
            par.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
            par.put("identifier", indeifier);
            par.put("code", code);
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }

        setRequestParameters(par);
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException, RemoteException {
        // The reply content is never read.
        return true;
    }



}
