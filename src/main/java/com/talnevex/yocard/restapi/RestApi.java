/*
 * Entry point for the REST calls: init lazily creates one shared instance, and each public method
 * wraps the caller's RequestCallBack in a VolleyCallback and queues the matching restapi.request
 * class through App.get().addRequest. Success and failure both end in the caller's single
 * onResponse. On failure a fresh response object is delivered; its error field is null, so
 * getCode() gives -1 and isOk() gives false. Callers therefore tell failure from success only by
 * the response contents.
 */
package com.talnevex.yocard.restapi;

import com.android.volley.VolleyError;
import com.talnevex.yocard.App;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.RequestCallBack;
import com.talnevex.yocard.restapi.core.VolleyCallback;
import com.talnevex.yocard.restapi.request.ConfirmIdentifierRequest;
import com.talnevex.yocard.restapi.request.GetOffersRequest;
import com.talnevex.yocard.restapi.request.SendUnregisteredPushIdRequest;
import com.talnevex.yocard.restapi.request.UpdateIdentifierRequest;

/**
 * <p/>
 * Api for service RESTfull
 */
public class RestApi {

    /**
     * Shared instance, created on the first init call.
     */
    private static RestApi restApi;

    /**
     * Synchronized so two threads calling init at the same moment cannot create two instances.
     */
    public static synchronized RestApi init() {
        if (restApi == null) restApi = new RestApi();
        return restApi;
    }

    /**
     * Update identifier
     */
    public void updateIdentifier(Identifier identifier, final RequestCallBack<BaseResponse> callBack) {
        final VolleyCallback<BaseResponse> volleyCallback = new VolleyCallback<BaseResponse>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Nothing from volleyError reaches the caller, because processErrorResponse
                // returns the empty BaseResponse it is given.
                callBack.onResponse(processErrorResponse(new BaseResponse(), volleyError));
            }

            @Override
            public void onResponse(BaseResponse baseResponse) {
                callBack.onResponse(baseResponse);
            }
        };

        // This is the restapi.request variant, built from the identifier and the callback.
        App.get().addRequest(new UpdateIdentifierRequest(identifier, volleyCallback));
    }

    /**
     * Get offers
     */
    public void getOffers(final RequestCallBack<GetOffersRequest.GetOffersResponse> callBack) {
        final VolleyCallback<GetOffersRequest.GetOffersResponse> volleyCallback = new VolleyCallback<GetOffersRequest.GetOffersResponse>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                GetOffersRequest.GetOffersResponse result = new GetOffersRequest.GetOffersResponse();
                // The cast holds because processErrorResponse returns the same object it receives.
                result = (GetOffersRequest.GetOffersResponse) processErrorResponse(result, volleyError);

                callBack.onResponse(result);
            }

            @Override
            public void onResponse(GetOffersRequest.GetOffersResponse getOffersResponse) {
                callBack.onResponse(getOffersResponse);
            }
        };

        App.get().addRequest(new GetOffersRequest(volleyCallback));
    }

    /**
     * Send push id
     */
    public void sendUregisteredPushId(String pushIdentifier, final RequestCallBack<BaseResponse> callBack) {
        VolleyCallback<BaseResponse> volleyCallback = new VolleyCallback<BaseResponse>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // As in updateIdentifier, the caller gets an empty BaseResponse on failure.
                callBack.onResponse(processErrorResponse(new BaseResponse(), volleyError));
            }

            @Override
            public void onResponse(BaseResponse baseResponse) {
                callBack.onResponse(baseResponse);
            }
        };

        // The push identifier is passed through as given.
        App.get().addRequest(new SendUnregisteredPushIdRequest(pushIdentifier,
                volleyCallback));
    }

    /**
     * confirm identifier
     */
    public void confirmIdentifier(String identifier, String pinCode, final RequestCallBack<BaseResponse> callBack) {
        final VolleyCallback<BaseResponse> volleyCallback = new VolleyCallback<BaseResponse>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callBack.onResponse(processErrorResponse(new BaseResponse(), volleyError));
            }

            @Override
            public void onResponse(BaseResponse baseResponse) {
                callBack.onResponse(baseResponse);
            }
        };

        // The pin code is handed to the request together with the identifier.
        App.get().addRequest(new ConfirmIdentifierRequest(
                identifier, pinCode,
                volleyCallback));
    }

    /** make base error response */
    private BaseResponse processErrorResponse(BaseResponse response, VolleyError volleyError) {
        // Returns the given object untouched; volleyError is not read.
        return response;
    }
}
