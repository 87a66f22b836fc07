/*
 * Holds the build mode and the server bases, both read from the user preferences file. It also
 * keeps one lazily made process-wide instance with the portrait screen size, the preview and
 * favorite card sizes, scaled default card covers and the country and release-note lists. Static
 * helpers work without an instance, and get() builds that instance once from the application
 * context, fixing the size fields in its constructor. The lists start null and change only through
 * their setters, while initDefaultCountries and initDefaultReleaseNotes just return fresh fallback
 * lists for a caller to pass in. Accessors of the lazy and mutable fields are synchronized.
 */
package com.talnevex.yocard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.talnevex.yocard.entries.Country;
import com.talnevex.yocard.entries.ReleaseNote;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.util.DeviceIdHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build mode, server addresses and values read once per process (screen and card sizes, default
 * card covers, the countries and release notes received from the server).
 */
public class Config {

    /**
     * Chosen at run time; the constant names are what the build_mode preference must hold, because
     * loadBuildMode maps the stored string with valueOf.
     */
    public static enum Build {
        Develop, Staging, Release
    }

    /**
     * Public site; callers append "share/", "qr/", "retrieve/" and image paths.
     */
    public static final String YOCARD_MAIN_URL = "https://yocard.example/";
    /**
     * Prefix of the links held in yoCard QR tags.
     */
    public static final String YOCARD_QR_URL = YOCARD_MAIN_URL + "qr/";

    /**
     * The preferences file RegistrationActivity writes "build_mode" to. "api_url", when set,
     * replaces the server bases of the build mode.
     */
    private static final String USER_PREFERENCES = "com.talnevex.yocard.user";
    /**
     * build_mode and api_url are read from USER_PREFERENCES, while storage_type is read from the
     * default shared preferences.
     */
    private static final String KEY_BUILD_MODE = "build_mode";
    private static final String KEY_API_URL = "api_url";
    private static final String KEY_STORAGE_TYPE = "storage_type";

    /**
     * Each array lists bases in the order they are tried, and only release has a second host.
     * getUrlApis returns these arrays themselves rather than copies, so callers must not write
     * into them.
     */
    private static final String[] DEVELOP_URL_APIS = { "https://dev.api.yocard.example/service" };
    private static final String[] STAGING_URL_APIS = { "https://staging.api.yocard.example/service" };
    private static final String[] RELEASE_URL_APIS = { "https://api.yocard.example/service",
            "https://api2.yocard.example/service" };

    /**
     * Evaluated once, when Config is first loaded. If App has not been constructed yet, App.get()
     * is null and the mode falls back to Release. A later change to build_mode is not seen here
     * until the field is reassigned or the process restarts.
     */
    public static Build BUILD_MODE = loadBuildMode(App.get());

    /**
     * Process-wide values, each created on first use inside a synchronized static accessor.
     */
    private static Config instance;
    private static String deviceId;

    private final Context mContext;
    private final int mScreenWidth;
    private final int mScreenHeight;
    private final int mPrevCardWidth;
    private final int mPrevCardHeight;
    private final int mFavCardWidth;
    private final int mFavCardHeight;
    private FastBitmapDrawable mDefaultPreviewCardDrawable;
    private FastBitmapDrawable mDefaultFavoriteCardDrawable;
    private List<Country> mCountries;
    private List<ReleaseNote> mReleaseNotes;
    private String mOfferLink;

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity. The first caller's context decides all fields, and later contexts are ignored.
     */
    public static synchronized Config get(Context context) {
        if (instance == null) {
            instance = new Config(context.getApplicationContext());
        }
        return instance;
    }

    private Config(Context context) {
        mContext = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // portrait sizes whatever the current orientation
        mScreenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        mScreenHeight = Math.max(dm.widthPixels, dm.heightPixels);

        // getCardSizeByType fills this array. Only index 0 (width) and index 1 (height) are read
        // here, and the same array is reused for the favorite type.
        int[] size = new int[3];
        ImageUtilities.getCardSizeByType(size, context, ImageUtilities.DrawableType.preview);
        mPrevCardWidth = size[0];
        mPrevCardHeight = size[1];
        ImageUtilities.getCardSizeByType(size, context, ImageUtilities.DrawableType.favorite);
        mFavCardWidth = size[0];
        mFavCardHeight = size[1];
    }

    /**
     * Returns Release when there is no context or no stored name.
     */
    private static Build loadBuildMode(Context context) {
        Build mode = Build.Release;
        if (context != null) {
            String name = getUserPreferences(context).getString(KEY_BUILD_MODE, null);
            if (!TextUtils.isEmpty(name)) {
                // valueOf needs the exact constant name, e.g. "Staging". Any other text throws
                // IllegalArgumentException, which surfaces while Config's static fields are being
                // initialized.
                mode = Build.valueOf(name);
            }
        }
        return mode;
    }

    /**
     * MODE_MULTI_PROCESS makes Android reload the file when it was changed in another process, so
     * values written there are seen.
     */
    private static SharedPreferences getUserPreferences(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    public static boolean isRelease() {
        return BUILD_MODE == Build.Release;
    }

    /**
     * Server bases in the order they are tried, without a trailing '/'.
     */
    public static String[] getUrlApis() {
        // Read on every call and not cached. A non-empty api_url replaces the whole list with that
        // one base, whatever the build mode.
        String apiUrl = getUserPreferences(App.get()).getString(KEY_API_URL, null);
        if (!TextUtils.isEmpty(apiUrl)) {
            return new String[] { apiUrl };
        }
        // Release falls to the default branch together with any other value, so it gets the two
        // release hosts.
        switch (BUILD_MODE) {
            case Develop:
                return DEVELOP_URL_APIS;
            case Staging:
                return STAGING_URL_APIS;
            default:
                return RELEASE_URL_APIS;
        }
    }

    /**
     * Card images go to the external files dir when the "storage_type" preference is "1" (the
     * default), otherwise to the internal one.
     */
    public static boolean storeToSdCard(Context context) {
        // A missing preference counts as "1"; any other stored value selects internal storage.
        return "1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STORAGE_TYPE, "1"));
    }

    /**
     * Computed once by DeviceIdHelper and reused for the life of the process; the context passed
     * on later calls is ignored.
     */
    public static synchronized String getDeviceId(Context context) {
        if (deviceId == null) {
            deviceId = DeviceIdHelper.getDeviceIdUnique(context);
        }
        return deviceId;
    }

    /**
     * The code of a shared card link: the card's QR reference, the social platform and the sender,
     * e.g. "ab12_1_345".
     */
    public static String buildQrCode(String qrRef, int customerId, int socialPlatform) {
        // The sender comes last even though it is the second parameter: qrRef "ab12", customerId
        // 345 and socialPlatform 1 give "ab12_1_345".
        return qrRef + "_" + socialPlatform + "_" + customerId;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public int getPrevCardWidth() {
        return mPrevCardWidth;
    }

    public int getPrevCardHeight() {
        return mPrevCardHeight;
    }

    public int getFavCardWidth() {
        return mFavCardWidth;
    }

    public int getFavCardHeight() {
        return mFavCardHeight;
    }

    /**
     * Built on the first request and then shared, so every caller gets the same drawable and
     * bitmap.
     */
    public synchronized FastBitmapDrawable getDefaultPreviewCardDrawable() {
        if (mDefaultPreviewCardDrawable == null) {
            mDefaultPreviewCardDrawable = createDefaultCardDrawable(mPrevCardWidth, mPrevCardHeight);
        }
        return mDefaultPreviewCardDrawable;
    }

    public synchronized FastBitmapDrawable getDefaultFavoriteCardDrawable() {
        if (mDefaultFavoriteCardDrawable == null) {
            mDefaultFavoriteCardDrawable = createDefaultCardDrawable(mFavCardWidth, mFavCardHeight);
        }
        return mDefaultFavoriteCardDrawable;
    }

    /**
     * Decodes the kard resource, then scales it to the exact card size passed in.
     */
    private FastBitmapDrawable createDefaultCardDrawable(int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kard);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return the source itself when the size already matches. Recycling
        // it then would destroy the bitmap being wrapped, so the source is freed only when a new
        // bitmap was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return new FastBitmapDrawable(scaled);
    }

    /**
     * Null until setCountries is called, because initDefaultCountries does not store its list.
     */
    public synchronized List<Country> getCountries() {
        return mCountries;
    }

    public synchronized void setCountries(List<Country> countries) {
        mCountries = countries;
    }

    /**
     * Used while the server's list is not known.
     */
    public List<Country> initDefaultCountries() {
        // A fixed fallback list. Two entries share phone code "7", so a phone code alone does not
        // identify the country.
        List<Country> countries = new ArrayList<Country>();
        countries.add(createCountry(1, "Belarus", "BY", "375"));
        countries.add(createCountry(2, "Kazakhstan", "KZ", "7"));
        countries.add(createCountry(3, "Russia", "RU", "7"));
        countries.add(createCountry(4, "Ukraine", "UA", "380"));
        return countries;
    }

    /**
     * Goes through Country's JSON constructor, so these keys must match the ones that constructor
     * reads.
     */
    private static Country createCountry(int id, String name, String isoCode, String phoneCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("Id", id);
            json.put("ISOName", name);
            json.put("ISOCode", isoCode);
            json.put("PhoneCode", phoneCode);
        } catch (JSONException e) {
            // the keys and values are fixed
        }
        return new Country(json);
    }

    /**
     * Null until setReleaseNotes is called; as with countries, the caller must store the default
     * list itself.
     */
    public synchronized List<ReleaseNote> getReleaseNotes() {
        return mReleaseNotes;
    }

    public synchronized void setReleaseNotes(List<ReleaseNote> releaseNotes) {
        mReleaseNotes = releaseNotes;
    }

    public List<ReleaseNote> initDefaultReleaseNotes() {
        List<ReleaseNote> notes = new ArrayList<ReleaseNote>();
        // The single default note is tagged with the current version name.
        notes.add(new ReleaseNote(Constants.APP_VERSION_NAME,
                "Your loyalty and discount cards, coupons and offers in one wallet."));
        return notes;
    }

    public synchronized void setOfferLink(String offerLink) {
        mOfferLink = offerLink;
    }
}
