/*
 * Starts scenarios through the app's deep link and its UI, then reads what reached the stub
 * server. In one test a tap fails because Robolectric finds no activity to start, and the
 * ActivityNotFoundException must arrive as an ACRA debug report carrying the collected device
 * fields. In the other, opening a card's details and leaving them must send a usage statistic with
 * the next Refresh sync. scan builds and starts the deep-link intent. close takes a finished
 * activity through pause, stop and destroy.
 */
package com.talnevex.yocard.err;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonObject;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.MainMenu;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.activity.scan.ScanTagResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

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

    /** Opens the scan result of a tag through the app's deep link, as a tapped link would. */
    private ScanTagResultActivity scan(String tag) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("yocard://open/" + tag));
        // The component is taken from the package manager's resolution, so the intent reaches
        // whatever activity the manifest registers for the link. resolveActivity gives null when
        // none matches, and the cast on return requires that the activity be
        // ScanTagResultActivity.
        view.setComponent(App.get().getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
        return (ScanTagResultActivity) host.start(view);
    }

    @Test
    public void failureWithoutAMailAppReachesTheServerAsADebugReport() {
        host.signUp(null);
        final ScanTagResultActivity result = scan("life-bonus");
        // The "can't get" container becomes visible only after the scan result has loaded, so it
        // is clicked only once this holds.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                View cantGet = result.findViewById(R.id.cant_get_container);
                return cantGet != null && cantGet.getVisibility() == View.VISIBLE;
            }
        });
        // a device without a mail app
        Shadows.shadowOf(App.get()).checkActivities(true);

        result.findViewById(R.id.cant_get_container).performClick();

        // ACRA is set up once per process: reports it kept from crashes in earlier tests go first
        final JsonObject[] found = new JsonObject[1];
        // The array lets the anonymous condition hand its result out. Every entry of every batch
        // logged as "logs" is scanned, and the last one whose stack trace starts with
        // ActivityNotFoundException wins.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                for (JsonObject log : host.server.logs("logs")) {
                    for (com.google.gson.JsonElement data : log.getAsJsonArray("Data")) {
                        if (data.getAsJsonObject().get("StackTrace").getAsString().startsWith("android.content.ActivityNotFoundException")) {
                            found[0] = data.getAsJsonObject();
                        }
                    }
                }
                return found[0] != null;
            }
        });
        JsonObject report = found[0];
        assertEquals("Android Debug Report", report.get("LogName").getAsString());
        // The level and the version string are compared as exact values that the report must
        // carry.
        assertEquals(3, report.get("Level").getAsInt());
        // the fields the app lists for ACRA are collected
        assertEquals("1.0|1", report.get("AppVersion").getAsString());
        assertEquals(Build.MODEL, report.get("PhoneModel").getAsString());
        assertEquals(Build.VERSION.RELEASE, report.get("PlatformVersion").getAsString());
    }

    @Test
    public void cardUsageStatisticsGoToTheServerWithTheNextSync() {
        host.signUp("ann@example.org");
        final String customer = "ann@example.org";
        // The accept button is enabled only once the scanned card can be taken, so the wait below
        // guards the click.
        final ScanTagResultActivity result = scan("bn-ten");
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                View accept = result.findViewById(R.id.accept);
                return accept != null && accept.isEnabled();
            }
        });
        result.findViewById(R.id.accept).performClick();
        final MainActivity main = host.await(MainActivity.class, 10000);
        // The server's first card for this customer is the one just accepted; its id is compared
        // with the usage entry at the end.
        final int cardId = host.server.cards(customer).get(0).get("CardId").getAsInt();
        // Waits for a sync that leaves exactly one card in the main grid, so the click below hits
        // that card.
        host.untilSynced(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ((AdapterView<?>) main.findViewById(R.id.drag_grid)).getCount() == 1;
            }
        });

        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.drag_grid);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        CardDetailActivity details = host.await(CardDetailActivity.class, 5000);
        details.onBackPressed();
        // Runs the rest of the lifecycle that onBackPressed does not, before Refresh sends the
        // collected statistics.
        close(details);
        MainMenu.choose(host, main, "Refresh");
        host.untilSynced(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !host.server.logs("usage").isEmpty();
            }
        });

        JsonObject usage = host.server.logs("usage").get(0).getAsJsonArray("Data").get(0).getAsJsonObject();
        assertEquals(cardId, usage.get("CardId").getAsInt());
        // EventsId is compared as serialized JSON. A one-element array means the details view is
        // the only event recorded for this card.
        assertEquals("[" + BaseStat.Events.CardDetailesShown.code() + "]", usage.get("EventsId").toString());
    }

    /** What Android does with a finished activity: it stops it. */
    private void close(android.app.Activity activity) {
        // Only controllers in host.started are searched; an activity not in that list is left as
        // it is.
        for (ActivityController<? extends android.app.Activity> c : host.started) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
            }
        }
    }
}
