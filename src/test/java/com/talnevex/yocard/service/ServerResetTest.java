/*
 * Checks that an event from the server, applied by a sync run from the settings, signs the device
 * out and empties the identifiers and messages tables. Signing up again with the same email then
 * restores the account, and the stub server must still hold a single customer. awaitRows and rows
 * count table rows through the ContentResolver.
 */
package com.talnevex.yocard.service;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceActivity;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.PrefActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServerResetTest {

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
    public void serverResetWipesTheDeviceUntilTheUserSignsInAgain() {
        host.signUp("ann@example.org");
        // Both tables must first be non-empty, so their emptiness afterwards comes from the queued
        // event and not from a slow sign-up.
        awaitRows(ProviderContract.Identifiers.CONTENT_URI);
        awaitRows(ProviderContract.Messages.CONTENT_URI);

        host.server.queueEvent("ann@example.org", 10, 0);
        PreferenceActivity settings = (PreferenceActivity) host.start(new Intent(App.get(), PrefActivity.class));
        AppHost.clickPreference(settings, "sync_now");
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The wait ends when no signed-in user remains.
                return User.get() == null;
            }
        });
        assertEquals(0, rows(ProviderContract.Identifiers.CONTENT_URI));
        assertEquals(0, rows(ProviderContract.Messages.CONTENT_URI));

        // the next start asks to register; signing in again brings the account back
        host.close();
        host.signUp("ann@example.org");
        awaitRows(ProviderContract.Identifiers.CONTENT_URI);
        // A count of one means signing in again reused the existing customer instead of adding a
        // new one.
        assertEquals(1, host.server.customers().size());
    }

    private void awaitRows(final Uri uri) {
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return rows(uri) > 0;
            }
        });
    }

    private static int rows(Uri uri) {
        Cursor c = App.get().getContentResolver().query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            // The cursor is closed in finally, including when getCount throws.
            c.close();
        }
    }
}
