/*
 * Reports the app version name and code version to the server, after the client params. The reply
 * is read as a plain BaseResponse.
 */
package com.talnevex.yocard.restapi.request;

import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;

public class UpdateVersionRequest extends BaseYocardRequest<BaseResponse> {

    private static final String REQUEST = "UpdateVersion";

    private static final String VERSION_JSON_KEY = "version";
    private static final String CODE_VERSION_JSON_KEY = "codeVersion";

    public UpdateVersionRequest(String version, int codeVersion, RequestCallback<BaseResponse> cb) {
        super(REQUEST, BaseResponse.class, cb);
        addClientParams();
        addParam(VERSION_JSON_KEY, version);
        // The code version goes as an int, while the version name goes as the given string.
        addParam(CODE_VERSION_JSON_KEY, codeVersion);
    }
}
