/*
 * Robolectric tests of the in-app help. They cover the help overlay opened from the main menu, the
 * one-time hint layer over the retailer list, and the tutorial started from Settings. Each test
 * starts from a new AppHost with the change log already marked seen, drives the screens by clicks,
 * and waits through host.until or host.await polling. The points and collect helpers walk the
 * content view tree to find the HelpPointView hints the help screen places.
 */
package com.talnevex.yocard.ui.activity.help;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.MainMenu;
import com.talnevex.yocard.R;
import com.talnevex.yocard.RealTabHost;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.PrefActivity;
import com.talnevex.yocard.ui.activity.addcard.CreateCardByRetailerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class HelpTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // The hint icons pulse forever; Robolectric's own animation runner would step them without end.
        ShadowView.setUseRealViewAnimations(true);
        // This version's change log was seen before, so it doesn't come up over the screens here.
        host.versionSeen();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void helpFromMenuMarksTheMainTabsAndShowsTheTappedHint() {
        MainActivity main = host.signUp(null);

        MainMenu.choose(host, main, "Help");
        final HelpActivity help = host.await(HelpActivity.class, 5000);
        // Hint points are added after the activity starts, so the test polls until at least one
        // exists before reading their texts.
        host.until(3000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return points(help).size() > 0;
            }
        });

        List<String> texts = new ArrayList<String>();
        HelpPointView inbox = null;
        for (HelpPointView point : points(help)) {
            texts.add(point.getText());
            if (point.getText().equals("Messages from shops and friends.")) {
                inbox = point;
            }
        }
        // Checks containment, not equality, so extra hints or a different order still pass. The
        // collected texts are the failure message.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Your coupons.", "All your cards.",
                "Messages from shops and friends.", "Add a card: scan a tag, pick a shop or get an offer.")));
        // inbox is still null here if no hint carried the messages text, and the click then
        // throws, failing the test at this step.
        inbox.performClick();
        // After the tap, the tapped hint's text comes first in the content's text dump, which is
        // why startsWith is enough.
        assertTrue(AppHost.texts(help.findViewById(android.R.id.content)).startsWith("Messages from shops and friends.\n"));
    }

    @Test
    public void retailerListShowsItsHintOnlyTheFirstTime() {
        MainActivity main = host.signUp(null);
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
        host.run(300);

        main.findViewById(R.id.add_by_barcode).performClick();
        host.await(CreateCardByRetailerActivity.class, 3000);
        Activity layer = host.await(HelpLayerActivity.class, 3000);
        assertEquals("Choose the shop that issued your card.", ((TextView) layer.findViewById(R.id.text)).getText().toString());
        // This hint offers no "do not show" option. It is still shown only once, as the second
        // visit below checks.
        assertEquals(View.GONE, layer.findViewById(R.id.do_not_show).getVisibility());
        layer.findViewById(R.id.done).performClick();
        assertTrue(layer.isFinishing());

        main.findViewById(R.id.add_by_barcode).performClick();
        host.await(CreateCardByRetailerActivity.class, 3000);
        // Second visit: the retailer list opens again, but a further second of running is expected
        // to give null, with no new hint layer.
        assertNull(host.run(1000));
    }

    @Test
    public void tutorialFromSettingsWalksThroughTheTabsOneTapEach() {
        MainActivity main = host.signUp(null);
        MainMenu.choose(host, main, "Settings");
        PrefActivity settings = host.await(PrefActivity.class, 5000);

        AppHost.clickPreference(settings, "app_tutorial");
        final TutorialActivity tutorial = host.await(TutorialActivity.class, 3000);
        // Starting the tutorial from Settings also finishes the Settings screen behind it.
        assertTrue(settings.isFinishing());

        List<String> tips = new ArrayList<String>();
        // Three steps, one per tip. Each tap on the container's parent moves on to the next tip,
        // and after the third tap the activity is expected to be finishing.
        for (int step = 0; step < 3; step++) {
            // The tip view can be replaced between steps, so each step waits until a text view is
            // present again before reading it.
            host.until(2000, new AppHost.Condition() {
                @Override
                public boolean holds() {
                    return tutorial.findViewById(R.id.text) != null;
                }
            });
            tips.add(((TextView) tutorial.findViewById(R.id.text)).getText().toString());
            ((View) tutorial.findViewById(R.id.container).getParent()).performClick();
            host.run(200);
        }
        assertEquals(java.util.Arrays.asList(main.getString(R.string.tutorial_tip_1), main.getString(R.string.tutorial_tip_2),
                main.getString(R.string.tutorial_tip_3)), tips);
        assertTrue(tutorial.isFinishing());
    }

    // Returns the HelpPointView hints under the activity's content view in depth-first order. The
    // list is empty while the overlay has placed none yet.
    private static List<HelpPointView> points(Activity help) {
        List<HelpPointView> points = new ArrayList<HelpPointView>();
        collect(help.findViewById(android.R.id.content), points);
        return points;
    }

    // A HelpPointView is taken as a leaf and its children are not searched. Views that are neither
    // a hint nor a ViewGroup are skipped.
    private static void collect(View view, List<HelpPointView> out) {
        if (view instanceof HelpPointView) {
            out.add((HelpPointView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
