/*
 * Asks an external URL shortening service for a short form of a long URL. The answer comes back to
 * the caller's Volley listener or error listener.
 */
package com.talnevex.yocard.restapi.request;

import com.android.volley.Response;
import com.talnevex.yocard.restapi.core.BaseRequest;

public class GetShortUrlRequest extends BaseRequest<GetShortUrlRequest.ShortnerResponse> {

    public static final String GOOGLE_SHORT_API_KEY = "YOUR_GOOGLE_API_KEY";

    public GetShortUrlRequest(String longUrl, Response.Listener<ShortnerResponse> listener, Response.ErrorListener errorListener) {
        // This class extends BaseRequest directly and gives a full endpoint address instead of a
        // request name. It therefore does not take the client params.
        super("https://www.googleapis.com/urlshortener/v1/url?key=" + GOOGLE_SHORT_API_KEY, ShortnerResponse.class,
                listener, errorListener);
        addParam("longUrl", longUrl);
    }

    public static class ShortnerResponse {

        /**
         * The shortened URL is read from id.
         */
        public String id;
        String kind;
    }
}
