/*
 * Checks the coupons tab against the stub server. couponsTab has the server issue the croissant
 * coupon through the CardByTag call and waits for its single row. redeem opens that coupon's
 * details and taps redeem, and confirm accepts the confirmation dialog. The tests cover an online
 * redemption the server marks as deleted with the matching hash, an offline redemption sent after
 * the next launch, and a shop screen's coupons action that returns to the main screen filtered by
 * that shop. serverCoupon reads the first card the server holds for EMAIL.
 */
package com.talnevex.yocard.ui.activity.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.server.StubServer;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.activity.map.MarketActivity;
import com.talnevex.yocard.ui.view.SimpleSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The coupons tab lists the synced coupons; redeeming one tells the server. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    private static final String EMAIL = "ann@example.org";

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs up, lets the server issue the croissant coupon, and waits until tab 0 lists it. */
    private ListView couponsTab(MainActivity main) throws Exception {
        // Posted with the signed-up user's client identifier, so the coupon lands on that user's
        // account and reaches the app by sync.
        host.post("CardByTag", "{\"clientApplicationIdentifier\":" + User.get().getClientAppIdentifier()
                + ",\"tag\":\"" + StubServer.TAG_CROISSANT + "\"}");
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Both the adapter count and the laid-out children must be 1, since redeem clicks
                // getChildAt(0).
                return list.getCount() == 1 && list.getChildCount() == 1;
            }
        });
        return list;
    }

    /** Opens the listed coupon and taps "redeem". */
    private FragmentActivity redeem(ListView list) {
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        FragmentActivity details = host.await(CardDetailActivity.class, 10000);
        // Time for the details screen to finish setting up before its redeem button is clicked.
        host.run(500);
        details.findViewById(R.id.redeem_coupon_button).performClick();
        host.run(300);
        return details;
    }

    private void confirm(FragmentActivity details) {
        // The confirmation is a support DialogFragment found by its tag; its done button accepts
        // it.
        DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ConfirmFragmentDialog");
        dialog.getView().findViewById(R.id.done).performClick();
    }

    private JsonObject serverCoupon() {
        // The croissant coupon: the first card the server holds for EMAIL.
        return host.server.cards(EMAIL).get(0);
    }

    @Test
    public void listedCouponIsRedeemedOnTheServer() throws Exception {
        MainActivity main = host.signUp(EMAIL);
        ListView list = couponsTab(main);
        assertTrue(AppHost.texts(list).startsWith("Free croissant\nA free croissant with any coffee.\n"));

        confirm(redeem(list));
        FragmentActivity use = host.await(UseCouponFragmentActivity.class, 10000);
        String code = serverCoupon().get("Number").getAsString();
        // The coupon number the server issued must appear somewhere in the texts of the use
        // screen's views.
        assertTrue(AppHost.texts(use.getWindow().getDecorView()).contains(code));
        // The redemption reaches the server in the background, so _deleted is polled. After that,
        // _redeemedWith must equal the coupon's own RedemptionHash.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return serverCoupon().get("_deleted").getAsBoolean();
            }
        });
        assertEquals(serverCoupon().get("RedemptionHash").getAsString(), serverCoupon().get("_redeemedWith").getAsString());

        // After leaving the use screen, the redeemed coupon must drop out of the list.
        use.onBackPressed();
        awaitEmpty(list);
    }

    private void awaitEmpty(final ListView list) {
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return list.getCount() == 0;
            }
        });
    }

    @Test
    public void couponRedeemedOfflineIsSentOnTheNextStart() throws Exception {
        MainActivity main = host.signUp(EMAIL);
        ListView list = couponsTab(main);
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; setting null makes the app see
        // no active network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);

        confirm(redeem(list));
        host.await(UseCouponFragmentActivity.class, 10000);
        // Offline, the app shows the "will be redeemed soon" toast. The server coupon stays
        // undeleted, while the local list still drops it.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return App.get().getString(R.string.coupon_will_be_redeemed_soon).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(serverCoupon().get("_deleted").getAsBoolean());
        awaitEmpty(list);

        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        // A fresh launch with the network restored sends the queued redemption, and the server
        // flag flips within 15 s.
        host.launch();
        host.await(MainActivity.class, 10000);
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return serverCoupon().get("_deleted").getAsBoolean();
            }
        });
    }

    @Test
    public void shopsCouponsMenuFiltersTheCouponsTabByTheShop() throws Exception {
        final MainActivity main = host.signUp(EMAIL);
        couponsTab(main);
        // The retailer's shops come with the coupon (server events 8).
        final int[] shop = new int[1];
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Looks up a local shop row with shop_id 11 and takes its _id. An empty cursor
                // gives 0, meaning not synced yet, so the wait goes on.
                Cursor cursor = App.get().getContentResolver().query(ProviderContract.Shops.CONTENT_URI, null,
                        BranchesTable.shop_id + "=11", null, null);
                shop[0] = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("_id")) : 0;
                cursor.close();
                return shop[0] > 0;
            }
        });
        // The shop screen, as the map opens it; its "coupons" action goes back to the main screen.
        Intent intent = new Intent(App.get(), MarketActivity.class);
        intent.putExtra(MarketActivity.EXTRA_SHOP_ID, shop[0]);
        intent.putExtra(MarketActivity.EXTRA_CARD_ID, -1);
        Activity market = host.start(intent);
        host.run(300);
        // Clicks the coupons item through the activity's shadow, as a tap in the options menu
        // would.
        Shadows.shadowOf(market).clickMenuItem(R.id.coupons);

        // The same MainActivity instance must come back to the front, not a new one.
        assertTrue(host.await(MainActivity.class, 5000) == main);
        host.run(300);
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        assertEquals(MainActivity.COUPONS_TAB_TAG, tabs.getCurrentTabTag());
        // The search field holds the shop's name, and the list narrows to the one coupon.
        assertEquals("Coffee Point Khreshchatyk", ((SimpleSearchView) main.findViewById(R.id.coupons_search_view)).getSearchText());
        assertEquals(1, list(main).getCount());
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(android.R.id.list);
    }
}
