package com.talnevex.yocard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as a launcher and Android would do it: runs the stub server, points Config at it,
 * starts activities from intents, lets the main looper and background work run and follows each
 * activity the app starts. Every app class that runs is created by the app itself.
 */
public class AppHost {

    public final StubServer server;
    public final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
    /** The services the app started, by class, as Android keeps one instance of each. */
    public final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services =
            new java.util.LinkedHashMap<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>>();
    private int startId;

    public AppHost() {
        // Robolectric gives each test new preferences; the user the last test cached goes with them.
        User.dismiss();
        // Nor does the card filter a screen chose (a singleton) outlive the process.
        try {
            java.lang.reflect.Field filter = com.talnevex.yocard.entries.CardsFilterBuilder.class.getDeclaredField("instance");
            filter.setAccessible(true);
            filter.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        server = StubServer.start();
        App.get().getSharedPreferences("com.talnevex.yocard.user", Context.MODE_MULTI_PROCESS).edit()
                .putString("api_url", server.url()).commit();
    }

    public void stop() {
        for (org.robolectric.android.controller.ServiceController<? extends android.app.Service> c : services.values()) {
            c.destroy();
        }
        for (ActivityController<? extends Activity> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        // Answers still in flight would reach the next test's looper: the app's queue stops here.
        try {
            java.lang.reflect.Field field = App.class.getDeclaredField("mRequestQueue");
            field.setAccessible(true);
            com.android.volley.RequestQueue queue = (com.android.volley.RequestQueue) field.get(App.get());
            if (queue != null) {
                queue.cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(com.android.volley.Request<?> request) {
                        return true;
                    }
                });
                queue.stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        server.stop();
    }

    /** The activity the launcher starts. */
    public Activity launch() {
        Context context = App.get();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Signs up through the launcher and the app's own registration screen: with "skip" when the
     * e-mail is null, else with the e-mail and the terms ticked. Returns the main screen it opens.
     */
    public com.talnevex.yocard.ui.MainActivity signUp(String email) {
        launch();
        Activity registration = await(com.talnevex.yocard.ui.activity.auth.RegistrationActivity.class, 15000);
        if (email == null) {
            registration.findViewById(R.id.skip_btn).performClick();
        } else {
            ((TextView) registration.findViewById(R.id.email)).setText(email);
            ((android.widget.CheckBox) registration.findViewById(R.id.accept_the_terms)).setChecked(true);
            registration.findViewById(R.id.sign_in_save_btn).performClick();
        }
        return await(com.talnevex.yocard.ui.MainActivity.class, 15000);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper (its clock included) and waits for background work, for up to the given
     * time, or until an activity was started; returns the started activity, or null.
     */
    public Activity run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startServices();
            Intent next = Shadows.shadowOf((android.app.Application) App.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return start(next);
            }
            sleep(20);
        }
        return null;
    }

    /** Runs, starting each activity the app starts, until one of the given class is started. */
    public <T extends Activity> T await(Class<T> cls, long millis) {
        long end = System.currentTimeMillis() + millis;
        List<String> seen = new ArrayList<String>();
        while (System.currentTimeMillis() < end) {
            Activity next = run(end - System.currentTimeMillis());
            if (cls.isInstance(next)) {
                return cls.cast(next);
            }
            if (next != null) {
                seen.add(next.getClass().getSimpleName());
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started; started: " + seen);
    }

    /** Runs until the condition holds, or fails after the given time. */
    public void until(long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startServices();
            sleep(20);
        }
    }

    /**
     * Gives each service intent the app sent to its service, as Android would: one instance per
     * class, created on the first start and again after it stopped itself.
     */
    @SuppressWarnings("unchecked")
    public void startServices() {
        Intent next;
        while ((next = Shadows.shadowOf((android.app.Application) App.get()).getNextStartedService()) != null) {
            if (next.getComponent() == null) {
                continue;
            }
            String name = next.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = services.get(name);
            if (c != null && Shadows.shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                c = null;
            }
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), next).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, c);
            }
            c.withIntent(next).startCommand(0, ++startId);
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Posts a JSON body to the stub server as another device would; returns the reply. */
    public String post(String method, String json) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/" + method).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes("UTF-8"));
        java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** The retailer issues a card of the template to the customer (as at its counter); returns the reply. */
    public String issueCard(String identifier, int templateId) throws java.io.IOException {
        String key = server.customer(identifier).get("SecurityKey").getAsString();
        return post("CreateCard", "{\"clientApplicationIdentifier\":\"" + key + "\",\"templateId\":" + templateId
                + ",\"number\":\"\"}");
    }

    /**
     * Clicks the row of the item with this id in the shown ActionBarSherlock popup menu, held by the
     * owner's MenuPopupHelper field of the given name.
     */
    public void clickPopupItem(Object owner, String field, int itemId) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            Object helper = f.get(owner);
            java.lang.reflect.Field p = helper.getClass().getDeclaredField("mPopup");
            p.setAccessible(true);
            Object popup = p.get(helper);
            android.widget.ListView list = (android.widget.ListView) popup.getClass().getMethod("getListView").invoke(popup);
            android.widget.ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((com.actionbarsherlock.view.MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                    list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Taps the card with this name in the cards tab of the main screen and returns the view of its
     * page in the card details screen that opens.
     */
    public View openCardDetails(com.talnevex.yocard.ui.MainActivity main, String name) {
        final android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) main.findViewById(R.id.drag_grid);
        int position = -1;
        long end = System.currentTimeMillis() + 15000;
        while (position < 0 && System.currentTimeMillis() < end) {
            run(100);
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                android.database.Cursor row = (android.database.Cursor) grid.getAdapter().getItem(i);
                if (name.equals(row.getString(row.getColumnIndexOrThrow("name")))) {
                    position = i;
                }
            }
        }
        if (position < 0) {
            throw new AssertionError("no card " + name + " in the cards tab");
        }
        int rowId = ((android.database.Cursor) grid.getAdapter().getItem(position)).getInt(0);
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        final android.support.v4.app.FragmentActivity details =
                await(com.talnevex.yocard.ui.activity.card.CardDetailActivity.class, 5000);
        final String tag = "android:switcher:" + R.id.container + ":" + rowId;
        until(5000, new Condition() {
            @Override
            public boolean holds() {
                android.support.v4.app.Fragment f = details.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null;
            }
        });
        return details.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Chooses the item with this id from the activity's options menu, built and dispatched as the
     * window does when the user opens the menu.
     */
    public void clickOptionsItem(Activity activity, int itemId) {
        android.view.Menu menu = new android.widget.PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        android.view.MenuItem item = menu.findItem(itemId);
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            throw new AssertionError("no options item " + itemId);
        }
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** The first view of the type in a view tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Visible texts of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
