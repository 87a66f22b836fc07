/*
 * Tests the card home-screen widget from start to end. A card is issued and the test waits until
 * it is stored locally with a front image. A widget is then created through Robolectric's
 * AppWidgetManager shadow. The test finds the app's single configure activity by action and starts
 * it with the widget id. Choosing the card must return RESULT_OK with that id, and the widget must
 * show the card's bitmap. Tapping the widget must open CardActivity for the card's local row. A
 * second test starts the configure screen without a widget id and expects it to cancel.
 */
package com.talnevex.yocard.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.ui.activity.card.CardActivity;
import com.talnevex.yocard.ui.activity.widget.SelectCardForWidgetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardWidgetTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // The change log would open over the card the widget opens.
        host.versionSeen();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aConfiguredWidgetShowsTheChosenCardAndOpensIt() throws Exception {
        host.signUp("ann@example.org");
        host.issueCard("ann@example.org", 201);
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // with its front image, which the widget shows
                Cursor c = App.get().getContentResolver().query(ProviderContract.Cards.CONTENT_URI, null,
                        "name=? AND " + CardsTable.front_image + "<>''", new String[]{"Book Nook 10%"}, null);
                // The count is taken only for rows with a non-empty front image, since the widget
                // needs that image to draw the card.
                int n = c.getCount();
                c.close();
                return n == 1;
            }
        });

        // The launcher places the widget, then opens its configure screen with the widget id.
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(App.get()));
        // The shadow builds the widget view from widget_card and returns its new id.
        final int widgetId = widgets.createWidget(CardAppWidget.class, R.layout.widget_card);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(App.get().getPackageName());
        List<ResolveInfo> found = App.get().getPackageManager().queryIntentActivities(configure, 0);
        // Exactly one activity in the package must answer the configure action, and its class name
        // is then used to target it.
        assertEquals(1, found.size());
        configure.setClassName(App.get(), found.get(0).activityInfo.name);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        final Activity select = host.start(configure);
        final GridView grid = (GridView) select.findViewById(R.id.cards_view);
        // The grid lists the one issued card.
        assertEquals(1, grid.getAdapter().getCount());

        // The row view is built straight from the adapter because the test presses the card inside
        // it.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.card).performClick();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(select).getResultCode());
        // The result intent returns the same widget id, which the launcher uses to accept the
        // configuration.
        assertEquals(widgetId, Shadows.shadowOf(select).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The progress bar goes away once the card image has been loaded into the widget.
                return widgets.getViewFor(widgetId).findViewById(R.id.card_progress_bar).getVisibility() == View.GONE;
            }
        });
        ImageView card = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.card);
        assertNotNull(((BitmapDrawable) card.getDrawable()).getBitmap());

        card.performClick();
        CardActivity opened = host.await(CardActivity.class, 5000);
        Cursor c = App.get().getContentResolver().query(ProviderContract.Cards.CONTENT_URI, new String[]{"_id"},
                "name=?", new String[]{"Book Nook 10%"}, null);
        c.moveToFirst();
        // The widget passes the card's local _id as the "id" extra.
        assertEquals(c.getInt(0), opened.getIntent().getIntExtra("id", -1));
        c.close();
    }

    @Test
    public void theConfigureScreenWithoutAWidgetIdCancels() {
        // No EXTRA_APPWIDGET_ID is given, so the screen must finish at once with RESULT_CANCELED.
        Activity select = host.start(new Intent(App.get(), SelectCardForWidgetActivity.class));

        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(select).getResultCode());
    }
}
