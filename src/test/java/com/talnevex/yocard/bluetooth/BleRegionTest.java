/*
 * Robolectric tests of how the app reacts to iBeacon regions. setUp turns on the Bluetooth LE
 * feature and the adapter before creating the AppHost. Each test signs up against the stub server
 * and waits until exactly one location region is stored. It then pushes a fixed beacon list
 * through IBeaconManager.feedBeacons and checks two things: the notifications whose content text
 * equals TEXT, and the actions the server received for the signed-up customer.
 */
package com.talnevex.yocard.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.data.prov.ProviderContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BleRegionTest {

    private static final String TEXT = "A free croissant is waiting at Coffee Point";
    /**
     * A single beacon, fed in as the whole scan result to simulate standing inside the stored
     * region.
     */
    private static final List<IBeacon> AT_THE_COUNTER = Collections.singletonList(
            new IBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1, -59, -60, "00:11:22:33:44:55"));

    private AppHost host;
    private String email;

    @Before
    public void setUp() {
        // A phone with Bluetooth LE, switched on.
        Shadows.shadowOf(App.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // This is set before AppHost is created, so Bluetooth LE is already present and switched
        // on when the app starts.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs up and waits until the regions the server sent are in the app and the BLE service watches them. */
    private void signUpWithRegions() {
        host.signUp(null);
        // The email of the first customer the stub server recorded, used later to fetch that
        // customer's reported actions.
        email = host.server.customers().get(0).get("Email").getAsString();
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Counts all LocationRegion rows; the wait ends only when exactly one has been
                // stored.
                Cursor c = App.get().getContentResolver().query(ProviderContract.LocationRegion.CONTENT_URI, null, null, null, null);
                int n = c.getCount();
                c.close();
                return n == 1;
            }
        });
        // Runs the app for a further 500 ms so work queued after the region was stored can finish
        // before beacons are fed.
        host.run(500);
    }

    private static List<Notification> regionNotifications() {
        NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> found = new ArrayList<Notification>();
        // Only notifications with exactly TEXT as their content are kept, so other notifications
        // the app posts do not affect the counts.
        for (Notification n : Shadows.shadowOf(manager).getAllNotifications()) {
            CharSequence text = Shadows.shadowOf(n).getContentText();
            if (text != null && TEXT.equals(text.toString())) {
                found.add(n);
            }
        }
        return found;
    }

    @Test
    public void enteringARegionNotifiesAndTellsTheServer() {
        signUpWithRegions();

        IBeaconManager.getInstanceForApplication(App.get()).feedBeacons(AT_THE_COUNTER);

        // The count is checked right after feedBeacons with no waiting, so the notification must
        // be posted during the feed itself.
        assertEquals(1, regionNotifications().size());
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                for (JsonObject action : host.server.reports(email, "actions")) {
                    // The first test passes once any reported action has TypeId 4 and Value 1; it
                    // fails if none appears within 10 seconds.
                    if (action.get("TypeId").getAsInt() == 4 && action.get("Value").getAsInt() == 1) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void enteringAgainWithinTheRegionsIntervalStaysQuiet() {
        signUpWithRegions();
        IBeaconManager beacons = IBeaconManager.getInstanceForApplication(App.get());
        beacons.feedBeacons(AT_THE_COUNTER);
        assertEquals(1, regionNotifications().size());
        ((NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // An empty list between the two feeds makes the second feed a new entry into the region,
        // which is expected to post nothing because it comes within the region's interval.
        beacons.feedBeacons(Collections.<IBeacon>emptyList());
        beacons.feedBeacons(AT_THE_COUNTER);

        assertEquals(0, regionNotifications().size());
    }
}
