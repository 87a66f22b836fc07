/*
 * Tests the registration screen the app shows when no user exists: skipping, the terms check, and
 * the verification code needed for an email already used on another device. Each test launches the
 * app on a new AppHost and waits for RegistrationActivity. Results are read from User.get(), from
 * the server's customer list and from toasts. awaitVerificationDialog and enterCode go together:
 * the first finds the shown dialog, and the second types a code, clicks OK and waits until that
 * dialog is replaced or gone.
 */
package com.talnevex.yocard.ui.activity.auth;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.dialog.VerificationDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Activity openRegistration() {
        // With no user stored, launching the app leads to the registration screen.
        host.launch();
        return host.await(RegistrationActivity.class, 15000);
    }

    @Test
    public void skipCreatesAnonymousUserAndOpensMain() {
        Activity registration = openRegistration();
        assertNull(User.get());

        registration.findViewById(R.id.skip_btn).performClick();

        host.await(MainActivity.class, 15000);
        assertNotNull(User.get());
        assertEquals(1, host.server.customers().size());
        // Skipping creates exactly one server customer, with a generated address in the domain the
        // server gives anonymous users.
        assertTrue(host.server.customers().get(0).get("Email").getAsString().endsWith("@cardapp.example"));
    }

    @Test
    public void emailNeedsTermsAccepted() {
        Activity registration = openRegistration();
        ((EditText) registration.findViewById(R.id.email)).setText("ann@example.org");

        // The terms box is left unchecked, so the click must neither register nor create a
        // customer.
        registration.findViewById(R.id.sign_in_save_btn).performClick();
        assertNull(host.run(1000));

        assertNull(User.get());
        assertTrue(host.server.customers().isEmpty());
    }

    @Test
    public void emailOfAnotherDeviceNeedsTheVerificationCode() throws Exception {
        // Registering the same email from another device id first, straight on the server, is what
        // makes the app's sign-in ask for a code.
        host.post("Register", "{\"Identifier\":\"ann@example.org\",\"DeviceIdentifier\":\"other-phone\"}");
        final FragmentActivity registration = (FragmentActivity) openRegistration();
        ((EditText) registration.findViewById(R.id.email)).setText("ann@example.org");
        ((CheckBox) registration.findViewById(R.id.accept_the_terms)).setChecked(true);

        registration.findViewById(R.id.sign_in_save_btn).performClick();
        DialogFragment dialog = awaitVerificationDialog(registration);
        // The code the server issued for this sign-in, read from the server rather than from any
        // message.
        String code = host.server.lastCode("ann@example.org");
        assertNotNull(code);

        // Appending a digit makes the code wrong; the dialog must show again, with the error
        // toast, and no user is created.
        enterCode(dialog, code + "9");
        dialog = awaitVerificationDialog(registration);
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        assertNull(User.get());

        enterCode(dialog, code);
        host.await(MainActivity.class, 15000);
        assertNotNull(User.get());
        assertEquals(1, host.server.customers().size());
    }

    private DialogFragment awaitVerificationDialog(final FragmentActivity activity) {
        // A one-element array lets the anonymous Condition hand the fragment out; if several
        // match, the last one wins.
        final DialogFragment[] found = new DialogFragment[1];
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Looked up by class: a dialog shown again while its removal is pending loses its tag.
                List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                // getFragments can return null, which is treated here as an empty list.
                for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
                    if (fragment instanceof VerificationDialogFragment) {
                        found[0] = (DialogFragment) fragment;
                    }
                }
                // The fragment must also be visible, not only added.
                return found[0] != null && found[0].isVisible();
            }
        });
        return found[0];
    }

    private void enterCode(final DialogFragment dialog, String code) {
        // Remembers the current Dialog object; the wait ends when getDialog returns a different
        // one, either null once dismissed or a new one when shown again.
        final Object shown = dialog.getDialog();
        ((EditText) dialog.getView().findViewById(R.id.verification_view)).setText(code);
        dialog.getView().findViewById(R.id.ok_btn).performClick();
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return dialog.getDialog() != shown;
            }
        });
    }
}
