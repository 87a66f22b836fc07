/*
 * Robolectric UI tests of the change-log screen. The first test signs up with no version recorded
 * and expects release notes loaded from the server, the current version name stored, and the
 * tutorial started after the log is dismissed. The second test marks the version seen first and
 * reaches the change log from the version row of Settings. There, dismissing the log is expected
 * to start nothing further.
 */
package com.talnevex.yocard.ui.activity.help;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.Constants;
import com.talnevex.yocard.MainMenu;
import com.talnevex.yocard.R;
import com.talnevex.yocard.RealTabHost;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.PrefActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ChangeLogTest {

    // Made fresh in setUp and stopped in tearDown, so no activity or server state carries from one
    // test to the next.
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
    public void newVersionShowsTheServersReleaseNotesThenTheTutorial() {
        host.signUp(null);

        final ChangeLogActivity changeLog = host.await(ChangeLogActivity.class, 5000);
        // The progress bar turning GONE marks the notes as loaded. Reading the WebView earlier
        // could find no loaded data yet.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return changeLog.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
            }
        });
        String html = Shadows.shadowOf((WebView) changeLog.findViewById(R.id.change_log)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>2.1</b><br/>Indoor maps and loyalty coupons.<br/><br/>"
                + "<b>2.0</b><br/>Offers, check-ins and card sharing."));
        // The shown version is stored under this preference key once the log has come up. The
        // second test sets the same state through versionSeen.
        assertEquals(Constants.APP_VERSION_NAME,
                PreferenceManager.getDefaultSharedPreferences(App.get()).getString("app_version_value", null));

        changeLog.findViewById(R.id.hide_changelog).performClick();
        assertTrue(changeLog.isFinishing());
        host.await(TutorialActivity.class, 3000);
    }

    @Test
    public void versionRowOfSettingsShowsTheChangeLogAndOkOnlyClosesIt() {
        // With the version marked seen, no change log opens on its own after sign-up, so the one
        // awaited below comes from the Settings row.
        host.versionSeen();
        MainActivity main = host.signUp(null);
        MainMenu.choose(host, main, "Settings");
        PrefActivity settings = host.await(PrefActivity.class, 5000);

        AppHost.clickPreference(settings, "app_version");
        ChangeLogActivity changeLog = host.await(ChangeLogActivity.class, 3000);
        changeLog.findViewById(R.id.hide_changelog).performClick();

        assertTrue(changeLog.isFinishing());
        // Expects a further second of running to give null, where the first test's dismissal led
        // on to the tutorial.
        assertNull(host.run(1000));
    }
}
