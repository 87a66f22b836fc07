/*
 * Tests where SplashActivity sends the user. A new user reaches registration with the skip control
 * visible, after the splash has fetched the server's pre-configuration. Pressing Back on the
 * splash before it moves on opens nothing. A registered user is sent to MainActivity.
 */
package com.talnevex.yocard.ui;

import android.app.Activity;
import android.view.View;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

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
    public void newUserIsOfferedRegistrationWithSkip() {
        Activity splash = host.launch();

        Activity registration = host.await(RegistrationActivity.class, 15000);

        assertTrue(splash.isFinishing());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.skip_view).getVisibility());
        // the splash fetched the server's pre-configuration on the way
        assertEquals("UA", Config.get(App.get()).getCountries().get(0).ISOCode);
    }

    @Test
    public void leavingTheSplashWithBackOpensNoRegistration() {
        // Back while the splash still waits for the server's pre-configuration.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume();
        // Built by Robolectric directly rather than through the host, so it is added to the host's
        // list of started controllers by hand.
        host.started.add(splash);
        splash.get().onBackPressed();

        // host.run returns an Activity or null. Null here means nothing was opened within 5000.
        assertNull(host.run(5000));
    }

    @Test
    public void registeredUserGoesStraightToMain() {
        host.signUp(null);

        Activity splash = host.launch();

        assertTrue(splash.isFinishing());
        // The activity host.run returns after the splash finishes must be MainActivity.
        assertTrue(host.run(1000) instanceof MainActivity);
    }
}
