/*
 * Robolectric tests of the shops map and its search. withShops signs up, has the server issue two
 * cards at the counter, and waits until three named shops are synced locally. The map is then
 * opened from the main screen's more menu, from a card's details, or from resolved search and view
 * intents. Markers are read from the GoogleMap of the activity's SupportMapFragment and compared
 * as sorted title lists. Tests also follow a marker to its shop screen and on to the filtered main
 * screen, and filter the map by search text, suggestion and category.
 */
package com.talnevex.yocard.ui.activity.map;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MarketsMapTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs up, gets the Coffee Point and Book Nook cards at the counter, and lets the app sync their shops. */
    private MainActivity withShops() throws Exception {
        MainActivity main = host.signUp("ann@example.org");
        // Two cards are issued on the server side. Their shops reach the app only through sync,
        // hence the wait below.
        host.issueCard("ann@example.org", 101);
        host.issueCard("ann@example.org", 201);
        host.until(30000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Counts only shops whose names have arrived. Three are expected: two for the
                // coffee retailer and one for the book shop.
                Cursor cur = App.get().getContentResolver().query(ProviderContract.Shops.CONTENT_URI, null,
                        "name IS NOT NULL", null, null);
                int n = cur.getCount();
                cur.close();
                return n == 3;
            }
        });
        return main;
    }

    private MarketsMapActivity openMapFromMenu(MainActivity main) {
        main.findViewById(R.id.show_more).performClick();
        host.run(300);
        // The map item lives in the popup the show-more button opens, found by the popup's field
        // name mMainMenuMore.
        host.clickPopupItem(main, "mMainMenuMore", R.id.show_on_map);
        return host.await(MarketsMapActivity.class, 5000);
    }

    private static GoogleMap map(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
    }

    /**
     * Waits until any marker exists, then returns the titles sorted so comparisons don't depend on
     * the order markers were added.
     */
    private List<String> markerTitles(final GoogleMap map) {
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !map.getMarkers().isEmpty();
            }
        });
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        java.util.Collections.sort(titles);
        return titles;
    }

    @Test
    public void menuMapShowsTheShopsAndAMarkerOpensTheShop() throws Exception {
        MarketsMapActivity mapActivity = openMapFromMenu(withShops());
        GoogleMap map = map(mapActivity);

        // The map opened from the menu shows all three synced shops.
        assertEquals("[Book Nook Riverside, Coffee Point Khreshchatyk, Coffee Point Station]", markerTitles(map).toString());

        Marker station = null;
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals("Coffee Point Station")) station = marker;
        }
        // Clicking the marker's info window opens the shop screen. station is still null here if
        // no marker has that title.
        map.clickInfoWindow(station);
        final MarketActivity shop = host.await(MarketActivity.class, 5000);
        // The address text is waited for as the sign that the shop's details have loaded.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return AppHost.texts(shop.getWindow().getDecorView()).contains("Vokzalna Sq 1, Kyiv");
            }
        });
        String texts = AppHost.texts(shop.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Coffee Point Station"));
        assertTrue(texts, texts.contains("+380441000012"));
        assertTrue(texts, texts.contains("shop12@yocard.example"));

        // The shop's menu leads to the cards of its retailer on the main screen.
        host.clickOptionsItem(shop, R.id.card);
        // The options item leads to the main screen, filtered to the cards of this shop's
        // retailer.
        MainActivity filtered = host.await(MainActivity.class, 5000);
        final android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) filtered.findViewById(R.id.drag_grid);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // the main screen may be the running one, which filters on its new intent
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
            }
        });
        // The adapter's items are Cursors. The one row left is the card of the coffee program.
        Cursor row = (Cursor) grid.getAdapter().getItem(0);
        assertEquals("Coffee Point Club", row.getString(row.getColumnIndexOrThrow("name")));
    }

    @Test
    public void searchPutsTheChosenShopAloneOnTheMap() throws Exception {
        final MarketsMapActivity mapActivity = openMapFromMenu(withShops());
        GoogleMap map = map(mapActivity);
        markerTitles(map);

        mapActivity.findViewById(R.id.search).performClick();
        host.run(300);
        final MarketsListFragmentOld dialog = (MarketsListFragmentOld) mapActivity.getSupportFragmentManager()
                .findFragmentByTag("MarketsListFragment");
        // Typing into the EditText inside the search view starts an asynchronous filter, so the
        // list's count is polled below.
        AppHost.find(dialog.getView().findViewById(R.id.shops_search_view), EditText.class).setText("book");
        final ListView list = (ListView) dialog.getView().findViewById(android.R.id.list);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // The item click takes a row view, built here fresh from the adapter for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        host.run(300);

        // Picking the search result leaves only that shop's marker on the map.
        assertEquals("[Book Nook Riverside]", markerTitles(map).toString());
    }

    @Test
    public void cardDetailsShowOnlyThatCardsShops() throws Exception {
        final View details = host.openCardDetails(withShops(), "Coffee Point Club");
        // The show-on-map button is polled until enabled before it is clicked.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return details.findViewById(R.id.show_on_map).isEnabled();
            }
        });

        details.findViewById(R.id.show_on_map).performClick();
        MarketsMapActivity mapActivity = host.await(MarketsMapActivity.class, 5000);

        // Only the two shops of the coffee card show, without the book shop.
        assertEquals("[Coffee Point Khreshchatyk, Coffee Point Station]", markerTitles(map(mapActivity)).toString());
    }

    @Test
    public void theSearchDialogsQueryAndSuggestionFindShops() throws Exception {
        withShops();

        // Submitting the query, as the search dialog does.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(App.get().getPackageName());
        // setPackage keeps resolution inside this app. resolved then picks the single activity
        // that takes the search, and "coffee" matches both coffee shops.
        search.putExtra(SearchManager.QUERY, "coffee");
        MarketsMapActivity byQuery = (MarketsMapActivity) host.start(resolved(search));
        assertEquals("[Coffee Point Khreshchatyk, Coffee Point Station]", markerTitles(map(byQuery)).toString());

        // Picking a suggestion: the provider of searchable.xml suggests, its row opens the branch.
        Cursor suggestions = App.get().getContentResolver().query(
                Uri.parse("content://com.talnevex.yocard.data.BranchProvider/search_suggest_query"), null, " ?",
                new String[]{"station"}, null);
        // Exactly one suggestion is expected for "station".
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        // The suggestion's intent data id is appended to the branch URI, as the search dialog
        // builds the view intent from a picked row.
        Intent pick = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.talnevex.yocard.data.BranchProvider/branch/"
                + suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))));
        suggestions.close();
        MarketsMapActivity bySuggestion = (MarketsMapActivity) host.start(resolved(pick));
        // Opening by suggestion puts only that one branch on the map.
        assertEquals("[Coffee Point Station]", markerTitles(map(bySuggestion)).toString());
    }

    @Test
    public void aCategoryLeavesOnlyItsShopsOnTheMap() throws Exception {
        MarketsMapActivity mapActivity = openMapFromMenu(withShops());
        GoogleMap map = map(mapActivity);
        markerTitles(map);

        mapActivity.findViewById(R.id.select_category).performClick();
        host.run(200);
        // The category popup's rows are reached by reflection, through the action bar view's
        // mQuickAction and that object's mRootView.
        Object quickAction = field(mapActivity.findViewById(R.id.map_action_bar_view), "mQuickAction");
        android.view.ViewGroup rows = (android.view.ViewGroup) field(quickAction, "mRootView");
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Clicks each row whose text starts with "Other". Only the book shop is left
            // afterwards, so it is the one in that category.
            if (AppHost.texts(rows.getChildAt(i)).startsWith("Other\n")) {
                rows.getChildAt(i).performClick();
            }
        }
        host.run(200);

        assertEquals("[Book Nook Riverside]", markerTitles(map).toString());
    }

    /**
     * getDeclaredField looks only at the exact runtime class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Intent resolved(Intent intent) {
        // As startActivity does, a content URI brings the type its provider gives.
        if (intent.getData() != null) {
            intent = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(App.get()));
        }
        java.util.List<android.content.pm.ResolveInfo> found = App.get().getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one activity must accept the intent. Its class name then makes the intent
        // explicit for host.start.
        assertEquals(1, found.size());
        return new Intent(intent).setClassName(App.get(), found.get(0).activityInfo.name);
    }
}
