/*
 * Exercises the inbox tab against AppHost's server. openInbox signs up without an e-mail, records
 * the address the server gave the customer, selects the inbox tab, takes the ListView of
 * InboxListFragment and waits for both synced messages. rows renders every adapter row as text,
 * row finds a subject's index, open taps that row, and awaitServerStatus polls the server's status
 * for one message id. The fields email and list are filled only by openInbox, so every test calls
 * it first. The tests delete, archive and unsubscribe, then check both the list and the server.
 */
package com.talnevex.yocard.ui.activity.mess;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.JsonElement;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    private AppHost host;
    private String email;
    private ListView list;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs up with "skip", opens the inbox tab and waits until it lists the synced messages. */
    private void openInbox() {
        MainActivity main = host.signUp(null);
        // The address is read from the first customer on the server, which is the one this
        // anonymous sign-up created.
        email = host.server.customers().get(0).get("Email").getAsString();
        // Robolectric's TabHost keeps no indicator views to tap; selecting the tab is what a tap does.
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Lets the tab's fragments be created before the fragment manager is searched.
        host.run(300);
        // If more than one InboxListFragment were attached, the last one would win. If none is
        // attached, list stays null and the condition below dereferences null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof InboxListFragment) {
                list = ((InboxListFragment) f).getListView();
            }
        }
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The sync delivers two messages to this customer.
                return list.getAdapter().getCount() == 2;
            }
        });
    }

    private List<String> rows() {
        // Lets the adapter catch up with the last change before it is read.
        host.run(300);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row, so rows can be read whether or
            // not the ListView has laid them out. Newlines become '|', so each row reads as one
            // line in the message that row() raises.
            rows.add(AppHost.texts(list.getAdapter().getView(i, null, list)).replace('\n', '|'));
        }
        return rows;
    }

    /**
     * Returns the first row whose text contains the subject. When no row matches, it fails with an
     * AssertionError listing all rows.
     */
    private int row(String subject) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(subject)) {
                return i;
            }
        }
        throw new AssertionError(subject + " not in " + rows);
    }

    private MessageActivity open(String subject) {
        int i = row(subject);
        // Passes the row view, its position and its item id, as a tap on the row would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        return host.await(MessageActivity.class, 5000);
    }

    /** The status the server holds for the customer's message, once the app has synced it. */
    private void awaitServerStatus(final int messageId, final int status) {
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // MessageStatuses is keyed by the message id as a string, and it stays null until
                // the app's sync has reached the server.
                JsonElement s = host.server.customer(email).getAsJsonObject("MessageStatuses").get(Integer.toString(messageId));
                return s != null && s.getAsInt() == status;
            }
        });
    }

    @Test
    public void aMessageOpensWithItsBodyAndDeletingItTellsTheServer() {
        openInbox();
        final MessageActivity message = open("Welcome to Coffee Point");
        final WebView web = (WebView) message.findViewById(R.id.message_web_container);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Reads the HTML last loaded through loadDataWithBaseURL, and waits until the body
                // with "10 points" has been rendered.
                String html = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
                return html.contains("10 points");
            }
        });

        host.clickOptionsItem(message, R.id.delete);

        // Deleting closes the message screen at once, the server then gets status 6 for message
        // 801, and one row is left.
        assertTrue(message.isFinishing());
        awaitServerStatus(801, 6);
        assertEquals(1, rows().size());
    }

    @Test
    public void archivingSelectedRowsMovesThemOutOfTheInbox() throws Exception {
        openInbox();
        int i = row("New arrivals");
        // A long click on the row starts the selection mode that the archive action belongs to.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i,
                list.getAdapter().getItemId(i));
        host.run(300);

        InboxListFragment inbox = null;
        for (Fragment f : ((MainActivity) list.getContext()).getSupportFragmentManager().getFragments()) {
            if (f instanceof InboxListFragment) inbox = (InboxListFragment) f;
        }
        // The action mode is private to the fragment, so its menu is reached through the
        // mActionMode field by reflection.
        java.lang.reflect.Field f = InboxListFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        ((com.actionbarsherlock.view.ActionMode) f.get(inbox)).getMenu().performIdentifierAction(R.id.archive, 0);

        // Archiving gives message 802 status 2 on the server, and only the other message stays in
        // the list.
        awaitServerStatus(802, 2);
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).contains("Welcome to Coffee Point"));
    }

    @Test
    public void unsubscribingFromTheSenderOfAWebMessageReachesTheServer() {
        openInbox();
        MessageActivity message = open("New arrivals");
        host.clickOptionsItem(message, R.id.subscription_message);
        SubscribeDialogActivity dialog = host.await(SubscribeDialogActivity.class, 5000);
        String texts = AppHost.texts(dialog.getWindow().getDecorView());
        // The dialog's texts are the failure message, so a mismatch shows what the dialog said.
        assertTrue(texts, texts.contains("\"Book Nook\""));
        // Subscribed is preselected, and the test switches it to unsubscribe before OK.
        assertTrue(((android.widget.RadioButton) dialog.findViewById(R.id.subscribe_btn)).isChecked());

        dialog.findViewById(R.id.unsubscribe_btn).performClick();
        dialog.findViewById(R.id.ok).performClick();
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return dialog.isFinishing();
            }
        });
        // The change goes with the next sync, here the one the user asks for from the main menu.
        MainActivity main = (MainActivity) list.getContext();
        // show_more opens the main menu's popup, and its refresh item triggers the sync that
        // carries the change.
        main.findViewById(R.id.show_more).performClick();
        host.run(300);
        host.clickPopupItem(main, "mMainMenuMore", R.id.refresh);

        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Waits until the server's Subscriptions entry "2" holds 2.
                JsonElement s = host.server.customer(email).getAsJsonObject("Subscriptions").get("2");
                return s != null && s.getAsInt() == 2;
            }
        });
    }
}
