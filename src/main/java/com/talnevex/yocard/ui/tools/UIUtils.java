/*
 * Static helpers for the main UI. They launch outside intents (store page, mail client), open app
 * screens and log a map statistic, and make a WebView transparent. They also build the overflow
 * popup menu and act on its item ids. Other helpers count app starts to offer a share dialog and
 * match GCM push registration to the user's push preference. initExtededMainMenu assigns the
 * resource ids that onExtendedMenuItemClick switches on. The start counter, the chosen debug
 * locale and the push flag are kept in the default SharedPreferences.
 */
package com.talnevex.yocard.ui.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.NotificationDbHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.PrefActivity;
import com.talnevex.yocard.ui.activity.card.NewsActivity;
import com.talnevex.yocard.ui.activity.dev.DevActivity;
import com.talnevex.yocard.ui.activity.help.HelpActivity;
import com.talnevex.yocard.ui.activity.help.TutorialActivity;
import com.talnevex.yocard.ui.activity.map.MarketsMapActivity;
import com.talnevex.yocard.ui.activity.tab.FavoritesActivity;
import com.talnevex.yocard.ui.activity.widget.SelectCardForWidgetActivity;
import com.talnevex.yocard.ui.dialog.ShareYoCardDialod;
import com.google.android.cropimage.MakeAndCropImage;
import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Method;

public class UIUtils {
	    
	/**
	 * If no installed app handles the market: URI, the error is only logged and nothing else
	 * happens.
	 */
	public static void openAppOnMarket(Context cntx) {
		// Try Google play
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ cntx.getPackageName()));
		try {
			cntx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Utils.logError("openAppOnMarket", e);
		}
	}
	
    /**
     * The BranchesOnMapViewed event is stored for this card before the map opens, so it is
     * recorded even if the map screen fails.
     */
    public static void showOnMap(Context cntx, int cardId) {
        StatisticDbHelper.addStatistic(cntx.getContentResolver(),
                new BaseStat(BaseStat.Types.CARD, cardId, BaseStat.Events.BranchesOnMapViewed));
        MarketsMapActivity.show(cntx, MarketsMapActivity.Uris.buildMarketsByCardUri(cardId));
    }
    
    /**
     * The card id travels under the plain extra key "id".
     */
    public static void showCardNews(Context cntx, int id) {
        Intent intent = new Intent(cntx, NewsActivity.class);
        intent.putExtra("id", id);
        cntx.startActivity(intent);
    }

    /**
     * User.get() may return null; then the support body resource is used without format arguments.
     * Otherwise an identifier containing "@" is labelled "Mail" and any other identifier "Phone".
     */
    public static void showDefaultFeedbackForm(Context cntx){
        User user = User.get();

        String subject = cntx.getString(R.string.user_support_subject);
        String body = cntx.getString(R.string.user_support_body);
        if (user != null) {
            body = cntx.getString(R.string.user_support_body, user.getIdentifier().contains("@") ? "Mail" : "Phone", user.getIdentifier(), user.getStatus());
        }

        UIUtils.showFeedbackForm(cntx, subject, body);
    }

    public static void showFeedbackForm(Context cntx, String subject, String body) {
        showMailForm(cntx, "feedback@support.example", subject, body);
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to mail apps; if none exists the failure
     * is logged with the extra true flag passed to Utils.logError.
     */
    public static void showMailForm(Context cntx, String to, String subject, String body) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        try {
            cntx.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Utils.logError("showFeedbackForm", e.getMessage(), e, true);
        }
    }

    /**
     * The software layer type is requested with a null Paint.
     */
    public static void makeWebViewTransparent(WebView webView){
        // The background is applied even if the layer call below fails.
        webView.setBackgroundColor(Color.TRANSPARENT);
        try {
            // setLayerType is looked up by reflection so older SDKs without it still run
            Class<?>[] allParams = new Class[]{int.class, Paint.class};
            Method sdk11setLayerType = WebView.class.getMethod("setLayerType", allParams);
            // Any failure, including a missing method, is only logged.
            sdk11setLayerType.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Utils.logError("makeWebViewTransparent", e.getMessage(), e);
        }
    }

    /**
     * Returns the popup helper without showing it, so the caller must show it. Every standard item
     * shares the caller's listener, and setForceShowIcon makes the icons appear in the popup.
     */
    public static MenuPopupHelper initExtededMainMenu(final Context cntx,
            MenuItem.OnMenuItemClickListener listener, View anchorView) {

        MenuBuilder menu = new MenuBuilder(cntx);
        menu.add(0, R.id.refresh, 0, R.string.menu_main_refresh_label)
                .setIcon(R.drawable.ic_tab_refresh).setOnMenuItemClickListener(listener);
        menu.add(0, R.id.favorites, 0, R.string.menu_main_favorites_label)
                .setIcon(R.drawable.ic_tab_favorite).setOnMenuItemClickListener(listener);
        menu.add(0, R.id.show_on_map, 0, R.string.menu_main_map_label)
                .setIcon(R.drawable.ic_tab_map).setOnMenuItemClickListener(listener);
        menu.add(0, R.id.settings, 0, R.string.menu_main_settings_label)
                .setIcon(R.drawable.ic_tab_settings).setOnMenuItemClickListener(listener);

        menu.add(0, R.id.help, 0, R.string.main_menu_help)
        .setIcon(R.drawable.ic_tab_help).setOnMenuItemClickListener(listener);
        
        // The debug submenus and the update item exist only in builds where Config.isRelease() is
        // false.
        if (!Config.isRelease()) {
            SubMenu subMenu = menu.addSubMenu("dev");
            subMenu.add(0, R.id.memory, 0, "Memory")
                    .setOnMenuItemClickListener(listener);
            subMenu.add(0, R.id.garbage, 0, "GC")
                    .setOnMenuItemClickListener(listener);
            subMenu.add(0, R.id.dev_activity, 0, "dev activity")
                    .setOnMenuItemClickListener(listener);
            subMenu.add(0, R.id.tutorial, 0, "Tutorial")
                    .setOnMenuItemClickListener(listener);
            subMenu.add(0, R.id.test_rest, 0, "Test")
                    .setOnMenuItemClickListener(listener);
            // This item has id 0 and its own listener. It casts the context to Activity, so the
            // menu must be built from an Activity or this click throws ClassCastException.
            subMenu.add(0, 0, 0, "Photo")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            MakeAndCropImage.startForResult((Activity)cntx, null, 1, 0);
                            return false;
                        }
                    });
            // "Update app" goes on the top-level menu, not the dev submenu, but still only in
            // non-release builds.
            menu.add(0, R.id.dev_update, 0, "Update app")
                    .setOnMenuItemClickListener(listener);
            // The item title ("en", "ru", "uk" or "he") is stored as default_locale. commit()
            // writes synchronously, so the value is on disk before the process kills itself.
            MenuItem.OnMenuItemClickListener localeMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                
                
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cntx);
                    pref.edit().putString("default_locale", item.getTitle().toString()).commit();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return true;
                }
            };
            subMenu = menu.addSubMenu("locale");
            subMenu.add("en").setOnMenuItemClickListener(localeMenuItemClickListener);
            subMenu.add("ru").setOnMenuItemClickListener(localeMenuItemClickListener);
            subMenu.add("uk").setOnMenuItemClickListener(localeMenuItemClickListener);
            subMenu.add("he").setOnMenuItemClickListener(localeMenuItemClickListener);
        }

        MenuPopupHelper mMainMenuMore = new MenuPopupHelper(cntx, menu, anchorView,
                true);
        mMainMenuMore.setForceShowIcon(true);
        return mMainMenuMore;
    }

    
    /**
     * handled starts as true, so every listed id, including test_edit and clear_history, reports
     * the click as consumed; only unknown ids return false and leave the click to the caller.
     */
    public static boolean onExtendedMenuItemClick(Context cntx, int itemId) {
        boolean handled = true;
        switch (itemId) {
            case R.id.favorites:
                FavoritesActivity.show(cntx);
                handled = true;
                break;
            case R.id.show_on_map:
                MarketsMapActivity.show(cntx, MarketsMapActivity.Uris.MARKETS_URI);
                break;
            case R.id.refresh:
                SyncService.syncAll(cntx, true);
                break;
            case R.id.help:
                cntx.startActivity(new Intent(cntx, HelpActivity.class));
                break;
            case R.id.settings:
                cntx.startActivity(new Intent(cntx, PrefActivity.class));

                break;
            case R.id.test_edit: {
                cntx.startActivity(new Intent(cntx, SelectCardForWidgetActivity.class));
            }
                break;
            // Posts the native heap reading from Utils.checkNativeHeap() as a notification row.
            case R.id.memory:
                NotificationDbHelper.addNotify(cntx.getContentResolver(), NotificationDbHelper.NotifyAction.MessageExpired, Utils.checkNativeHeap());
                handled = true;
                break;
            // Two gc requests run before the heap is measured, so the reported figure is taken
            // after collection was asked for.
            case R.id.garbage:
                System.gc();
                System.gc();
                NotificationDbHelper.addNotify(cntx.getContentResolver(), NotificationDbHelper.NotifyAction.None, Utils.checkNativeHeap());
                handled = true;
                break;
            case R.id.dev_activity:
                cntx.startActivity(new Intent(cntx, DevActivity.class));
                handled = true;
                break;
            // Opens a fixed download link with ACTION_VIEW, which hands it to whatever app handles
            // that URL.
            case R.id.dev_update:
                cntx.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.dropbox.com/s/0000000000000000/yoCard.apk")));
                handled = true;
                break;
            case R.id.tutorial:
                cntx.startActivity(new Intent(cntx, TutorialActivity.class));
                break;
            case R.id.test_rest:
                testRest(cntx);
                break;
            case R.id.clear_history:
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private static void testRest(Context cntx) {
    }

    /**
     * The counter is incremented and saved on every call. The dialog appears only on multiples of
     * 50 that are not zero, and only when Utils.checkInternet passes; for example a stored 49
     * becomes 50 and the dialog shows, while a stored 50 becomes 51 and it does not.
     */
    public static void checkAppStartsCount(Context cntx){
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(cntx);
        int started = mPref.getInt(cntx.getString(R.string.pk_app_start_count), 0);
        started++;
        if (started != 0 && started % 50 == 0 && Utils.checkInternet(cntx, 0)) {
            new ShareYoCardDialod(cntx).show();
        }
        mPref.edit().putInt(cntx.getString(R.string.pk_app_start_count), started).commit();
    }

    /**
     * If checkDevice throws, the method returns quietly and changes no registration.
     */
    public static void checkC2DMPushId(Context cntx){
        try {
            GCMRegistrar.checkDevice(cntx);
        } catch (Exception e) {
            return;
        }
        // checkManifest runs only in non-release builds.
        if (!Config.isRelease())
            GCMRegistrar.checkManifest(cntx);
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(cntx);
        String regId = GCMRegistrar.getRegistrationId(cntx);
        // enable_push_notifications defaults to true. When it is on, the app registers only if it
        // has no registration id yet; when it is off, an existing id is unregistered.
        if (mPref.getBoolean("enable_push_notifications", true)) {
            if (TextUtils.isEmpty(regId)) {

                GCMRegistrar.register(cntx, "YOUR_GCM_SENDER_ID");

            }
        } else {
            if (GCMRegistrar.isRegisteredOnServer(cntx)) {
            }
            if (!TextUtils.isEmpty(regId)) {
                GCMRegistrar.unregister(cntx);
            }
        }

    }
}
