/*
 * Simulates an upgrade by writing preferences for version 2.0.5, with code 0 and an update count
 * of 4, before sign-up. By the time the change log opens, the app must have queued two
 * UPDATE_OPERATIONS migrations and a SEND_VERSION_TO_SERVER event as PENDING, stored the current
 * version name and raised the count to 5. The sync must then finish all three and leave the
 * current version on the server's customer record. status reads an event's state from the local
 * events table. The test runs with the RealTabHost shadows.
 */
package com.talnevex.yocard.service;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.Constants;
import com.talnevex.yocard.RealTabHost;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.activity.help.ChangeLogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class UpdateHelperTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void upgradeFrom205QueuesItsMigrationsAndTheSyncRunsThem() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.get());
        // commit writes synchronously, so the app sees these values when it starts during signUp.
        pref.edit().putString("app_version_value", "2.0.5").putInt("app_version_code", 0).putInt("app_updated_count", 4).commit();
        host.signUp(null);
        // the server still holds the version this device ran before
        host.server.customers().get(0).addProperty("AppVersion", "2.0.5");

        host.await(ChangeLogActivity.class, 5000);
        assertEquals("PENDING", status("UPDATE_OPERATIONS", "CopyClientsFromMessages"));
        assertEquals("PENDING", status("UPDATE_OPERATIONS", "DetermineCardsWithImagesFromTemplate"));
        assertEquals("PENDING", status("SEND_VERSION_TO_SERVER", null));
        assertEquals(Constants.APP_VERSION_NAME, pref.getString("app_version_value", null));
        // The update count goes from 4 to 5.
        assertEquals(5, pref.getInt("app_updated_count", 0));

        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                host.startServices();
                return "FINISHED".equals(status("UPDATE_OPERATIONS", "CopyClientsFromMessages"))
                        && "FINISHED".equals(status("UPDATE_OPERATIONS", "DetermineCardsWithImagesFromTemplate"))
                        && "FINISHED".equals(status("SEND_VERSION_TO_SERVER", null));
            }
        });
        assertEquals(Constants.APP_VERSION_NAME, host.server.customers().get(0).get("AppVersion").getAsString());
    }

    private static String status(String action, String objectId) {
        // A null object id needs IS NULL, since "=?" never matches NULL in SQL. The argument array
        // then carries only the action. Returns the first matching row's status, or null when
        // there is none.
        Cursor c = App.get().getContentResolver().query(ProviderContract.Events.CONTENT_URI, new String[]{"status"},
                objectId == null ? "action=? AND object_id IS NULL" : "action=? AND object_id=?",
                objectId == null ? new String[]{action} : new String[]{action, objectId}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
