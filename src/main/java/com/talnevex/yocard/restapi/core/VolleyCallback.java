package com.talnevex.yocard.restapi.core;

import com.android.volley.Response;

/**
 *
 * Callback for requests VOlley
 */
public abstract class VolleyCallback<T> implements Response.Listener<T>, Response.ErrorListener {
}
