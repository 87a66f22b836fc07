package com.talnevex.yocard.restapi.core;

/**
 * <p/>
 * General request callback
 */
public abstract class RequestCallBack<T> {
    /**
     * Receives both successes and failures, because RestApi routes errors here too.
     */
    public abstract void onResponse(T response);
}
