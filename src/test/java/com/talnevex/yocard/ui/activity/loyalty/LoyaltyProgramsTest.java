/*
 * Robolectric tests of joining loyalty programs. Each test signs up and waits until the first sync
 * has stored both public programs locally. push builds a notification through NotificationHelper,
 * sends its content intent, and returns the dialog the main screen shows for it. Joining is then
 * checked against the stub server's balances and, through awaitJoinedCard, the local record of the
 * joined card. A third test opens a program directly, stops and restarts it mid-load, and checks
 * that its coupons still appear.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.util.NotificationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Loyalty programs, reached from a push about a program, are joined. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyProgramsTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The public programs reach the app through the first sync after sign-up. */
    private void awaitPrograms() {
        // Exactly two program rows are expected. The later lookup of server id 1 and the two-row
        // list test rely on both being present.
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                Cursor cursor = App.get().getContentResolver().query(ProviderContract.Loyalties.CONTENT_URI, null, null, null, null);
                int count = cursor.getCount();
                cursor.close();
                return count == 2;
            }
        });
    }

    /** A push arrives (as the push receiver hands it on) and the user taps its notification. */
    private DialogFragment push(String actionType, String entityId) throws Exception {
        // Carries the extras the push receiver would hand on. The entity id is optional and is
        // left out when null.
        Intent received = new Intent();
        received.putExtra(NotificationHelper.EXTRA_ACTION_TYPE, actionType);
        if (entityId != null) {
            received.putExtra(NotificationHelper.EXTRA_ENTITY_ID, entityId);
        }
        received.putExtra(NotificationHelper.EXTRA_MESSAGE, "Join Coffee Point Club");
        NotificationHelper.generateNotification(App.get(), received);
        // The app posts it under the action as tag and the entity as id.
        NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // With no entity, the notification is looked up under id -1.
        int id = entityId == null ? -1 : Integer.parseInt(entityId);
        // Sending the notification's content intent is what a tap on it does, and it leads to the
        // main screen.
        Shadows.shadowOf(manager).getNotification(actionType, id).contentIntent.send();
        final FragmentActivity main = host.await(MainActivity.class, 5000);
        final DialogFragment[] dialog = new DialogFragment[1];
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The fragment can exist before it is shown, so the poll waits on both its
                // presence and its visibility.
                dialog[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NotifyFragmentDialog");
                return dialog[0] != null && dialog[0].isVisible();
            }
        });
        return dialog[0];
    }

    /**
     * Returns -1 when the customer has no balance entry for the program, which the tests read as
     * not joined.
     */
    private static int balance(JsonObject customer, String programId) {
        JsonElement balance = customer.getAsJsonObject("Balances").get(programId);
        return balance == null ? -1 : balance.getAsInt();
    }

    @Test
    public void pushOfAProgramOpensItAndJoinsIt() throws Exception {
        host.signUp("ann@example.org");
        awaitPrograms();
        DialogFragment dialog = push("3", "1");
        assertTrue(AppHost.texts(dialog.getView()).contains("Coffee Point Club\nPoints for every cup, coupons for points.\n"));

        dialog.getView().findViewById(R.id.done).performClick();
        final Activity program = host.await(LoyaltyFragmentActivity.class, 5000);
        host.run(500);
        // The header shows the program name in upper case followed by a balance of 0, since the
        // user has not joined yet.
        assertTrue(AppHost.texts(program.getWindow().getDecorView()).startsWith("COFFEE POINT CLUB\n0\n"));
        program.findViewById(R.id.join_programm).performClick();
        // The screen finishes itself once the join is done. The result intent read below is set on
        // that activity.
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return program.isFinishing();
            }
        });
        // Joining credits the program's 20 welcome points on the server.
        assertEquals(20, balance(host.server.customer("ann@example.org"), "1"));
        // The result carries 1, the id of the joined program. The -1 default would mean the extra
        // was missing.
        assertEquals(1, Shadows.shadowOf(program).getResultIntent().getIntExtra(LoyaltyFragmentActivity.EXTRA_JOINING_ID, -1));
        awaitJoinedCard("1");
    }

    /**
     * Polls until loyaltyProgramJoined reports a card for the program. Both null and "-1" count as
     * not yet there.
     */
    private void awaitJoinedCard(final String programId) {
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                String card = LoyaltyListFragment.loyaltyProgramJoined(App.get().getContentResolver(), programId);
                return card != null && !card.equals("-1");
            }
        });
    }

    @Test
    public void pushWithoutAProgramOpensTheListToJoinFrom() throws Exception {
        host.signUp("ann@example.org");
        awaitPrograms();
        DialogFragment dialog = push("3", null);
        dialog.getView().findViewById(R.id.done).performClick();
        Activity programs = host.await(LoyaltyListActivity.class, 5000);
        final ListView list = (ListView) programs.findViewById(android.R.id.list);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Both programs are listed, but their order is not fixed, so the lines below pick
                // the row that holds the coffee program.
                return list.getChildCount() == 2;
            }
        });
        View coffee = list.getChildAt(0);
        if (!AppHost.texts(coffee).contains("Coffee Point Club")) {
            coffee = list.getChildAt(1);
        }
        coffee.findViewById(R.id.join_program_btn).performClick();
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return balance(host.server.customer("ann@example.org"), "1") == 20;
            }
        });
        awaitJoinedCard("1");
        // Program 2 has no balance entry, so only the tapped row's program was joined.
        assertEquals(-1, balance(host.server.customer("ann@example.org"), "2"));
    }

    @Test
    public void programLeftAtOnceShowsItsCouponsOnReturn() throws Exception {
        host.signUp("ann@example.org");
        awaitPrograms();
        // Local row id of the program whose server id is 1. The activity's data URI takes the
        // local id, not the server one.
        String id = ProviderHelper.getFirst(App.get().getContentResolver(), ProviderContract.Loyalties.CONTENT_URI,
                LoyaltyProgramTable._id, LoyaltyProgramTable.server_id + "=?", "1");
        final Activity program = host.start(new Intent(App.get(), LoyaltyFragmentActivity.class)
                .setData(ProviderContract.Loyalties.buildUri(id)));
        // The controller of the activity host.start just opened is the last one in host.started.
        ActivityController<?> controller = host.started.get(host.started.size() - 1);
        // The user leaves before the coupons are added 1.5 s after the start, and comes back.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Idles the main looper for 2 s while the activity is stopped, past the 1.5 s mark at
        // which the coupons are added.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        controller.restart().start().resume();
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Both coupon groups must show in the coupons container after the return.
                String texts = AppHost.texts(program.findViewById(R.id.coupons_list_container));
                return texts.contains("Drinks\n") && texts.contains("Beans\n");
            }
        });
    }
}
