/*
 * Tests the dialog that asks for a Life number after the server queues an event. askedToJoinLife
 * signs up without an email and queues event 17 for that customer. It then waits until the main
 * screen shows AskLifeNumberDialog. enterNumber submits the phone and waits for the code step,
 * after which each test enters a right or a wrong code. askedToJoinLife sets the customer field,
 * so it must run before serverPhone, which reads that field.
 */
package com.talnevex.yocard.ui.dialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.IdentifiersDbHelper;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.ui.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifeJoinTest {

    private static final String PHONE = "380931234567";

    private AppHost host;
    /**
     * Email of the signed-up customer. It is filled by askedToJoinLife and used for each server
     * lookup.
     */
    private String customer;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void serverAskJoinsLifeWithThePhoneAndSmsCode() {
        final AskLifeNumberDialog dialog = askedToJoinLife();
        final View view = dialog.getView();

        enterNumber(view);
        // After the number is sent, the description changes to name the number the code went to.
        assertEquals("Enter the code we sent by SMS to " + PHONE + ".",
                ((TextView) view.findViewById(R.id.description)).getText().toString());
        String code = host.server.lastCode(PHONE);
        assertNotNull(code);

        ((EditText) view.findViewById(R.id.confirmation_code)).setText(code);
        view.findViewById(R.id.done).performClick();
        // The dialog is removed from its fragment manager once the code is accepted.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !dialog.isAdded();
            }
        });

        assertEquals("Your Life number is added.", ShadowToast.getTextOfLatestToast());
        // The server keeps the confirmed number as the customer's MobilePhoneNumber.
        assertEquals(PHONE, host.server.customer(customer).get("MobilePhoneNumber").getAsString());
        // the events sync that follows brings the confirmed phone into the account
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Looks through the locally shown identifiers for PHONE with Confirmed status.
                for (Identifier i : IdentifiersDbHelper.getIdentifiersToShow(App.get().getContentResolver())) {
                    if (i.getIdentifier().equals(PHONE) && i.getStatus() == Identifier.Status.Confirmed) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void wrongCodeIsRefusedAndTheCodeIsAskedAgainAtTheNextStart() {
        final AskLifeNumberDialog dialog = askedToJoinLife();
        View view = dialog.getView();
        enterNumber(view);
        String code = host.server.lastCode(PHONE);

        ((EditText) view.findViewById(R.id.confirmation_code)).setText(code + "9");
        // The appended digit makes the code differ from the one the server sent.
        view.findViewById(R.id.done).performClick();
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && "Wrong confirmation code".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
        });
        // After a refusal the dialog stays open, and the server status stays at 1, which means
        // unconfirmed.
        assertTrue(dialog.isAdded());
        assertEquals(1, serverPhone().get("StatusId").getAsInt());

        // closed on the code step, then the app is started again
        dialog.dismiss();
        // close followed by launch gives a fresh app start on the same stub server data.
        host.close();
        host.launch();
        view = shown(host.await(MainActivity.class, 5000), "AskLifeNumberDialog").getView();
        // The code field is visible right away, so the pending code step was kept across the
        // restart. The first, correct code is then accepted and the status moves to 2.
        assertEquals(View.VISIBLE, view.findViewById(R.id.confirmation_code).getVisibility());
        ((EditText) view.findViewById(R.id.confirmation_code)).setText(code);
        view.findViewById(R.id.done).performClick();
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return serverPhone().get("StatusId").getAsInt() == 2;
            }
        });
    }

    /**
     * Types the local form of the number and waits up to 10 s for the code field to appear.
     */
    private void enterNumber(final View view) {
        ((EditText) view.findViewById(R.id.identifier)).setText("0931234567");
        view.findViewById(R.id.done).performClick();
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return view.findViewById(R.id.confirmation_code).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Same lookup as used for the account screen, but for this test's customer. A null result
     * makes callers that read StatusId fail with a NullPointerException.
     */
    private JsonObject serverPhone() {
        for (JsonElement e : host.server.customer(customer).getAsJsonArray("Identifiers")) {
            if (e.getAsJsonObject().get("Identifier").getAsString().equals(PHONE)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private AskLifeNumberDialog askedToJoinLife() {
        FragmentActivity main = host.signUp(null);
        // Takes the first customer on the stub server as the one just signed up without an email.
        customer = host.server.customers().get(0).get("Email").getAsString();
        // Queues event 17 for that customer; the test expects this event to bring up
        // AskLifeNumberDialog.
        host.server.queueEvent(customer, 17, 0);
        // the main screen's first sync fetches the event
        return (AskLifeNumberDialog) shown(main, "AskLifeNumberDialog");
    }

    /**
     * Polls for up to 15 s until a fragment with the tag exists and is visible. The one-cell array
     * carries the result out of the anonymous class, which can only capture final locals.
     */
    private Fragment shown(final FragmentActivity activity, final String tag) {
        final Fragment[] found = new Fragment[1];
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                found[0] = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return found[0] != null && found[0].isVisible();
            }
        });
        return found[0];
    }
}
