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
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services =
            new java.util.HashMap<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>>();
    private int startId;

    public AppHost() {
        // Robolectric gives each test new preferences; the user the last test cached goes with them.
        User.dismiss();
        // The same holds for the card list's search state and the task manager's context.
        reset(com.talnevex.yocard.entries.CardsFilterBuilder.class, "instance");
        reset(com.talnevex.yocard.ui.loading.TaskManager.class, "instance");
        // nineoldandroids keeps its frame handler in a ThreadLocal of this thread, bound to the
        // last test's looper: its animations would never get a frame again.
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

    private static void reset(Class<?> cls, String field) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        // A service's worker still syncing would write into the next test's database (the
        // provider registry is global): each finishes its work before its service goes.
        for (org.robolectric.android.controller.ServiceController<? extends android.app.Service> c : services.values()) {
            if (c.get() instanceof android.app.IntentService) {
                try {
                    java.lang.reflect.Field field = android.app.IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    Looper looper = (Looper) field.get(c.get());
                    if (looper != null && looper.getThread().isAlive()) {
                        Shadows.shadowOf(looper).idle();
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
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
            followServices();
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
            followServices();
            sleep(20);
        }
    }

    /**
     * Runs the services the app started, as Android would: a started service is created once and
     * gets each later start; one that stopped itself is destroyed and created anew on the next.
     */
    @SuppressWarnings("unchecked")
    private void followServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf((android.app.Application) App.get()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = services.get(name);
            if (c != null && Shadows.shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                c = null;
            }
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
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
