/*
 * Drives the check-in flow against the stub server. openShop enables the network location
 * provider, switches to the "add" tab, opens the check-in screen, feeds it a fixed location and
 * waits for four nearby places before opening the first. The tests cover a member's check-in and
 * the points recorded on the server, an anonymous user sent to registration, and a check-in
 * refused after the server's customer status is changed. A last test checks that an icon view
 * rebound to a place without an image shows nothing once the earlier load ends. Results are read
 * back from the server's customer records through host.server.
 */
package com.talnevex.yocard.ui.activity.ckekin;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;
import com.talnevex.yocard.ui.view.HashImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Check-in at a nearby shop, from the "add" tab. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Opens the check-in screen from the "add" tab, gives the device a location near Coffee Point
     * Khreshchatyk, and opens that shop from the list of nearby places. Returns the shop's page.
     */
    private View openShop(MainActivity main) {
        LocationManager locations = (LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is switched on in the shadow before the screen opens; it is the
        // same provider the simulated location below is tagged with.
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Robolectric's TabHost shadow keeps the tab indicators off the TabWidget: the tab is
        // selected as its click does.
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // host.run(300) gives the tab switch time to complete before the button on that tab is
        // clicked.
        host.run(300);
        main.findViewById(R.id.view_chekin).performClick();
        FragmentActivity checkin = host.await(ChekInActivity.class, 5000);
        // Time for the check-in screen to set itself up before the simulated fix is sent.
        host.run(300);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(50.4474);
        here.setLongitude(30.5227);
        // Stamped with the current time, so the fix is as fresh as a live one.
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf(locations).simulateLocation(here);

        final ListView list = (ListView) checkin.findViewById(android.R.id.list);
        // Waits until the adapter holds four places for this point and at least one row is laid
        // out, since the click below needs getChildAt(0).
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return list.getCount() == 4 && list.getChildCount() > 0;
            }
        });
        // Only the prefix is checked: the row's first line must be the shop's name.
        assertTrue(AppHost.texts(list.getChildAt(0)).startsWith("Coffee Point Khreshchatyk\n"));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.run(300);
        // The shop page is the view of the fragment tagged "ChekinFragment" that the row click put
        // into the check-in activity.
        return checkin.getSupportFragmentManager().findFragmentByTag("ChekinFragment").getView();
    }

    /**
     * The customer's check-in records on the stub server, keyed by place; a size of 0 means none
     * were made.
     */
    private JsonObject checkins(String email) {
        return host.server.customer(email).getAsJsonObject("Checkins");
    }

    @Test
    public void memberChecksInAndGetsThePlacesPoints() throws Exception {
        MainActivity main = host.signUp("ann@example.org");
        // Joins program 1 on the server directly, so the test runs as a member of that program.
        host.post("JoinLoyaltyProgram", "{\"clientApplicationIdentifier\":" + User.get().getClientAppIdentifier()
                + ",\"programId\":1}");
        View shop = openShop(main);
        // A place nobody has checked in at yet shows the invitation line and the +5 points on
        // offer.
        assertTrue(AppHost.texts(shop).startsWith("Coffee Point Khreshchatyk\nBe the first to check in here!\n+5 points\n"));

        shop.findViewById(R.id.checkin).performClick();
        // The shop view's context is the check-in activity, which hosts the success dialog.
        final FragmentActivity checkin = (FragmentActivity) shop.getContext();
        // The dialog appears only after the server replies, so its presence and visibility are
        // polled rather than read at once.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                DialogFragment dialog = (DialogFragment) checkin.getSupportFragmentManager().findFragmentByTag("CheckinSuccessDialog");
                return dialog != null && dialog.isVisible();
            }
        });
        DialogFragment success = (DialogFragment) checkin.getSupportFragmentManager().findFragmentByTag("CheckinSuccessDialog");
        assertEquals("+5\nPoints from Coffee Point Khreshchatyk\nOK\n", AppHost.texts(success.getView()));
        // The server now counts one check-in under "11", and the balance under "1", the program
        // joined above, stands at 25.
        assertEquals(1, checkins("ann@example.org").getAsJsonObject("11").get("Count").getAsInt());
        assertEquals(25, host.server.customer("ann@example.org").getAsJsonObject("Balances").get("1").getAsInt());
    }

    @Test
    public void anonymousUserIsSentToRegisterWithAnEmail() {
        // signUp(null) signs up without an e-mail, giving the anonymous customer this test needs.
        MainActivity main = host.signUp(null);
        View shop = openShop(main);

        shop.findViewById(R.id.checkin).performClick();
        RegistrationActivity registration = host.await(RegistrationActivity.class, 10000);
        Intent intent = registration.getIntent();
        // Registration opens with the skip option off; true as the default makes the assertion
        // fail if the extra is missing.
        assertFalse(intent.getBooleanExtra("is_need_show_skip_extra", true));
        // The anonymous user is the server's first customer, and it has no check-in.
        assertEquals(0, checkins(host.server.customers().get(0).get("Email").getAsString()).size());
    }

    @Test
    public void refusedCheckinShowsTheServersErrorAndCanBeTriedAgain() {
        MainActivity main = host.signUp("ann@example.org");
        View shop = openShop(main);
        // The status is changed on the server after the shop page is open, so only the check-in
        // call meets it.
        host.server.customer("ann@example.org").addProperty("CustomerStatus", 3);

        final View button = shop.findViewById(R.id.checkin);
        button.performClick();
        // The button is enabled again once the request ends, which is how the test knows the reply
        // was handled and a retry is possible.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return button.isEnabled();
            }
        });
        assertEquals("Your account is locked", ShadowToast.getTextOfLatestToast());
        assertEquals(0, checkins("ann@example.org").size());
    }

    @Test
    public void aShopsIconStillLoadingLeavesTheRowItWasReusedFor() throws Exception {
        host.signUp(null);
        // Asks the stub server for the same nearby places and takes the first place's image hash,
        // the icon a row would load.
        String hash = JsonParser.parseString(host.post("GetCheckinList", "{\"clientApplicationIdentifier\":"
                + User.get().getClientAppIdentifier() + ",\"latitude\":50.4474,\"longitude\":30.5227}"))
                .getAsJsonObject().getAsJsonObject("GetCheckinListResult").getAsJsonArray("Data")
                .get(0).getAsJsonObject().get("ImageHash").getAsString();
        HashImageView icon = new HashImageView(App.get());
        // The server holds the icon while the row is bound to a place without one.
        synchronized (host.server) {
            // Both updates run while the lock is held, so the view is rebound to no icon while the
            // load for the hash is still outstanding.
            icon.update(hash);
            icon.update(null);
        }
        // The private load task is read by reflection so the test can wait for it to end.
        Field field = HashImageView.class.getDeclaredField("mLoadImageTask");
        field.setAccessible(true);
        final AsyncTask<?, ?, ?> load = (AsyncTask<?, ?, ?>) field.get(icon);
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return load.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        // Even after the load has ended, the view must show no drawable.
        assertNull(icon.getDrawable());
    }
}
