/*
 * Joins the current user to a loyalty program by id; the parameters are built once in the
 * constructor from User.get(), and any reply that reaches parseJson counts as success.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinLoyaltyProgramRequest extends BaseRequest<Boolean> {
    private static final String REQUEST = "JoinLoyaltyProgram";

    public JoinLoyaltyProgramRequest(int programId) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        JSONObject jsonPar = new JSONObject();
        try {
            jsonPar.put("programId", programId);
            jsonPar.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(jsonPar);
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException, RemoteException {
        return true;
    }
}
