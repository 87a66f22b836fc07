/*
 * Checks that starring a card on its details screen makes it the only card the Favorites screen
 * lists when opened from the main menu. Wallet sets up the user with two cards and opens one
 * card's details, and collect walks the Favorites view tree for card names.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.view.View;
import android.view.ViewGroup;

import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.activity.card.Wallet;
import com.talnevex.yocard.ui.view.FavoriteCardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A card made a favorite in its details is listed by Favorites from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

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
     * Walks the tree depth first: every FavoriteCardView that holds a card adds its name in view
     * order, and every ViewGroup is descended into.
     */
    private static void collect(View view, List<String> names) {
        if (view instanceof FavoriteCardView && ((FavoriteCardView) view).getCard() != null) {
            names.add(((FavoriteCardView) view).getCard().name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    @Test
    public void cardStarredInItsDetailsIsListedInFavorites() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.COFFEE_GIFT, Wallet.BOOK_NOOK);
        final CardDetailActivity details = wallet.open(0);

        details.findViewById(R.id.add_to_fav).performClick();
        // The star shows as selected right after the click.
        assertTrue(details.findViewById(R.id.add_to_fav).isSelected());
        // Back closes the details screen; the main menu is used only after it is finishing.
        details.onBackPressed();
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return details.isFinishing();
            }
        });
        wallet.main.findViewById(R.id.show_more).performClick();
        // After show_more, the Favorites entry is reached through the menu named mMainMenuMore.
        Wallet.tapMenuItem(host, wallet.main, "mMainMenuMore", "Favorites");
        final FavoritesActivity favorites = host.await(FavoritesActivity.class, 5000);

        final List<String> names = new ArrayList<String>();
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The list is cleared on each poll so that a repeated walk does not add names
                // twice.
                names.clear();
                collect(favorites.findViewById(R.id.horizontal_pager), names);
                return !names.isEmpty();
            }
        });
        // Only the starred card, opened as card 0 of the wallet, is listed; the other card is not.
        assertEquals("[Coffee Point Gift Card]", names.toString());
        // With a favorite present, the empty view is hidden.
        assertEquals(View.GONE, favorites.findViewById(android.R.id.empty).getVisibility());
    }
}
