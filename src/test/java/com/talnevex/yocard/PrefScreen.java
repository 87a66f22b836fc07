package com.talnevex.yocard;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

/** The user's tap on a row of a settings screen (PreferenceActivity). */
public final class PrefScreen {

    private PrefScreen() {
    }

    @SuppressWarnings("deprecation")
    public static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
