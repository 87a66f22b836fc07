/*
 * Tests the developer screen of a developer build. openDevScreen picks the staging server from the
 * hidden server picker on the registration screen, skips sign-up and opens the dev activity
 * through the main menu. The tests run raw SQL on the app's database and show a failing
 * statement's error in a dialog. They also add a system message and create user cards, then check
 * those cards in the all-cards list and the cards grid. BUILD_MODE is a static field: setUp sets
 * it and tearDown puts it back to Release so later tests see a release build.
 */
package com.talnevex.yocard.ui.activity.dev;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.MainMenu;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.all.AllCardsActivity;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;
import com.talnevex.yocard.ui.activity.card.CardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DevActivityTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() {
        host = new AppHost();
        host.versionSeen();
        // a developer build
        Config.BUILD_MODE = Config.Build.Develop;
    }

    @After
    public void tearDown() {
        host.stop();
        // Runs even when a test fails, so the static mode does not carry into later tests in the
        // same JVM.
        Config.BUILD_MODE = Config.Build.Release;
    }

    /** Picks a server with the hidden picker (a long press of MENU), skips sign-up, opens the dev menu. */
    private DevActivity openDevScreen() {
        host.launch();
        RegistrationActivity registration = host.await(RegistrationActivity.class, 15000);
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // The registration screen must handle the MENU key down, the start of the long press
        // simulated next.
        assertTrue(registration.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
        registration.onKeyLongPress(KeyEvent.KEYCODE_MENU, menu);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select server", Shadows.shadowOf(picker).getTitle().toString());
        // Item 1 of the picker selects staging. That both sets the static BUILD_MODE and stores
        // "Staging" under build_mode in the user preferences.
        Shadows.shadowOf(picker).clickOnItem(1);
        assertEquals(Config.Build.Staging, Config.BUILD_MODE);
        assertEquals("Staging", App.get().getSharedPreferences("com.talnevex.yocard.user", Context.MODE_MULTI_PROCESS)
                .getString("build_mode", null));

        registration.findViewById(R.id.skip_btn).performClick();
        main = host.await(MainActivity.class, 15000);
        // Picks the "dev" entry, then "dev activity", from the main menu.
        MainMenu.choose(host, main, "dev", "dev activity");
        return host.await(DevActivity.class, 5000);
    }

    @Test
    public void rawSqlRunsOnTheAppsDatabaseAndErrorsAreShown() {
        DevActivity dev = openDevScreen();
        EditText sql = (EditText) dev.findViewById(R.id.dev_sql_query);

        sql.setText("INSERT INTO black_list_table (name) VALUES ('dev shop')");
        dev.findViewById(R.id.dev_exec_sql).performClick();
        // The insert is checked through the content provider, showing the statement ran on the
        // database the provider reads.
        Cursor names = dev.getContentResolver().query(ProviderContract.BlackListClients.CONTENT_URI, new String[]{"name"},
                "name=?", new String[]{"dev shop"}, null);
        assertEquals(1, names.getCount());
        names.close();

        // Dropping a table that does not exist makes SQLite fail, and the screen must show the
        // error message in a dialog.
        sql.setText("DROP TABLE missing");
        dev.findViewById(R.id.dev_exec_sql).performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertTrue(String.valueOf(Shadows.shadowOf(error).getMessage()).contains("no such table: missing"));
    }

    @Test
    public void addSystemMessagePutsACardExpiredMessageInTheInbox() {
        DevActivity dev = openDevScreen();

        dev.findViewById(R.id.dev_add_new_system_message).performClick();

        // Exactly one message of the system type is expected, tied to card id 1.
        Cursor messages = dev.getContentResolver().query(ProviderContract.Messages.CONTENT_URI,
                new String[]{"type", "cardId"}, "type=?",
                new String[]{Integer.toString(com.talnevex.yocard.entries.BaseMessage.Type.SYSTEM.code())}, null);
        assertEquals(1, messages.getCount());
        messages.moveToFirst();
        assertEquals(1, messages.getInt(1));
        messages.close();
    }

    @Test
    public void allCardsShowsTheCardsInPairsAndOpensTheOneTapped() {
        DevActivity dev = openDevScreen();
        dev.findViewById(R.id.dev_create_user_cards).performClick();
        dev.findViewById(R.id.dev_all_cards_activity).performClick();
        AllCardsActivity all = host.await(AllCardsActivity.class, 5000);
        final ListView list = all.getListView();
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return list.getChildCount() == 3; // the search header and two rows for three cards
            }
        });

        // Child 2 is the second card row, because child 0 is the search header. Three cards in
        // pairs leave that row one card short, so its second slot is invisible.
        ViewGroup lastRow = (ViewGroup) ((ViewGroup) list.getChildAt(2)).getChildAt(0);
        assertEquals(View.INVISIBLE, lastRow.getChildAt(1).getVisibility());
        lastRow.getChildAt(0).findViewById(R.id.card).performClick();
        // The tap starts CardActivity, and the card id in its intent must resolve to a USER card
        // in the database.
        Intent open = Shadows.shadowOf(all).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BaseCard.Type.USER, CardsDbHelper.getBaseCard(all.getContentResolver(),
                open.getIntExtra(CardActivity.EXTRA_CARD_ID, -1)).getType());
    }

    @Test
    public void createUserCardsAddsUserCardsToTheCardsTab() {
        DevActivity dev = openDevScreen();

        dev.findViewById(R.id.dev_create_user_cards).performClick();
        // Back closes the dev screen, and returnTo brings the main screen forward again before its
        // grid is read.
        dev.onBackPressed();
        host.returnTo(main, dev);

        final AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.drag_grid);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return grid.getCount() > 0;
            }
        });
        // Every card the grid shows must be of the USER type.
        for (int i = 0; i < grid.getCount(); i++) {
            Cursor card = (Cursor) grid.getItemAtPosition(i);
            assertEquals(BaseCard.Type.USER.code(), card.getInt(card.getColumnIndexOrThrow(CardsTable.card_type.name())));
        }
    }
}
