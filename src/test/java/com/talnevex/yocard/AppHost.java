package com.talnevex.yocard;

import android.app.Activity;
import android.app.Service;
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
import org.robolectric.android.controller.ServiceController;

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
    /** Services the app started, one running instance per class, as Android keeps them. */
    private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<String, ServiceController<? extends Service>>();
    private final List<ServiceController<? extends Service>> allServices = new ArrayList<ServiceController<? extends Service>>();
    private int startId;

    public AppHost() {
        // Robolectric gives each test new preferences; the user the last test cached goes with them.
        User.dismiss();
        // SharedPrefFacade keeps the preferences of the first test's App in a static.
        setStatic(com.talnevex.yocard.util.SharedPrefFacade.class, "sharedPref",
                android.preference.PreferenceManager.getDefaultSharedPreferences(App.get()));
        // So is the database helper, a singleton bound to the last test's files: each test opens its own.
        setStatic(com.talnevex.yocard.data.prov.DatabaseHelper.class, "instance", null);
        // Nor does the card filter a screen chose (a singleton) outlive the process.
        setStatic(com.talnevex.yocard.entries.CardsFilterBuilder.class, "instance", null);
        // The image cache, another singleton, would show the last test's images under the same names.
        com.talnevex.yocard.util.ImageCache.getInstance().evictAll();
        // So are the task manager's context and nineoldandroids' frame handler, kept in a ThreadLocal
        // of this thread and bound to the last test's looper: its animations would never get a frame again.
        setStatic(com.talnevex.yocard.ui.loading.TaskManager.class, "instance", null);
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        try {
            java.lang.reflect.Field handler = com.nineoldandroids.animation.ValueAnimator.class.getDeclaredField("sAnimationHandler");
            handler.setAccessible(true);
            ((ThreadLocal<?>) handler.get(null)).remove();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        server = StubServer.start();
        App.get().getSharedPreferences("com.talnevex.yocard.user", Context.MODE_MULTI_PROCESS).edit()
                .putString("api_url", server.url()).commit();
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            java.lang.reflect.Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        // A service's worker still syncing would write into the next test's database: each
        // finishes the work it was given before its service goes.
        for (ServiceController<? extends Service> c : allServices) {
            if (c.get() instanceof android.app.IntentService) {
                try {
                    java.lang.reflect.Field field = android.app.IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    Looper looper = (Looper) field.get(c.get());
                    if (looper != null && looper.getThread().isAlive()) {
                        Shadows.shadowOf(looper).idle();
                    }
                    c.destroy();
                    if (looper != null) {
                        looper.getThread().join(10000);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                try {
                    c.destroy();
                } catch (RuntimeException ignored) {
                    // already stopped
                }
            }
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
        // So would background tasks still running: Robolectric hands the next test's providers to
        // every resolver, and a late card update lands in that test's database. They end here.
        try {
            long end = System.currentTimeMillis() + 20000;
            for (Object pool : new Object[]{android.os.AsyncTask.THREAD_POOL_EXECUTOR,
                    Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null)}) {
                java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) pool;
                while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                    sleep(20);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        server.stop();
    }

    /** This version's change log counts as seen, so it doesn't open over the screens under test. */
    public void versionSeen() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(App.get()).edit()
                .putString("app_version_value", Constants.APP_VERSION_NAME).commit();
    }

    /** The user leaves the app: every activity started so far finishes and is destroyed. */
    public void close() {
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isDestroyed()) {
                c.get().finish();
                c.pause().stop().destroy();
            }
        }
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
                return deliver(next);
            }
            sleep(20);
        }
        return null;
    }

    /**
     * Hands a started intent on as Android's activity stack does (Robolectric keeps none): with
     * CLEAR_TOP the activities above a live instance of the target are finished; a single-top
     * target (launch mode or flag) on top then gets the intent through onNewIntent.
     */
    private Activity deliver(Intent intent) {
        int mode;
        try {
            mode = App.get().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean singleTop = mode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        List<ActivityController<? extends Activity>> live = new ArrayList<ActivityController<? extends Activity>>();
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isFinishing() && !c.get().isDestroyed()) {
                live.add(c);
            }
        }
        int target = -1;
        for (int k = 0; k < live.size(); k++) {
            if (live.get(k).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                target = k;
            }
        }
        if (target >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int k = live.size() - 1; k > target; k--) {
                live.get(k).get().finish();
            }
            if (!singleTop) {
                live.get(target).get().finish();
            }
        } else if (target != live.size() - 1) {
            target = -1;
        }
        if (target >= 0 && singleTop) {
            live.get(target).newIntent(intent);
            return live.get(target).get();
        }
        return start(intent);
    }

    /**
     * Back on the caller once the activity it started finished, as Android does it: the finished
     * one's result goes to the caller's onActivityResult, then the caller resumes.
     */
    public void returnTo(Activity caller, Activity finished) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " has not finished");
        }
        org.robolectric.shadows.ShadowActivity top = Shadows.shadowOf(finished);
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), top.getResultCode(), top.getResultIntent());
        for (ActivityController<? extends Activity> c : started) {
            if (c.get() == caller) {
                c.pause().resume();
            }
        }
    }

    /** Taps the settings row of the preference with this key. */
    @SuppressWarnings("deprecation")
    public static void clickPreference(android.preference.PreferenceActivity activity, String key) {
        android.widget.ListView list = activity.getListView();
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Hands each service intent the app started to the running instance of its class, created
     * first if needed (an IntentService then works on its own thread), as Android does
     * (Robolectric only records them).
     */
    @SuppressWarnings("unchecked")
    public void startServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf((android.app.Application) App.get()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null || Shadows.shadowOf(controller.get()).isStoppedBySelf()) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
                allServices.add(controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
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

    /** Runs until the condition holds and no sync action is running or due (at most ms). */
    public void untilSynced(long ms, final Condition condition) {
        until(ms, new Condition() {
            @Override
            public boolean holds() {
                return condition.holds() && syncIdle();
            }
        });
    }

    /** Runs until the app has fetched every event the server queued for the customer and synced. */
    public void untilEventsFetched(final String customer, long ms) {
        untilSynced(ms, new Condition() {
            @Override
            public boolean holds() {
                return server.customer(customer).getAsJsonArray("Events").size() == 0;
            }
        });
    }

    /** No row of the app's sync queue is running or due. */
    public static boolean syncIdle() {
        android.database.Cursor c = App.get().getContentResolver().query(com.talnevex.yocard.data.prov.ProviderContract.Events.CONTENT_URI,
                new String[]{"_id"}, "status='RUNNING' OR (status='PENDING' AND datetime(start_time) <= datetime('now', 'localtime'))", null, null);
        try {
            return c.getCount() == 0;
        } finally {
            c.close();
        }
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

    /** Clicks the visible view of the tree that shows exactly this text. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in\n" + texts(root));
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    /**
     * Draws the screen as the user sees it (needs NATIVE graphics): each given activity in turn (one
     * over another, as a see-through one lies over the one below), with its window, then the popups
     * attached to it, then its dialogs, each at its place, dimmed behind where its window asks for it;
     * writes a PNG.
     */
    @SuppressWarnings("unchecked")
    public static void screenshot(String path, Activity... activities) {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field viewsField = global.getClass().getDeclaredField("mViews");
            java.lang.reflect.Field paramsField = global.getClass().getDeclaredField("mParams");
            viewsField.setAccessible(true);
            paramsField.setAccessible(true);
            List<View> views = (List<View>) viewsField.get(global);
            List<android.view.WindowManager.LayoutParams> params = (List<android.view.WindowManager.LayoutParams>) paramsField.get(global);
            View screen = activities[0].getWindow().getDecorView();
            // Robolectric draws no frames, so view animations start with the first draw and their
            // clock (the window's drawing time) stands: a few frames drawn with the clock going on
            // between them let them run and end as on a device
            java.lang.reflect.Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            for (int frame = 0; frame < 4; frame++) {
                for (View view : new ArrayList<View>(views)) {
                    clearGhosts(view);
                    Object info = attachInfo.get(view);
                    if (info != null) {
                        java.lang.reflect.Field time = info.getClass().getDeclaredField("mDrawingTime");
                        time.setAccessible(true);
                        time.setLong(info, android.os.SystemClock.uptimeMillis());
                    }
                    view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(view.getWidth(), 1),
                            Math.max(view.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888)));
                }
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            for (Activity activity : activities) {
                View decor = activity.getWindow().getDecorView();
                List<Integer> order = new ArrayList<Integer>();
                for (int layer = 0; layer < 3; layer++) {
                    for (int i = 0; i < views.size(); i++) {
                        int type = params.get(i).type;
                        boolean sub = type >= android.view.WindowManager.LayoutParams.FIRST_SUB_WINDOW
                                && type <= android.view.WindowManager.LayoutParams.LAST_SUB_WINDOW;
                        if ((views.get(i) == decor ? 0 : sub ? 1 : 2) == layer) {
                            order.add(i);
                        }
                    }
                }
                for (int i : order) {
                    View view = views.get(i);
                    Context context = view.getContext();
                    while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
                        context = ((android.content.ContextWrapper) context).getBaseContext();
                    }
                    if (view != decor && context != activity || !view.isShown()) {
                        continue;
                    }
                    android.view.WindowManager.LayoutParams lp = params.get(i);
                    if ((lp.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                        canvas.drawColor(android.graphics.Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                    }
                    int[] at = new int[2];
                    view.getLocationOnScreen(at);
                    if (lp.type == android.view.WindowManager.LayoutParams.TYPE_APPLICATION && view != decor) {
                        // a dialog's window: Robolectric lays it out without placing it
                        android.graphics.Rect place = new android.graphics.Rect();
                        android.view.Gravity.apply(lp.gravity == 0 ? android.view.Gravity.CENTER : lp.gravity, view.getWidth(),
                                view.getHeight(), new android.graphics.Rect(0, 0, decor.getWidth(), decor.getHeight()), lp.x, lp.y, place);
                        at[0] = place.left;
                        at[1] = place.top;
                    }
                    canvas.save();
                    canvas.translate(at[0], at[1]);
                    view.draw(canvas);
                    canvas.restore();
                }
            }
            java.io.FileOutputStream out = new java.io.FileOutputStream(path);
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric runs a view's animation itself and clears it at its end, so a view removed while it
     * animated stays drawn among its parent's disappearing children; Android drops it there.
     */
    private static void clearGhosts(View view) throws ReflectiveOperationException {
        if (view instanceof ViewGroup) {
            java.lang.reflect.Field field = ViewGroup.class.getDeclaredField("mDisappearingChildren");
            field.setAccessible(true);
            List<?> ghosts = (List<?>) field.get(view);
            boolean still = false;
            for (int i = 0; ghosts != null && i < ghosts.size(); i++) {
                still |= ((View) ghosts.get(i)).getAnimation() != null;
            }
            if (ghosts != null && !still) {
                ((ViewGroup) view).clearDisappearingChildren();
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearGhosts(((ViewGroup) view).getChildAt(i));
            }
        }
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
