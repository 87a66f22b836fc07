/*
 * Sends the server request named by REQUEST to confirm an identifier with a code. The client
 * params come first, then the identifier and the code. The reply is read as a plain BaseResponse.
 */
package com.talnevex.yocard.restapi.request;

import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.core.VolleyCallback;

public class ConfirmIdentifierRequest extends BaseYocardRequest<BaseResponse> {

    private static final String REQUEST = "ConfirmIdentifier";

    private static final String IDENTIFIER_JSON_KEY = "identifier";
    private static final String CODE_JSON_KEY = "code";

    public ConfirmIdentifierRequest(String identifier, String code, VolleyCallback<BaseResponse> callback) {
        // One VolleyCallback object fills both callback arguments of the base constructor. The
        // RequestCallback requests use the single-callback constructor instead.
        super(REQUEST, BaseResponse.class, callback, callback);
        addClientParams();
        addParam(IDENTIFIER_JSON_KEY, identifier);
        addParam(CODE_JSON_KEY, code);
    }
}
