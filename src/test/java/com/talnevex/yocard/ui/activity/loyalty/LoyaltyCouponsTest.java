/*
 * Robolectric tests of a loyalty program's coupon catalogue, run against the stub server.
 * joinedCard signs up a fixed email, joins program 1 by a direct server post, scans any point
 * tags, and waits for the synced card to appear. couponCatalogue then opens that card's details
 * and the catalogue list, and openCoupon taps a coupon by name. serverCoupon and balance read back
 * the server's records to check getting a coupon for points, a coupon locked for lack of points,
 * and a coupon paid through a browser URL. One test also checks that a card updated by the server
 * keeps its image and catalogue.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.MainMenu;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.server.StubServer;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.activity.dev.a3.SimpleCardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A member opens the coupon catalogue of a program from the card's details and gets a
 * coupon for points, or pays for one on the web.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyCouponsTest {

    /**
     * The single account every test signs up with. Server lookups in serverCoupon and balance use
     * the same value, so the two must match.
     */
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

    /**
     * Depth-first search returning the first SimpleCardView in the tree. It returns null while
     * none is laid out, and joinedCard polls on that null.
     */
    private static SimpleCardView findCard(View view) {
        if (view instanceof SimpleCardView) {
            return (SimpleCardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SimpleCardView found = findCard(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Signs up; the server joins the user to Coffee Point Club (20 welcome points) plus the given
     * points tags. Once the card is synced, its details open the program's full coupon list.
     */
    private ListView couponCatalogue(String... pointTags) throws Exception {
        return couponCatalogue(joinedCard(pointTags));
    }

    /** Signs up, joins and scans as couponCatalogue does; returns the main screen once the card is listed. */
    private MainActivity joinedCard(String... pointTags) throws Exception {
        final MainActivity main = host.signUp(EMAIL);
        // The join is posted straight to the server as the client named by me(), not through the
        // UI. The card reaches the app only by sync, hence the long wait below.
        host.post("JoinLoyaltyProgram", "{" + me() + ",\"programId\":1}");
        for (String tag : pointTags) {
            scan(tag);
        }
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return findCard(main.getWindow().getDecorView()) != null;
            }
        });
        return main;
    }

    /**
     * Builds the JSON member naming the signed-up client, so server posts act on this user's
     * account.
     */
    private String me() {
        return "\"clientApplicationIdentifier\":" + User.get().getClientAppIdentifier();
    }

    private void scan(String tag) throws Exception {
        host.post("ScanTag", "{" + me() + ",\"tag\":\"" + tag + "\"}");
    }

    private ListView couponCatalogue(MainActivity main) {
        findCard(main.getWindow().getDecorView()).findViewById(R.id.button).performClick();
        Activity details = host.await(CardDetailActivity.class, 5000);
        // Half a second lets the details screen settle before its coupons search view is clicked.
        host.run(500);
        return catalogueOf(details);
    }

    private ListView catalogueOf(Activity details) {
        details.findViewById(R.id.coupons_search_view).performClick();
        Activity catalogue = host.await(LoyaltyCouponsListActivity.class, 5000);
        final ListView list = (ListView) catalogue.findViewById(android.R.id.list);
        // Waits on the laid-out row count, so the catalogue must show exactly three children
        // within 5 s, or the test times out.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return list.getChildCount() == 3; // a spacer header and the two coupons
            }
        });
        return list;
    }

    private FragmentActivity openCoupon(ListView list, String name) {
        // Starts at 1 to skip the spacer header at position 0. Matching name plus a newline keeps
        // a shorter name from matching a longer title that merely starts with it.
        int position = 1;
        while (!AppHost.texts(list.getChildAt(position)).contains(name + "\n")) {
            position++;
        }
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        FragmentActivity coupon = host.await(LoyaltyCouponFragmentActivity.class, 5000);
        host.run(300);
        return coupon;
    }

    /**
     * Returns the first server card with type id 3 and the given template, or null. Tests use null
     * to tell whether a coupon has been issued yet.
     */
    private JsonObject serverCoupon(int templateId) {
        List<JsonObject> cards = host.server.cards(EMAIL);
        for (JsonObject card : cards) {
            if (card.get("TypeId").getAsInt() == 3 && card.get("TemplateId").getAsInt() == templateId) {
                return card;
            }
        }
        return null;
    }

    private int balance() {
        // Server-side points balance in program "1". getAsInt on a missing entry throws, so the
        // user must have joined first.
        return host.server.customer(EMAIL).getAsJsonObject("Balances").get("1").getAsInt();
    }

    @Test
    public void couponIsGotWithPoints() throws Exception {
        FragmentActivity coupon = openCoupon(couponCatalogue(StubServer.TAG_POINTS), "Free cappuccino");
        // 30 is the 20 welcome points plus the one scanned points tag, so the tag adds 10.
        assertEquals("30", ((TextView) coupon.findViewById(R.id.balance)).getText().toString());

        coupon.findViewById(R.id.get_coupon_button).performClick();
        MainActivity main = host.await(MainActivity.class, 10000);
        host.run(300);
        assertEquals(MainActivity.COUPONS_TAB_TAG, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals(App.get().getString(R.string.coupon_purchased_message), ShadowToast.getTextOfLatestToast());
        // The balance goes from 30 to 5, so this coupon costs 25 points. This matches the 5 still
        // needed with 20 points in tooFewPointsLeaveTheCouponLocked.
        assertEquals(5, balance());
        // The coupon with template 601 must reach the local cards table through sync. Requiring a
        // count of exactly 1 also rules out a duplicate row.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                Cursor cursor = App.get().getContentResolver().query(ProviderContract.Cards.CONTENT_URI, null,
                        CardsTable.template_id + "=601", null, null);
                boolean synced = cursor.getCount() == 1;
                cursor.close();
                return synced;
            }
        });
        assertTrue(serverCoupon(601) != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pointsAddedOnTheServerKeepTheCardWithItsImageAndCatalogue() throws Exception {
        MainActivity main = joinedCard();
        // Scanning only after the first event fetch makes the points a later server change, which
        // the Refresh below then has to bring in.
        host.untilEventsFetched(EMAIL, 20000);
        scan(StubServer.TAG_POINTS);
        MainMenu.choose(host, main, "Refresh");
        // The sync counts as done once the first server card's _dirty flag reads false.
        host.untilSynced(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !host.server.cards(EMAIL).get(0).get("_dirty").getAsBoolean();
            }
        });

        // still in the cards tab; its details show the new balance under the card's front
        final View page = host.openCardDetails(main, "Coffee Point Club");
        // 20 welcome points plus 10 from the single scan.
        assertEquals("30", ((TextView) page.findViewById(R.id.card_points_balance)).getText().toString());
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                Drawable image = ((ImageView) page.findViewById(R.id.header_card_image)).getDrawable();
                if (!(image instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap front = ((BitmapDrawable) image).getBitmap();
                // Samples half width, three quarters height, the area the comment below places
                // under the tan band; the color tolerance is 8 per channel.
                int pixel = front.getPixel(front.getWidth() / 2, front.getHeight() * 3 / 4);
                // the card's brown (0x6F4E37, below a tan band), under the details' light shading
                return Math.abs(Color.red(pixel) - 0x6F) < 8 && Math.abs(Color.green(pixel) - 0x4E) < 8
                        && Math.abs(Color.blue(pixel) - 0x37) < 8;
            }
        });
        // The details page's context is its hosting activity, so the catalogue is opened from that
        // activity.
        ListView catalogue = catalogueOf((Activity) page.getContext());
        assertTrue(AppHost.texts(catalogue).contains("Free cappuccino\n"));
    }

    @Test
    public void tooFewPointsLeaveTheCouponLocked() throws Exception {
        // No tags are scanned, so only the 20 welcome points are held. The cappuccino costs 25,
        // which leaves 5 to unlock.
        FragmentActivity coupon = openCoupon(couponCatalogue(), "Free cappuccino");

        assertEquals(App.get().getString(R.string.unlock_coupon_format, "5"),
                ((TextView) coupon.findViewById(R.id.cant_get_container)).getText().toString());
        assertFalse(coupon.findViewById(R.id.get_coupon_button).isEnabled());
    }

    @Test
    public void moneyCouponIsPaidInTheBrowser() throws Exception {
        FragmentActivity coupon = openCoupon(couponCatalogue(), "Coffee beans -50%");
        coupon.findViewById(R.id.get_coupon_button).performClick();
        host.run(300);
        // The confirmation dialog is looked up by its fragment tag after the short run lets it be
        // shown.
        DialogFragment confirm = (DialogFragment) coupon.getSupportFragmentManager().findFragmentByTag("ConfirmFragmentDialog");
        confirm.getView().findViewById(R.id.done).performClick();

        // A one-element array lets the anonymous Condition hand the found intent back out.
        final Intent[] browser = new Intent[1];
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                browser[0] = Shadows.shadowOf((android.app.Application) App.get()).peekNextStartedActivity();
                return browser[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertTrue(browser[0].getDataString().startsWith(host.server.url() + "/payment?id="));
        // No coupon with template 602 exists yet: issuing waits for the payment.
        assertTrue(serverCoupon(602) == null);

        // The payment page, opened in the browser, pays and issues the coupon.
        new java.net.URL(browser[0].getDataString()).openStream().close();
        assertTrue(serverCoupon(602) != null);
        // The points stay at the welcome 20, since this coupon is paid for with money, not points.
        assertEquals(20, balance());
    }
}
