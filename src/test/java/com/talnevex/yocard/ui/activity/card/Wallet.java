package com.talnevex.yocard.ui.activity.card;

import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.MenuItem;

import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.help.ChangeLogActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A user signed up with an e-mail whose cards the stub server issues from its seed templates (its
 * CreateCard call) and the app brings in with its own start-up sync; the main screen's card grid
 * (tab 1) shows them.
 */
public class Wallet {

    public static final String EMAIL = "ann@example.org";
    /** Loyalty card of program 1: barcode, layout, news, indoor map. */
    public static final int COFFEE_CLUB = 101;
    /** Discount card: barcode, support phone. */
    public static final int COFFEE_GIFT = 102;
    /** Discount card: QR code, receipt photos, indoor map. */
    public static final int BOOK_NOOK = 201;

    public final AppHost host;
    public final MainActivity main;
    public final GridView grid;

    public Wallet(AppHost host, int... templates) throws java.io.IOException {
        this.host = host;
        main = host.signUp(EMAIL);
        // The first start shows the change log; the user leaves it with Back (its OK button goes on
        // to the tutorial).
        host.await(ChangeLogActivity.class, 10000).onBackPressed();
        String key = host.server.customer(EMAIL).get("SecurityKey").getAsString();
        for (int template : templates) {
            host.post("CreateCard", "{\"clientApplicationIdentifier\":{\"SecurityKey\":\"" + key + "\"},\"templateId\":"
                    + template + ",\"number\":\"\"}");
        }
        grid = (GridView) main.findViewById(R.id.drag_grid);
        awaitCards(templates.length);
    }

    public void awaitCards(final int count) {
        host.until(30000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == count && grid.getChildCount() == count;
            }
        });
    }

    /** Waits for the loyalty program, which comes with its own server event, possibly after its card. */
    public void awaitProgram(final int serverId) {
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ProviderHelper.getCount(main.getContentResolver(), ProviderContract.Loyalties.CONTENT_URI,
                        LoyaltyProgramTable.server_id + "=?", String.valueOf(serverId)) > 0;
            }
        });
    }

    /** Names of the cards in the grid, in its order. */
    public List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Cursor) grid.getAdapter().getItem(i)).getString(7));
        }
        return names;
    }

    /**
     * Taps the item with the title in the popup menu (ActionBarSherlock's MenuPopupHelper) that
     * the owner keeps in the field and has shown.
     */
    public static void tapMenuItem(AppHost host, Object owner, String field, String title) throws Exception {
        host.run(300);
        java.lang.reflect.Field helper = owner.getClass().getDeclaredField(field);
        helper.setAccessible(true);
        java.lang.reflect.Field popup = MenuPopupHelper.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView list = ((IcsListPopupWindow) popup.get(helper.get(owner))).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Taps the grid cell at the position, as the user would; returns the details screen once its
     * opening animation has revealed the buttons and the description.
     */
    public CardDetailActivity open(int position) {
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        final CardDetailActivity details = host.await(CardDetailActivity.class, 5000);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                View buttons = details.findViewById(R.id.buttons_with_points_container);
                return buttons != null && buttons.isShown();
            }
        });
        return details;
    }
}
