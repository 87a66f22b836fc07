/*
 * Tests the app's content providers through a ContentResolver under Robolectric. One test covers
 * search suggestions built from shops that a sync stored. Another fetches a single client row by
 * the URI an insert returned. The last covers card rows, the notification their writes raise and
 * the filtered card list. A fresh AppHost is made in setUp and stopped in tearDown, and each test
 * signs up before it touches a provider.
 */
package com.talnevex.yocard.data.prov;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.MainMenu;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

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

    @Test
    public void shopSearchSuggestsTheShopsTheSyncStored() {
        // With a null argument the test does not choose the email, so it reads the customer's
        // email back from the stub server's first customer record on the next line.
        MainActivity main = host.signUp(null);
        String customer = host.server.customers().get(0).get("Email").getAsString();
        // Waits until this customer's events are fetched, so the wait after Refresh covers the two
        // events queued below rather than those left over from sign-up.
        host.untilEventsFetched(customer, 20000);
        // The third argument is the shop id; SyncServiceTest reads shop 11 back as Coffee Point
        // Khreshchatyk after the same kind of event.
        host.server.queueEvent(customer, 8, 11);
        host.server.queueEvent(customer, 8, 21);
        MainMenu.choose(host, main, "Refresh");
        host.untilEventsFetched(customer, 20000);

        // as the search dialog asks with searchable.xml: the typed text as the selection argument
        ContentResolver resolver = App.get().getContentResolver();
        // The argument keeps its capital K while the stored keywords are lower-case, so the match
        // has to ignore case. Of the shops stored, exactly one must match.
        Cursor suggestions = resolver.query(Uri.parse("content://com.talnevex.yocard.data.BranchProvider/search_suggest_query"),
                null, " ?", new String[]{"Khresh"}, null);
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        // the keyword table keeps names and addresses lower-cased
        assertEquals("coffee point khreshchatyk", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("khreshchatyk st 22, kyiv", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // The suggestion's intent data id is the branch id as text. It is appended to the branch
        // and shortcut URIs below, which is why it must parse as a positive integer.
        String id = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        assertTrue(Integer.parseInt(id) > 0);
        suggestions.close();

        // the picked suggestion's branch, and the shortcut the search dialog refreshes, on both providers
        for (String uri : new String[]{"content://com.talnevex.yocard.data.BranchProvider/branch/",
                "content://com.talnevex.yocard.data.BranchProvider/search_suggest_shortcut/",
                "content://com.talnevex.yocard.data/search_suggest_shortcut/"}) {
            Cursor branch = resolver.query(Uri.parse(uri + id), null, null, null, null);
            assertEquals(uri, 1, branch.getCount());
            assertEquals("coffee point khreshchatyk", branch.getString(branch.getColumnIndex("name")));
            assertEquals("khreshchatyk st 22, kyiv", branch.getString(branch.getColumnIndex("location")));
            branch.close();
        }

        // The plain data authority answers suggestion queries too; "riverside" matches only the
        // other shop.
        Cursor riverside = resolver.query(Uri.parse("content://com.talnevex.yocard.data/search_suggest_query"), null, " ?",
                new String[]{"riverside"}, null);
        assertEquals(1, riverside.getCount());
        riverside.moveToFirst();
        assertEquals("book nook riverside", riverside.getString(riverside.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        riverside.close();
    }

    /**
     * The single-row URI returned by insert must return that row alone, even when the table holds
     * another.
     */
    @Test
    public void clientRowComesBackUnderItsUri() {
        host.signUp(null);
        ContentResolver resolver = App.get().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ClientsTable.name.name(), "Gym");
        values.put(ClientsTable.server_id.name(), 901);
        // The returned URI is ignored. This row is there so that a query which matched all rows
        // would return two and fail the count check.
        resolver.insert(ProviderContract.Clients.CONTENT_URI, values);
        // The same ContentValues is reused; put overwrites name and server_id, so the second row
        // is Pool with server id 902.
        values.put(ClientsTable.name.name(), "Pool");
        values.put(ClientsTable.server_id.name(), 902);
        Uri pool = resolver.insert(ProviderContract.Clients.CONTENT_URI, values);

        // Only the name is projected, which is why column 0 is read below.
        Cursor c = resolver.query(pool, new String[]{ClientsTable.name.name()}, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("Pool", c.getString(0));
        c.close();
    }

    @Test
    public void cardRowsComeBackUnderTheirUriAndChangesReachTheCardLists() {
        host.signUp(null);
        ContentResolver resolver = App.get().getContentResolver();
        final List<Uri> changed = new ArrayList<Uri>();
        // The handler is on the main looper, so onChange arrives through that looper. The change
        // list is checked only after host.run(200).
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        };
        // The second argument, notifyForDescendants, is false. Across the two inserts and the
        // update, exactly one change must reach this coupon URI.
        resolver.registerContentObserver(ProviderContract.Coupons.COUPON_CONTENT_URI, false, observer);

        ContentValues values = new ContentValues();
        values.put(CardsTable.name.name(), "Gym");
        values.put(CardsTable.card_type.name(), BaseCard.Type.USER.code());
        values.put(CardsTable.front_image.name(), "gymf");
        values.put(CardsTable.Status.name(), Card.State.OPEN.code());
        Uri card = resolver.insert(ProviderContract.Cards.CONTENT_URI, values);
        // Reusing the values keeps the type and the front image and changes only the name and the
        // status. The second card is therefore a deleted copy of the first.
        values.put(CardsTable.name.name(), "Old gym");
        values.put(CardsTable.Status.name(), Card.State.DELETED.code());
        resolver.insert(ProviderContract.Cards.CONTENT_URI, values);
        // Cleared so that the update below changes only the name; the open status stays as
        // inserted.
        values.clear();
        values.put(CardsTable.name.name(), "Gym Gold");
        // An update through the single-card URI must touch exactly that one row.
        assertEquals(1, resolver.update(card, values, null, null));
        host.run(200);

        Cursor c = resolver.query(card, new String[]{CardsTable.name.name()}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Gym Gold", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(1, changed.size());
        resolver.unregisterContentObserver(observer);

        // the cards to show leave the deleted one out
        c = resolver.query(ProviderContract.Cards.CARDS_TO_SHOW, new String[]{CardsTable.name.name()}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Gym Gold", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
    }
}
