/*
 * Tests the sync service as the user starts it. Refresh fetches events queued on the stub server,
 * which adds a shop row locally and empties the server's queue, and the local GET_EVENTS row ends
 * FINISHED. With Wi-Fi only chosen, Refresh shows a warning and leaves the event on the server.
 * signUpAndSettle sets the customer field the tests queue events for, and shopName reads the local
 * shops table.
 */
package com.talnevex.yocard.service;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.MainMenu;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.PrefActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private AppHost host;
    private String customer;

    @Before
    public void setUp() {
        host = new AppHost();
        host.versionSeen();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private MainActivity signUpAndSettle() {
        MainActivity main = host.signUp(null);
        customer = host.server.customers().get(0).get("Email").getAsString();
        // the first sync after sign-up empties the events the server queued for a new customer
        host.untilEventsFetched(customer, 20000);
        return main;
    }

    @Test
    public void refreshFetchesTheServersEventsAndAppliesThem() {
        MainActivity main = signUpAndSettle();
        host.server.queueEvent(customer, 8, 11);

        MainMenu.choose(host, main, "Refresh");
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Each check calls host.startServices() before it looks for the shop.
                host.startServices();
                return shopName(11) != null;
            }
        });

        assertEquals("Coffee Point Khreshchatyk", shopName(11));
        // An empty Events array on the server record shows the fetch took the queued event.
        assertEquals(0, host.server.customer(customer).getAsJsonArray("Events").size());
    }

    @Test
    public void fetchedEventsFinishTheirAction() {
        signUpAndSettle();
        // Only the first GET_EVENTS row's status is checked.
        Cursor c = App.get().getContentResolver().query(ProviderContract.Events.CONTENT_URI, new String[]{"status"},
                "action=?", new String[]{"GET_EVENTS"}, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("FINISHED", c.getString(0));
        } finally {
            c.close();
        }
    }

    @Test
    public void wifiOnlySettingKeepsTheSyncOffTheMobileNetwork() {
        MainActivity main = signUpAndSettle();
        MainMenu.choose(host, main, "Settings");
        PrefActivity settings = host.await(PrefActivity.class, 5000);
        AppHost.clickPreference(settings, "connection_type");
        host.run(200);
        // Entry index 1 stores the value "1", which SettingsTest shows is summarised as "Wi-Fi
        // only".
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.run(200);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(App.get()).getString("connection_type", null));
        settings.onBackPressed();
        host.server.queueEvent(customer, 8, 11);

        MainMenu.choose(host, main, "Refresh");
        host.run(300);
        // The latest dialog must be the no-Wi-Fi warning raised by Refresh.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.err_connection_no_wifi), Shadows.shadowOf(warning).getMessage().toString());
        // The condition is always true, so only untilSynced's own waiting applies before the
        // checks below.
        host.untilSynced(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        });

        // The event is still queued on the server and shop 11 is absent locally, so the sync did
        // not fetch anything.
        assertEquals(1, host.server.customer(customer).getAsJsonArray("Events").size());
        assertNull(shopName(11));
    }

    private static String shopName(int shopId) {
        Cursor c = App.get().getContentResolver().query(ProviderContract.Shops.CONTENT_URI, new String[]{"name"},
                "shop_id=?", new String[]{Integer.toString(shopId)}, null);
        try {
            // Returns null when no shop row has that id.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
