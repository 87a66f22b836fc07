package com.talnevex.yocard.ui.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.IdentifiersDbHelper;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.PrefActivity;
import com.talnevex.yocard.ui.activity.ident.AddIdentifierActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    /**
     * International form of the number that addPhone types as 0931234567; the list shows it with a
     * leading plus.
     */
    private static final String PHONE = "380931234567";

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
    public void addedPhoneIsConfirmedRefreshedAndMadeMain() throws Exception {
        final UserAccountActivity account = openAccount();
        addPhone(account);
        // lastCode returns the confirmation code the stub server made for this number. StatusId 1
        // is the server state while the phone is still unconfirmed.
        final String code = host.server.lastCode(PHONE);
        assertNotNull(code);
        assertEquals(1, serverIdentifier(PHONE).get("StatusId").getAsInt());

        // the code reaches the server from the SMS the customer got
        host.post("ConfirmIdentifier", "{\"clientApplicationIdentifier\":" + User.get().getClientAppIdentifier()
                + ",\"identifier\":\"" + PHONE + "\",\"code\":\"" + code + "\"}");
        // Pulling the list down makes the screen fetch the identifiers again, so the confirmed
        // status shows without leaving the screen.
        pullToRefresh(account.getListView());
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return AppHost.texts(account.getListView()).contains("+" + PHONE + "\nconfirmed\n");
            }
        });

        // Row 1 is the phone, below the sign-up email in row 0. The waits that follow show that
        // menu item 0 makes the chosen identifier the main one.
        chooseFromRowMenu(account, 1, 0);
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return serverIdentifier(PHONE).get("IsPrimary").getAsBoolean();
            }
        });
        // The email loses the primary flag, so only one identifier is primary at a time.
        assertFalse(serverIdentifier("ann@example.org").get("IsPrimary").getAsBoolean());
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return AppHost.texts(account.getListView()).contains("+" + PHONE + "\nconfirmed - main\n");
            }
        });
    }

    @Test
    public void deletedPhoneLeavesTheAccount() {
        final UserAccountActivity account = openAccount();
        addPhone(account);

        // Menu item 2 asks to delete the identifier. The deletion is done only after Yes is
        // pressed in the dialog that follows.
        chooseFromRowMenu(account, 1, 2);
        AppHost.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");

        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return serverIdentifier(PHONE) == null;
            }
        });
        // Both the count header and the local table drop back to the email alone.
        assertEquals("(1)", ((TextView) account.findViewById(R.id.list_count)).getText().toString());
        assertEquals(1, IdentifiersDbHelper.getIdentifiersToShow(App.get().getContentResolver()).size());
    }

    @Test
    public void nameIsKeptForTheNextVisit() {
        UserAccountActivity account = openAccount();

        // edit_name opens a dialog whose EditText takes the name; Save applies it to the screen.
        account.findViewById(R.id.edit_name).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        editText(dialog).setText("Ann Lee");
        AppHost.click(dialog, "Save");

        assertEquals("Ann Lee", ((TextView) account.findViewById(R.id.user_name)).getText().toString());
        // A fresh instance of the screen must read the name from stored state, which proves the
        // name is kept between visits.
        Activity again = host.start(new Intent(App.get(), UserAccountActivity.class));
        assertEquals("Ann Lee", ((TextView) again.findViewById(R.id.user_name)).getText().toString());
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null when the tree
     * holds none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits up to 20 s until the local identifiers table has a row, so the account list shows at
     * least the email. It then opens the screen through the settings preference keyed
     * user_account.
     */
    private UserAccountActivity openAccount() {
        host.signUp("ann@example.org");
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !IdentifiersDbHelper.getIdentifiersToShow(App.get().getContentResolver()).isEmpty();
            }
        });
        PreferenceActivity settings = (PreferenceActivity) host.start(new Intent(App.get(), PrefActivity.class));
        AppHost.clickPreference(settings, "user_account");
        return host.await(UserAccountActivity.class, 5000);
    }

    private void addPhone(final UserAccountActivity account) {
        // The number is entered in local form, and the server and the list show it as PHONE.
        // Pressing dialog_ok must finish the add screen before returnTo brings the account screen
        // back.
        account.findViewById(R.id.add_new).performClick();
        AddIdentifierActivity add = host.await(AddIdentifierActivity.class, 5000);
        ((EditText) add.findViewById(R.id.identifier)).setText("0931234567");
        add.findViewById(R.id.dialog_ok).performClick();
        assertTrue(add.isFinishing());
        host.returnTo(account, add);
        // Waits for both the server record and the "not confirmed" row, so callers can act on
        // either one.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return serverIdentifier(PHONE) != null
                        && AppHost.texts(account.getListView()).contains("+" + PHONE + "\nnot confirmed\n");
            }
        });
    }

    private void pullToRefresh(ListView list) {
        // The gesture goes down at y=5, near the top of the list, then moves to 100 and to 300
        // before lifting, spread over 150 ms. That is a 295 px downward drag with a shared down
        // time t.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, 300, 0));
    }

    /** A tap on the row opens its menu; picks the menu item at the given index. */
    private void chooseFromRowMenu(UserAccountActivity account, int row, int item) {
        // getChildAt counts only visible children, so the row index matches the adapter position
        // only while the list is not scrolled.
        ListView list = account.getListView();
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // A click on the dialog's own list with a null view picks the menu item by its position.
        menu.getListView().performItemClick(null, item, 0);
    }

    /**
     * Returns the first entry in the customer's Identifiers array whose Identifier equals the
     * value, or null when there is none. The delete test waits for that null.
     */
    private JsonObject serverIdentifier(String value) {
        for (JsonElement e : host.server.customer("ann@example.org").getAsJsonArray("Identifiers")) {
            if (e.getAsJsonObject().get("Identifier").getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
