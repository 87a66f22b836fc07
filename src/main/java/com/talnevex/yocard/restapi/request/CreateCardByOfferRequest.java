/*
 * Asks the server to create a card from an offer. The offer id and type id follow the client
 * params. The reply carries only an optional ErrorMessage.
 */
package com.talnevex.yocard.restapi.request;

import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.entity.ErrorMessage;
import com.google.gson.annotations.SerializedName;

public class CreateCardByOfferRequest extends BaseYocardRequest<CreateCardByOfferRequest.CreateCardByOfferResponse> {

    private static final String REQUEST = "CreateCardByOffer";

    private static final String OFFER_ID = "offerId";
    private static final String TYPE_ID = "typeId";

    /**
     * Unlike the other response types, this one does not extend BaseResponse. Any server error
     * reaches the caller only through getErrorMessage(), which is null when the reply has no
     * "ErrorMessage" key.
     */
    public static class CreateCardByOfferResponse {

        @SerializedName("ErrorMessage")
        private ErrorMessage errorMessage;

        public ErrorMessage getErrorMessage() {
            return errorMessage;
        }
    }

    public CreateCardByOfferRequest(long offerId, int typeId, RequestCallback<CreateCardByOfferResponse> callback) {
        super(REQUEST, CreateCardByOfferResponse.class, callback);
        addClientParams();
        // The offer id is a long, while the type id is an int. Keep this in step with
        // GetOfferRequest, which sends the same pair.
        addParam(OFFER_ID, offerId);
        addParam(TYPE_ID, typeId);
    }
}
