/*
 * Lets views swap their drawables and text colors for resources with the same name and type taken
 * from another installed package, chosen by a stored theme index. loadThemes fills the static
 * packs list, and getTheme indexes that list directly, so loadThemes must run before any lookup.
 * The theme index comes from a string preference in release builds and is fixed at DEBUG_THEME
 * otherwise. Themed views call applyTheme from their constructors. It maps each attribute's
 * resource id back to a type and entry name in the app's own resources, then resolves that pair in
 * the theme package through getResourcesId, getDrawable and getColor.
 */
package com.talnevex.yocard.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;

import java.util.ArrayList;
import java.util.List;

public class Theming {

    public static final String TYPE_STYLE = "style";
    public static final String TYPE_DRAWABLE = "drawable";

    /**
     * Index returned by getThemeIndex when Config.isRelease() is false; because it is 0,
     * applyTheme changes nothing in those builds.
     */
    private static final int DEBUG_THEME = 0;

    /**
     * Position in this list is the theme index stored in preferences; an index at or past size()
     * makes get throw IndexOutOfBoundsException in getTheme.
     */
    public static ArrayList<ThemePac> packs;
    public static Bitmap mainBagroundImage;

    public static void loadThemes(Context context) {

        packs = new ArrayList<>();
        // The app's own package is entry 0, so theme index 0 always means the built-in resources.
        packs.add(new ThemePac("" + context.getPackageName()));

        List<PackageInfo> appInstalledList = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : appInstalledList) {
            // Substring match, so any package whose name contains the app package followed by
            // ".theme" counts, e.g. "com.talnevex.yocard.theme.blue"; list order follows
            // getInstalledPackages.
            if (packageInfo.packageName.indexOf(context.getPackageName() + ".theme") != -1) {
                packs.add(new ThemePac(packageInfo.packageName));
            }
        }

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        int theme = Integer.parseInt(mPrefs.getString(context.getString(R.string.preference_key_app_theme), "0"));
    }

    /**
     * Decodes the "bg" drawable of the chosen pack into mainBagroundImage; if the pack's package
     * is not found, res stays null and the previous bitmap is kept.
     */
    public static void loadThemeResources(Context context, int theme) {
        PackageManager mngr = context.getPackageManager();
        if (theme == 0) {
            int drawID = context.getResources().getIdentifier("bg", "drawable", packs.get(0).getPackName());
            mainBagroundImage = BitmapFactory.decodeResource(context.getResources(), drawID);
        } else {
            if (packs.size() > 0) {

                Resources res = null;
                try {
                    res = mngr.getResourcesForApplication(packs.get(theme).getPackName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (res != null) {
                    int drawID = res.getIdentifier("bg", "drawable",
                            packs.get(theme).getPackName());
                    mainBagroundImage = BitmapFactory.decodeResource(res, drawID);
                }
            }
        }
    }

    /**
     * Returns 0 when the theme package has no resource of that name and type; getDrawable and
     * getColor treat 0 as "keep the default".
     */
    public static int getResourcesId(Context context, String name, String type) {
        ThemePac curentTheme = getTheme(getThemeIndex(context));
        Resources res = getResources(context, curentTheme);
        return res.getIdentifier(name, type, curentTheme.getPackName());
    }

    /**
     * Falls back to the app's own Resources when the package is not installed
     * (NameNotFoundException), so the result is never null.
     */
    public static Resources getResources(Context context, ThemePac theme) {
        PackageManager mngr = context.getPackageManager();

        Resources res = null;
        try {
            res = mngr.getResourcesForApplication(theme.getPackName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (res == null) {
            res = context.getResources();
        }
        return res;
    }

    /**
     * The preference is stored as a string; a value that is not a decimal integer makes parseInt
     * throw NumberFormatException.
     */
    public static int getThemeIndex(Context context) {
        int theme = DEBUG_THEME;
        if (Config.isRelease()) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            theme = Integer.parseInt(mPrefs.getString(context.getString(R.string.preference_key_app_theme), "0"));
        }

        return theme;
    }

    public static ThemePac getTheme(int index) {
        return packs.get(index);
    }

    /**
     * Resolves the id and the Resources from the same current theme, so the id is valid for res;
     * returns null when the name is missing.
     */
    public static Drawable getDrawable(Context context, String name) {
        ThemePac curentTheme = getTheme(getThemeIndex(context));
        Resources res = getResources(context, curentTheme);

        int resourcesId = getResourcesId(context, name, TYPE_DRAWABLE);

        if (resourcesId == 0) {
            return null;
        } else {
            return res.getDrawable(resourcesId);
        }

    }

    /**
     * Returns -1 as the "not found" marker, which applyTextColor checks before setting a color.
     */
    public static int getColor(Context context, String name) {
        ThemePac curentTheme = getTheme(getThemeIndex(context));
        Resources res = getResources(context, curentTheme);

        int resourcesId = getResourcesId(context, name, ResourcesType.color.name());

        if (resourcesId == 0) {
            return -1;
        } else {
            return res.getColor(resourcesId);
        }

    }

    public static void applyTheme(Context context, View view, AttributeSet attrs) {

        int theme = getThemeIndex(context);

        // Theme 0 is skipped because the inflated views already carry the app's own resources.
        if (theme != 0) {

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MainView);

            // getIndexCount covers only attributes actually set, so unset background, src or
            // textColor entries are never visited.
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.MainView_android_background:
                        applyBackground(context, view, a.getResourceId(attr, 0));
                        break;

                    case R.styleable.MainView_android_src:
                        applySrc(context, view, a.getResourceId(attr, 0));
                        break;

                    case R.styleable.MainView_android_textColor:
                        applyTextColor(context, view, a.getResourceId(attr, 0));
                        break;

                    default:
                        break;
                }
            }

            // Recycling after the loop returns the TypedArray to the pool; it must not be read
            // after this.
            a.recycle();
        }
    }

    private static void applyBackground(Context context, View view, int resourceId) {
        if (resourceId != 0) {
            Resources resources = context.getResources();
            String resourceType = resources.getResourceTypeName(resourceId);
            String resourceName = resources.getResourceEntryName(resourceId);

            Drawable d;
            // ResourcesType.valueOf throws IllegalArgumentException for any type name other than
            // the four enum constants.
            switch (ResourcesType.valueOf(resourceType)) {
                case drawable:

                    d = getDrawable(context, resourceName);
                    if (d != null) {
                        view.setBackgroundDrawable(d);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Casts to ImageView, so it may only be reached for views that are ImageViews.
     */
    private static void applySrc(Context context, View view, int resourceId) {
        if (resourceId != 0) {
            Resources resources = context.getResources();
            String resourceType = resources.getResourceTypeName(resourceId);
            String resourceName = resources.getResourceEntryName(resourceId);

            switch (ResourcesType.valueOf(resourceType)) {
                case drawable:
                    Drawable d = getDrawable(context, resourceName);
                    if (d != null) {
                        ((ImageView) view).setImageDrawable(d);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Casts to TextView; only color resources are handled, and a -1 result leaves the XML color in
     * place.
     */
    private static void applyTextColor(Context context, View view, int resourceId) {
        if (resourceId != 0) {
            Resources resources = context.getResources();
            String resourceType = resources.getResourceTypeName(resourceId);
            String resourceName = resources.getResourceEntryName(resourceId);

            switch (ResourcesType.valueOf(resourceType)) {
                case color:

                    int color = getColor(context, resourceName);
                    if (color != -1) {
                        ((TextView) view).setTextColor(color);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Constant names must match Android resource type names exactly, since valueOf and name()
     * convert between them.
     */
    enum ResourcesType {
        drawable, color, style, mipmap;
    }

    public static class ThemePac {
        private String packName;

        public ThemePac(String packName) {
            this.packName = packName;
        }

        public String getPackName() {
            return packName;
        }

        /**
         * Shows the app's own package as "black (default)" and strips the theme prefix from
         * others, e.g. "com.talnevex.yocard.theme.blue" gives "blue".
         */
        public String getThemeName() {
            return packName.equals("com.talnevex.yocard") ? "black (default)"
                    : packName.replace("com.talnevex.yocard.theme.", "");
        }
    }
}
