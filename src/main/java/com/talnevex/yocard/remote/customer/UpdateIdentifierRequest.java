/*
 * Sends changes to one identifier. The user and identifier given to the constructor are read only
 * when getRequestParameters builds the body, which nests the identifier's fields under
 * "identifier" beside the client application identifier; parseJson reports true for any reply.
 */
package com.talnevex.yocard.remote.customer;

import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.BaseRequest;
import com.talnevex.yocard.remote.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class UpdateIdentifierRequest extends BaseRequest<Boolean> {

    private static final String REQUEST = "UpdateIdentifier";

    private User user;
    private Identifier identifier;

    public UpdateIdentifierRequest(User user, Identifier identifier) {
        // For "UpdateIdentifier" the base gets "updateidentifier" and "UpdateIdentifierResult".
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        this.user = user;
        this.identifier = identifier;
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException, RemoteException {
        return true;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        // Keys inside this nested object are upper camel case, unlike the top-level keys.
        JSONObject ident = new JSONObject();
        ident.put("Identifier", identifier.getIdentifier());
        ident.put("IsPrimary", identifier.isPrimary());
        // The status goes out as its enum ordinal, so reordering the enum's constants changes the
        // number sent.
        ident.put("StatusId", identifier.getStatus().ordinal());
        ident.put("TypeId", identifier.getType());
        ident.put("ConfirmationType", identifier.getConfirmationType());
        json.put("identifier", ident);
        return json;
    }

}
