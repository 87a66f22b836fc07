/*
 * Tests settings screens and their effects. After Wi-Fi only is chosen, sync_now postpones
 * fetching the server's events while the device is on the mobile network, then fetches them once a
 * connected Wi-Fi network is set. Switching the storage type to phone memory moves a card's front
 * and back images from the external files directory to the internal one. choose picks a list entry
 * and closes its dialog, cardImages reads the card's files and storage flag, and postponed checks
 * for a deferred GET_EVENTS row.
 */
package com.talnevex.yocard.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void wifiOnlySyncWaitsForWifi() {
        host.signUp(null);
        final String me = host.server.customers().get(0).get("Email").getAsString();
        // The events queued at sign-up are taken first, so the next check concerns only the event
        // queued after the setting changes.
        awaitEventsTaken(me);
        PreferenceActivity settings = openSettings();

        choose(settings, "connection_type", 1);
        assertEquals("1", prefs.getString("connection_type", null));
        assertEquals("Wi-Fi only", settings.findPreference("connection_type").getSummary());

        // on the mobile network the events wait on the server
        host.server.queueEvent(me, 2, 0);
        AppHost.clickPreference(settings, "sync_now");
        // Waits until the GET_EVENTS row is PENDING with a start time still in the future.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return postponed(SyncEvent.Action.GET_EVENTS);
            }
        });
        // The server still holds the single queued event, so nothing was fetched.
        assertEquals(1, host.server.customer(me).getAsJsonArray("Events").size());

        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected Wi-Fi network; the next sync_now must then take
        // the queued events.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppHost.clickPreference(settings, "sync_now");
        awaitEventsTaken(me);
    }

    @Test
    public void cardImagesMoveToPhoneMemory() throws IOException {
        // a device with an SD card, where card images go by default, and room in its memory
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(App.get().getFilesDir(), 10000, 10000, 10000);
        host.signUp("ann@example.org");
        // Asks the stub server for the Book Nook card under this device's client identifier. The
        // identifier goes into the JSON unquoted, while the tag is quoted.
        host.post("CardByTag", "{\"clientApplicationIdentifier\":" + User.get().getClientAppIdentifier()
                + ",\"tag\":\"" + StubServer.TAG_BOOK_NOOK + "\"}");
        PreferenceActivity settings = openSettings();
        AppHost.clickPreference(settings, "sync_now");
        final String[] images = new String[2];
        // Waits until the card has both image names, storage flag 1, and both files present in the
        // external files directory.
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return cardImages(images) == 1 && new File(App.get().getExternalFilesDir(null), images[0]).isFile()
                        && new File(App.get().getExternalFilesDir(null), images[1]).isFile();
            }
        });

        choose(settings, "storage_type", 0);
        // Polls until the stored value is "0" before the files are checked.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return "0".equals(prefs.getString("storage_type", null));
            }
        });

        // The flag 0 means phone memory, and the names read earlier are still those of the card's
        // two files.
        assertEquals(0, cardImages(images));
        for (String image : images) {
            assertFalse(new File(App.get().getExternalFilesDir(null), image).exists());
            assertTrue(new File(App.get().getFilesDir(), image).isFile());
        }
        assertEquals("Card images are stored in: Phone memory", settings.findPreference("storage_type").getSummary());
    }

    /** The front and back image files of the one card, and where the app keeps them (1 = SD card). */
    private static int cardImages(String[] names) {
        Cursor c = App.get().getContentResolver().query(ProviderContract.Cards.CONTENT_URI,
                new String[]{CardsTable.front_image.name(), CardsTable.BackImage.name(), CardsTable.MediaStorage.name()}, null, null, null);
        try {
            // Returns -1 when there is no card yet or it has no back image, which keeps the wait
            // above polling. Only the first row is read.
            if (!c.moveToFirst() || c.isNull(1)) {
                return -1;
            }
            names[0] = c.getString(0);
            names[1] = c.getString(1);
            return c.getInt(2);
        } finally {
            c.close();
        }
    }

    private PreferenceActivity openSettings() {
        return (PreferenceActivity) host.start(new Intent(App.get(), PrefActivity.class));
    }

    /** Taps the list setting and picks the entry at the given index. */
    private static void choose(PreferenceActivity settings, String key, int index) {
        AppHost.clickPreference(settings, key);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(index);
        // ListPreference closes its dialog through a post on the dialog's window, which
        // Robolectric never runs: the close is done here.
        list.dismiss();
        // Runs the tasks posted on the main looper, so the preference change lands before choose
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitEventsTaken(final String customer) {
        host.untilEventsFetched(customer, 15000);
    }

    /** The app's sync row for the action waits for a later try. */
    private static boolean postponed(SyncEvent.Action action) {
        // The start time is compared against local now through SQLite datetime. Exactly one such
        // pending row must exist.
        Cursor c = App.get().getContentResolver().query(ProviderContract.Events.CONTENT_URI, null,
                "action=? AND status=? AND datetime(start_time) > datetime('now', 'localtime')",
                new String[]{action.name(), SyncEvent.Status.PENDING.name()}, null);
        try {
            return c.getCount() == 1;
        } finally {
            c.close();
        }
    }
}
