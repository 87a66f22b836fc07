package com.talnevex.yocard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    public AppHost() {
        server = StubServer.start();
        App.get().getSharedPreferences("com.talnevex.yocard.user", Context.MODE_MULTI_PROCESS).edit()
                .putString("api_url", server.url()).commit();
    }

    public void stop() {
        for (ActivityController<? extends Activity> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        server.stop();
    }

    /** The activity the launcher starts. */
    public Activity launch() {
        Context context = App.get();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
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
            Intent next = Shadows.shadowOf((android.app.Application) App.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return start(next);
            }
            sleep(20);
        }
        return null;
    }

    /** Runs until the condition holds, or fails after the given time. */
    public void until(long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    public interface Condition {
        boolean holds();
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
