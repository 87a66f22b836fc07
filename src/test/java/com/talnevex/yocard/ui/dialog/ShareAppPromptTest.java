/*
 * Tests the start counter kept as app_start_count in the default shared preferences. Each test
 * seeds the counter before signUp starts the app. The start that brings the count to 50 shows
 * ShareYoCardDialod. The start that goes from 50 to 51 only counts.
 */
package com.talnevex.yocard.ui.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareAppPromptTest {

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
    public void fiftiethStartAsksToShareTheApp() {
        // 49 starts were counted before
        prefs.edit().putInt("app_start_count", 49).commit();

        // This start raises the count to 50, which should bring up the prompt.
        host.signUp(null);
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof ShareYoCardDialod;
            }
        });

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(prompt.getWindow().getDecorView()).contains("Do you like yoCard? Tell your friends on Facebook!"));
        // The count is already stored as 50 by the time the prompt shows.
        assertEquals(50, prefs.getInt("app_start_count", 0));
        // Pressing Later must close the prompt.
        AppHost.click(prompt.getWindow().getDecorView(), "Later");
        assertFalse(prompt.isShowing());
    }

    @Test
    public void otherStartsOnlyCount() {
        prefs.edit().putInt("app_start_count", 50).commit();

        host.signUp(null);
        // Waiting for 51 proves the start was handled before the test checks that no prompt
        // appeared.
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return prefs.getInt("app_start_count", 0) == 51;
            }
        });

        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareYoCardDialod);
    }
}
