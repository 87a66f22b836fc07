/*
 * Sends an updated identifier to the server. It copies five properties of the Identifier into a
 * nested JSON object and adds that object as a single "identifier" param after the client params.
 * The reply is read as a plain BaseResponse.
 */
package com.talnevex.yocard.restapi.request;

import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.core.VolleyCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateIdentifierRequest extends BaseYocardRequest<BaseResponse> {

    private static final String REQUEST = "UpdateIdentifier";

    /**
     * The lowercase key wraps the whole nested object. The capitalised key below is the identifier
     * string inside it.
     */
    private static final String IDENTIFIER_ROOT_JSON_KEY = "identifier";

    private static final String IDENTIFIER_JSON_KEY = "Identifier";
    private static final String IS_PRIMARY_JSON_KEY = "IsPrimary";
    private static final String STATUS_ID_JSON_KEY = "StatusId";
    private static final String TYPE_ID_JSON_KEY = "TypeId";
    private static final String CONFIRMATION_TYPE_JSON_KEY = "ConfirmationType";

    public UpdateIdentifierRequest(Identifier identifier, VolleyCallback<BaseResponse> callback) {
        super(REQUEST, BaseResponse.class, callback, callback);
        addClientParams();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(IDENTIFIER_JSON_KEY, identifier.getIdentifier());
            jsonObject.put(IS_PRIMARY_JSON_KEY, identifier.isPrimary());
            // The status is sent as its enum ordinal. Reordering or inserting constants in that
            // enum changes the number the server gets, for example a status declared third is sent
            // as 2.
            jsonObject.put(STATUS_ID_JSON_KEY, identifier.getStatus().ordinal());
            jsonObject.put(TYPE_ID_JSON_KEY, identifier.getType());
            jsonObject.put(CONFIRMATION_TYPE_JSON_KEY, identifier.getConfirmationType());
            // The nested object is added only after all five puts succeed.
            addParam(IDENTIFIER_ROOT_JSON_KEY, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
