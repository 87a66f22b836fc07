package com.talnevex.yocard;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;

import com.talnevex.yocard.data.prov.ProviderContract;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part for the services the app starts (Robolectric only records startService): each
 * start request of one of the given service classes goes to that service's one running instance,
 * as onStartCommand; requests for other services are dropped.
 */
public class Services {

    private final Class<?>[] mRun;
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<String, ServiceController<? extends Service>>();
    private int mStartId;

    public Services(Class<?>... run) {
        mRun = run;
    }

    /** Hands every start request made so far to its service. */
    @SuppressWarnings("unchecked")
    public void dispatch() {
        Intent intent;
        while ((intent = Shadows.shadowOf(App.get()).getNextStartedService()) != null) {
            for (Class<?> cls : mRun) {
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    ServiceController<? extends Service> controller = mRunning.get(cls.getName());
                    if (controller == null) {
                        controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                        mRunning.put(cls.getName(), controller);
                    }
                    controller.withIntent(intent).startCommand(0, ++mStartId);
                }
            }
        }
    }

    /**
     * Runs, handing on start requests, until the condition holds and no sync action is running or
     * due (at most ms).
     */
    public void untilSynced(AppHost host, long ms, final AppHost.Condition condition) {
        host.until(ms, new AppHost.Condition() {
            @Override
            public boolean holds() {
                dispatch();
                return condition.holds() && syncIdle();
            }
        });
    }

    /** Runs until the app has fetched every event the server queued for the customer and synced. */
    public void untilEventsFetched(final AppHost host, final String customer, long ms) {
        untilSynced(host, ms, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return host.server.customer(customer).getAsJsonArray("Events").size() == 0;
            }
        });
    }

    /** No row of the app's sync queue is running or due. */
    public static boolean syncIdle() {
        Cursor c = App.get().getContentResolver().query(ProviderContract.Events.CONTENT_URI, new String[]{"_id"},
                "status='RUNNING' OR (status='PENDING' AND datetime(start_time) <= datetime('now', 'localtime'))", null, null);
        try {
            return c.getCount() == 0;
        } finally {
            c.close();
        }
    }

    public void stop() {
        for (ServiceController<? extends Service> controller : mRunning.values()) {
            controller.destroy();
        }
        mRunning.clear();
    }
}
