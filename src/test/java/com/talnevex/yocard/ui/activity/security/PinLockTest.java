/*
 * Tests the PIN lock across the settings screen, the splash screen and a server event. setPin
 * opens settings, ticks the PIN preference, types the code twice on PinCodeActivity and returns to
 * settings. Each test then checks whether a fresh launch asks for the PIN, which it sees from
 * whether host.launch's screen finishes at once.
 */
package com.talnevex.yocard.ui.activity.security;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.PrefActivity;
import com.talnevex.yocard.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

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
    public void pinSetInSettingsIsAskedAtStart() {
        // The sign-up address is passed as null; these tests need only a signed-up user.
        host.signUp(null);
        PreferenceActivity settings = setPin("1234");
        assertTrue(((CheckBoxPreference) settings.findPreference("enable_pin_code_to_access_app")).isChecked());
        assertTrue(settings.findPreference("change_pin_code").isEnabled());

        SplashActivity splash = (SplashActivity) host.launch();
        EditText pin = (EditText) splash.findViewById(R.id.pincode_view);

        // The splash checks the PIN as the text changes, with no button pressed; a wrong code
        // keeps the splash open and sets the field's error.
        pin.setText("0000");
        assertFalse(splash.isFinishing());
        assertEquals("Incorrect PIN", pin.getError().toString());

        pin.setText("1234");
        // The right code finishes the splash, and the main screen follows.
        assertTrue(splash.isFinishing());
        host.await(MainActivity.class, 5000);
    }

    @Test
    public void pinTurnedOffWithTheRightPin() {
        host.signUp(null);
        PreferenceActivity settings = setPin("1234");

        // Unticking the preference opens the PIN screen, so the current PIN must be given before
        // the lock turns off.
        AppHost.clickPreference(settings, "enable_pin_code_to_access_app");
        PinCodeActivity pinScreen = host.await(PinCodeActivity.class, 5000);
        ((EditText) pinScreen.findViewById(R.id.pincode_view)).setText("1234");
        host.returnTo(settings, pinScreen);

        assertFalse(((CheckBoxPreference) settings.findPreference("enable_pin_code_to_access_app")).isChecked());
        assertFalse(User.isPinEnabled(App.get()));
        // With the lock off, a fresh launch finishes at once instead of waiting on the PIN field.
        assertTrue(host.launch().isFinishing());
    }

    @Test
    public void serverEventTwelveResetsThePin() {
        host.signUp(null);
        setPin("1234");
        assertTrue(User.isPinEnabled(App.get()));

        // Queues server event type 12, with 0 as its third argument, for the only customer.
        host.server.queueEvent(host.server.customers().get(0).get("Email").getAsString(), 12, 0);
        // the main screen's first sync fetches the event
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !User.isPinEnabled(App.get());
            }
        });

        assertTrue(host.launch().isFinishing());
    }

    @SuppressWarnings("deprecation")
    private PreferenceActivity setPin(String code) {
        PreferenceActivity settings = (PreferenceActivity) host.start(new Intent(App.get(), PrefActivity.class));
        AppHost.clickPreference(settings, "enable_pin_code_to_access_app");
        PinCodeActivity pinScreen = host.await(PinCodeActivity.class, 5000);
        EditText pin = (EditText) pinScreen.findViewById(R.id.pincode_view);
        // The code is entered and then entered again; the screen is expected to be finishing after
        // the second entry.
        pin.setText(code);
        pin.setText(code);
        assertTrue(pinScreen.isFinishing());
        host.returnTo(settings, pinScreen);
        return settings;
    }
}
