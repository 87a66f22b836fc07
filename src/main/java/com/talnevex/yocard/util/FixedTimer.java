/*
 * Delivers one empty message to a Handler after a delay given in seconds, using a single-thread
 * scheduler, and can cancel the most recently scheduled delivery.
 */
package com.talnevex.yocard.util;

import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FixedTimer {
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture onlineFuture;

    public FixedTimer() {
        scheduler = Executors.newScheduledThreadPool(1);
    }

    public void startTimer(final Handler handler, long delay){
        final Runnable sender = new Runnable(){
            public void run() {
                handler.sendMessage(handler.obtainMessage());
            };
        };
        // Only the latest future is kept, so stopTimer cannot reach a delivery scheduled by an
        // earlier call.
        onlineFuture = scheduler.schedule(sender, delay, TimeUnit.SECONDS);
    }

    public void stopTimer(){
        if(onlineFuture != null && !onlineFuture.isCancelled()){
            onlineFuture.cancel(true);
        }
    }
}
