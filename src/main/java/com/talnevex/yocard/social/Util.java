package com.talnevex.yocard.social;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * URL and cookie helpers for the social networks' OAuth and API calls.
 */
public final class Util {

    /**
     * The parameters of both the query and the fragment, whatever the scheme: for example
     * "fbconnect://success#access_token=abc&expires_in=3600" gives access_token and expires_in.
     * Fragment values win over query values of the same name.
     */
    public static Bundle parseUrl(String url) {
        Uri uri = Uri.parse(url);
        Bundle params = decodeUrl(uri.getEncodedQuery());
        params.putAll(decodeUrl(uri.getEncodedFragment()));
        return params;
    }

    private static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            for (String parameter : s.split("&")) {
                String[] v = parameter.split("=", 2);
                if (v.length == 2) {
                    params.putString(Uri.decode(v[0]), Uri.decode(v[1]));
                }
            }
        }
        return params;
    }

    /**
     * The bundle as URL-encoded "k=v&k2=v2"; "" for null.
     */
    public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(Uri.encode(key)).append("=").append(Uri.encode(String.valueOf(parameters.get(key))));
        }
        return sb.toString();
    }

    /**
     * Forgets the WebView logins, so the next OAuth dialog asks again.
     */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }
}
