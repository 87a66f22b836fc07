package com.talnevex.yocard.ui.activity.card;

import android.database.Cursor;
import android.widget.GridView;

import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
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

    /** Names of the cards in the grid, in its order. */
    public List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Cursor) grid.getAdapter().getItem(i)).getString(7));
        }
        return names;
    }

    /** Taps the grid cell at the position, as the user would; returns the details screen. */
    public CardDetailActivity open(int position) {
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        return host.await(CardDetailActivity.class, 5000);
    }
}
