/*
 * Tests the rate-us screen that a server event opens. rateUsFromServer signs up without an e-mail,
 * waits for a first fetch of the customer's events, queues event 15, asks for a refresh from the
 * main menu, and then keeps starting services and running the host until RateUsActivity starts.
 * Both tests press rate and expect a VIEW intent for the store listing and the screen finishing.
 * The second test also checks the Facebook option and cancels its login first. setUp calls
 * versionSeen before each test.
 */
package com.talnevex.yocard.ui.activity.rate;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.MainMenu;
import com.talnevex.yocard.R;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.social.OAuthDialog;
import com.talnevex.yocard.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RateUsTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        host.versionSeen();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The server's "rate us" event (15) reaches the app with the next sync and opens the screen. */
    private RateUsActivity rateUsFromServer() {
        MainActivity main = host.signUp(null);
        String customer = host.server.customers().get(0).get("Email").getAsString();
        // The event is queued only after the first fetch, so the refresh below is what delivers
        // it.
        host.untilEventsFetched(customer, 20000);
        host.server.queueEvent(customer, 15, 0);

        MainMenu.choose(host, main, "Refresh");
        final RateUsActivity[] rateUs = new RateUsActivity[1];
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Each poll starts the pending services and runs the host for 100. Any other
                // activity it returns is ignored, and the first RateUsActivity is kept.
                host.startServices();
                android.app.Activity started = host.run(100);
                if (started instanceof RateUsActivity) {
                    rateUs[0] = (RateUsActivity) started;
                }
                return rateUs[0] != null;
            }
        });
        return rateUs[0];
    }

    @Test
    public void serverEventOpensRateUsAndRateOpensTheStoreListing() {
        RateUsActivity rateUs = rateUsFromServer();

        rateUs.findViewById(R.id.rate_us).performClick();

        // Takes the next intent the application started, which the rate click produced.
        Intent market = Shadows.shadowOf(App.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.talnevex.yocard", market.getDataString());
        assertTrue(rateUs.isFinishing());
    }

    @Test
    public void cancelledFacebookPostStillEndsInTheStore() {
        RateUsActivity rateUs = rateUsFromServer();
        ((CheckBox) rateUs.findViewById(R.id.post_facebook)).setChecked(true);

        rateUs.findViewById(R.id.rate_us).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof OAuthDialog);
        // The back key cancels the login dialog, and the store must still be opened after that.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals("market://details?id=com.talnevex.yocard",
                Shadows.shadowOf(App.get()).getNextStartedActivity().getDataString());
        assertTrue(rateUs.isFinishing());
    }
}
