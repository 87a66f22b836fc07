/*
 * Drives the indoor map screen of a mall card end to end under Robolectric through AppHost. Each
 * test signs up, has a card issued, waits for the sync to store the mall's shops, opens the card
 * details and, for most tests, opens the map from there. Beacons are injected with
 * IBeaconManager.feedBeacons. The tests then read which floor button is checked, the children of
 * the TileView, the dialogs shown and the actions the server recorded. setUp reports Bluetooth LE
 * as present and switched on before AppHost is built, and tearDown stops the host after every
 * test.
 */
package com.talnevex.yocard.ui.activity.map.indoor;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.qozix.tileview.TileView;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IndoorMapTest {

    /**
     * The proximity UUID of every fed beacon. The tests vary only the third numeric argument: 3
     * moves the user to floor 2, while 99 leaves the floor unchanged and brings up the no-beacons
     * alert.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private AppHost host;

    @Before
    public void setUp() {
        // A phone with Bluetooth LE, switched on.
        Shadows.shadowOf(App.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The Bluetooth state is set before the host exists. The test that needs Bluetooth off
        // switches the adapter off again before it opens the card.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the host is stopped after every test.
        host.stop();
    }

    /** Signs up, gets the card of a mall with a map and opens its details. */
    private View openMallCard() throws Exception {
        com.talnevex.yocard.ui.MainActivity main = host.signUp("ann@example.org");
        host.issueCard("ann@example.org", 201);
        // The card brings its mall's map with the sync (stored last: the shops of the top floor).
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                Cursor c = App.get().getContentResolver().query(ProviderContract.IndoorShop.CONTENT_URI, null, null, null, null);
                int n = c.getCount();
                // The cursor is closed on each poll, so the repeated queries leave no cursors
                // open.
                c.close();
                return n == 3;
            }
        });
        // The card is found by the title text shown in the card list.
        return host.openCardDetails(main, "Book Nook 10%");
    }

    private IndoorMapActivity openIndoorMap() throws Exception {
        final View details = openMallCard();
        // The click is made only after the screen has enabled the button, so it is never pressed
        // before the details are ready.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return details.findViewById(R.id.call_to_client).isEnabled();
            }
        });
        details.findViewById(R.id.call_to_client).performClick();
        final IndoorMapActivity indoor = host.await(IndoorMapActivity.class, 5000);
        // The map is returned only once find_location_loader is visible, so the tests feed beacons
        // into a search that is already running.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return indoor.findViewById(R.id.find_location_loader).getVisibility() == View.VISIBLE;
            }
        });
        return indoor;
    }

    /**
     * Builds "N floors, checked X", where X joins the texts of every button drawn in white. For
     * example, two buttons with only "1" white give "2 floors, checked 1". With no white button
     * the string ends in "checked ", and with two white buttons their texts are joined, such as
     * "12".
     */
    private static String checkedFloor(IndoorMapActivity indoor) {
        ViewGroup floors = (ViewGroup) indoor.findViewById(R.id.map_floors_btn_container);
        String checked = "";
        for (int i = 0; i < floors.getChildCount(); i++) {
            // A checked floor button shows white text.
            TextView text = (TextView) floors.getChildAt(i).findViewById(R.id.text);
            if (text.getCurrentTextColor() == android.graphics.Color.WHITE) {
                checked += text.getText();
            }
        }
        return floors.getChildCount() + " floors, checked " + checked;
    }

    @Test
    public void theNearestBeaconPutsTheUserOnItsFloor() throws Exception {
        final IndoorMapActivity indoor = openIndoorMap();
        // Before any beacon is seen, the first floor is the one checked.
        assertEquals("2 floors, checked 1", checkedFloor(indoor));

        IBeaconManager.getInstanceForApplication(indoor).feedBeacons(Collections.singletonList(
                new IBeacon(UUID, 100, 3, -59, -62, "00:11:22:33:44:55")));
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // find_location_btn being enabled again marks the end of the location search.
                return indoor.findViewById(R.id.find_location_btn).isEnabled();
            }
        });
        // Gives the floor switch and the marker time to settle before the view tree is read.
        host.run(500);

        assertEquals("2 floors, checked 2", checkedFloor(indoor));
        // The floor shows its shop and, untagged, the marker of the user's position.
        TileView tiles = AppHost.find(indoor.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView(), TileView.class);
        // Two children: the shop's marker comes first, and the position marker comes second.
        assertEquals(2, tiles.getChildCount());
        assertEquals("Corner Market\n", AppHost.texts(tiles.getChildAt(0)));
        assertEquals(null, tiles.getChildAt(1).getTag());
        // The detection reaches the server with the beacon's id.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Looks through every action reported for the user and stops at the first one with
                // TypeId 3 and Value 3.
                for (JsonObject action : host.server.reports("ann@example.org", "actions")) {
                    if (action.get("TypeId").getAsInt() == 3 && action.get("Value").getAsInt() == 3) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aScanLeftAndResumedStillEnds() throws Exception {
        final IndoorMapActivity indoor = openIndoorMap();
        // Pauses and resumes the last activity the host started, which is the map, while its
        // search is running.
        host.started.get(host.started.size() - 1).pause().resume();

        IBeaconManager.getInstanceForApplication(indoor).feedBeacons(Collections.singletonList(
                new IBeacon(UUID, 100, 3, -59, -62, "00:11:22:33:44:55")));
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return indoor.findViewById(R.id.find_location_btn).isEnabled();
            }
        });
        // The loader must be hidden once the resumed search has ended.
        assertEquals(View.INVISIBLE, indoor.findViewById(R.id.find_location_loader).getVisibility());
    }

    @Test
    public void theMallsCardFirstTellsOfItsSensorsThenAsksForBluetooth() throws Exception {
        // Bluetooth is off before the card is opened, so the card shows the sensors help first.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        View details = openMallCard();
        android.app.Dialog howItWorks = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(howItWorks.getWindow().getDecorView()).contains(
                details.getContext().getString(R.string.yoc_yoCard_sensors_are_in_skymall_help_text)));

        // After OK, the latest dialog is the one that click opened: the request to switch
        // Bluetooth on, with its button visible.
        howItWorks.findViewById(R.id.ok_btn).performClick();
        android.app.Dialog switchOn = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(switchOn.getWindow().getDecorView()).contains(
                details.getContext().getString(R.string.yoc_switch_on_bluetooth_help_text)));
        assertEquals(View.VISIBLE, switchOn.findViewById(R.id.switch_on_bluetooth_btn).getVisibility());
    }

    @Test
    public void noKnownBeaconKeepsTheFloorAndSaysSo() throws Exception {
        final IndoorMapActivity indoor = openIndoorMap();

        IBeaconManager.getInstanceForApplication(indoor).feedBeacons(Collections.singletonList(
                new IBeacon(UUID, 100, 99, -59, -62, "00:11:22:33:44:55")));
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return indoor.findViewById(R.id.find_location_btn).isEnabled();
            }
        });

        assertEquals("2 floors, checked 1", checkedFloor(indoor));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(
                indoor.getString(R.string.yoc_no_beacons_found_alert_text)));
    }
}
