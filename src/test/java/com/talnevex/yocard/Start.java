package com.talnevex.yocard;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a launcher would (README: the start command): the launcher activity under App,
 * the stub server running, each activity the app starts followed; prints every screen reached with
 * its visible texts and writes a screenshot of the last one to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity activity = host.launch();
            print(activity);
            for (Activity next = host.run(15000); next != null; next = host.run(15000)) {
                activity = next;
                print(activity);
            }
            File file = new File("target/start.png");
            AppHost.screenshot(file.getPath(), activity);
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            host.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        System.out.print(AppHost.texts(activity.getWindow().getDecorView()));
    }
}
