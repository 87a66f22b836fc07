/*
 * Drives the main screen's "more" menu in a Robolectric test by clicking the show_more view and
 * then handling each title in turn. For each title it waits for a popup window to be showing,
 * finds the first AdapterView inside that popup, locates the item whose MenuItem title matches,
 * and clicks it. Each wait needs a popup other than the one used for the previous title, so titles
 * must be passed in the order their submenus open.
 */
package com.talnevex.yocard;

import android.app.Activity;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import org.robolectric.Shadows;

/** The user's taps on the main screen's "more" menu (UIUtils.initExtededMainMenu) and its submenus. */
public final class MainMenu {

    private MainMenu() {
    }

    /** Opens the menu with the show_more button and taps the items of the given titles in turn. */
    public static void choose(AppHost host, Activity main, String... titles) {
        main.findViewById(R.id.show_more).performClick();
        PopupWindow shown = null;
        for (String title : titles) {
            // For the first title this is null, so any showing popup qualifies; after that, the
            // wait only ends once a newer popup has appeared.
            final PopupWindow previous = shown;
            host.until(3000, new AppHost.Condition() {
                @Override
                public boolean holds() {
                    PopupWindow latest = latest();
                    return latest != null && latest != previous && latest.isShowing();
                }
            });
            shown = latest();
            AdapterView<?> list = list(shown.getContentView());
            // The loop does not stop at a match, so if two items share a title, the last one is
            // clicked.
            int position = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                    position = i;
                }
            }
            if (position < 0) {
                throw new AssertionError("no menu item " + title);
            }
            list.performItemClick(null, position, list.getAdapter().getItemId(position));
        }
    }

    private static PopupWindow latest() {
        return Shadows.shadowOf(App.get()).getLatestPopupWindow();
    }

    /**
     * Depth-first search returning the first AdapterView found, or null when the tree has none.
     */
    private static AdapterView<?> list(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
