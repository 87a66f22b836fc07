/*
 * Declares a cancelable task result: block for the value with get, wait with await, or ask to stop
 * with requestCancel.
 */
package com.google.android.cropimage;

import java.util.concurrent.ExecutionException;

public interface Cancelable<T> {

    public T get() throws InterruptedException, ExecutionException;

    public void await() throws InterruptedException;

    public boolean requestCancel();

}
