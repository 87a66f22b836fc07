/*
 * Settings screen built from R.xml.settings that wires click and change listeners to preferences
 * found by key, keeps list summaries in step with their values and launches related screens.
 * Storage changes run MoveFilesAsyncTask, which moves files between the internal and external app
 * directories, updates image locations in the card database and only then records the new
 * preference value. The PIN checkbox is not set by the change listener. PinCodeActivity is started
 * for a result, and onActivityResult sets the checkbox and the change-PIN item's enabled state
 * only when it returns RESULT_OK.
 */
package com.talnevex.yocard.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.Constants;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.ui.activity.dev.SendLogActivity;
import com.talnevex.yocard.ui.activity.help.ChangeLogActivity;
import com.talnevex.yocard.ui.activity.help.TutorialActivity;
import com.talnevex.yocard.ui.activity.security.PinCodeActivity;
import com.talnevex.yocard.ui.activity.user.UserAccountActivity;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.tools.FileUtils;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PrefActivity extends SherlockPreferenceActivity
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Request codes passed to PinCodeActivity.showForResult and matched again in onActivityResult.
     */
    private static final int PIN_CODE_ENABLE_REQUEST = 1;
    private static final int PIN_CODE_DISABLE_REQUEST = 2;

    /**
     * These fields are compared by identity in the listener methods, so they must hold the exact
     * instances returned by findPreference in onCreate.
     */
    private ListPreference conntectionPref;
    private ListPreference storagePref;
    private Preference appVersion;
    private Preference facebookLike;
    private Preference syncNow;
    private Preference sendLog;

    private ListPreference themeListPreference;
    private String[] appthemesEntries;
    private CheckBoxPreference mPincodeEnableCheckbox;

    private static final String TAG = "PrefActivity";
    private ListPreference preferredSocial;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so this precedes
        // super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // The indeterminate spinner is enabled by the feature request but starts hidden.
        setProgressBarIndeterminateVisibility(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.settings);

        syncNow = findPreference("sync_now");
        syncNow.setOnPreferenceClickListener(this);

        conntectionPref = (ListPreference) findPreference("connection_type");
        // The stored value is an index string, e.g. "1" selects the second entry of
        // connections_summary; a non-numeric value throws NumberFormatException.
        conntectionPref.setSummary(getResources().getStringArray(
                R.array.connections_summary)[Integer.parseInt(conntectionPref.getValue())]);
        conntectionPref.setOnPreferenceChangeListener(this);

        storagePref = (ListPreference) findPreference("storage_type");
        storagePref.setSummary(getString(R.string.storages_summary) + " "
                + getResources().getStringArray(R.array.storages)[Integer.parseInt(storagePref.getValue())]);
        // Without external storage the user cannot pick a location, so no file move can start.
        if (!Utils.isExternalStorageAvailable()) {
            storagePref.setEnabled(false);
        }
        storagePref.setOnPreferenceChangeListener(this);

        appVersion = findPreference("app_version");
        appVersion.setOnPreferenceClickListener(this);

        // Title is the version title plus version name in release builds, and otherwise the build
        // mode name, version name and build timestamp from getBuildTime.
        String buildType = "";
        if (Config.isRelease()) {
            buildType += getString(R.string.pref_version_title);
        } else {
            buildType += Config.BUILD_MODE.name();
        }

        buildType += " " + Constants.APP_VERSION_NAME;
        if (!Config.isRelease()) {
            buildType += getBuildTime();
        }

        appVersion.setTitle(buildType);

        Preference tutorialPref = findPreference("app_tutorial");
        tutorialPref.setOnPreferenceClickListener(this);

        facebookLike = findPreference("facebook_like");
        facebookLike.setOnPreferenceClickListener(this);

        preferredSocial = (ListPreference) findPreference(getString(R.string.social_preferred_network));

        findPreference("user_account").setOnPreferenceClickListener(this);

        findPreference("twit_about_yocard").setOnPreferenceClickListener(this);

        CheckBoxPreference enablePinChekbox = (CheckBoxPreference) findPreference("enable_pin_code_to_access_app");
        enablePinChekbox.setOnPreferenceChangeListener(this);

        Preference changePin = findPreference("change_pin_code");
        changePin.setOnPreferenceClickListener(this);
        // Changing the PIN is offered only while the PIN lock is checked; onActivityResult keeps
        // this in step later.
        changePin.setEnabled(enablePinChekbox.isChecked());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:

                // The action bar's up button simply closes the screen rather than navigating to a
                // parent.
                finish();

                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @TargetApi(9)
    private String getBuildTime() {
        String buildType = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                buildType +=
                        " (" + DateFormat.format("dd-MM-yyyy kk:mm:ss", getPackageManager()
                                .getPackageInfo(getPackageName(), 0).lastUpdateTime);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return buildType;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cards_menu, menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean result = true;

        String key = preference.getKey();

        Intent intent;

        if (preference == sendLog) {
            intent = new Intent(this, SendLogActivity.class);
            startActivity(intent);
        } else if (preference == appVersion) {
            intent = new Intent(this, ChangeLogActivity.class);
            intent.putExtra("EXTRA_FROM_SETTINGS", true);
            startActivity(intent);
        } else if (preference == syncNow) {
            SyncService.syncAll(this);
        } else if (preference == facebookLike) {
            Bundle values = new Bundle();
            values.putString("message", getString(R.string.share_card_description, "yoCard"));
            values.putString("name", "yoCard");
            values.putString("link", "http://app.example/");
            values.putString("picture", "http://app.example/Images/qr.png");
            values.putString("caption", getString(R.string.facebook_installed_caption));
            values.putString("description", getString(R.string.facebook_description));

            Social.get(this, 0).showPostOnWallDialog(values);
        } else if (key.equals("user_account")) {
            intent = new Intent(this, UserAccountActivity.class);
            startActivity(intent);
        } else if (key.startsWith("identifier_")) {
            result = false;
        }
        else if (key.equals("twit_about_yocard")) {
            Bundle values = new Bundle();
            values.putString("message", getString(R.string.social_twitter_share_yocard, "#yoCard"));
            Social.get(this, 2).showPostOnWallDialog(values);
            // reported as not handled
            result = false;
        } else if (key.equals("app_tutorial")) {
            // finish is called first so the settings screen closes as the tutorial opens.
            finish();
            startActivity(new Intent(this, TutorialActivity.class));
            result = false;
        } else if ("change_pin_code".equals(key)) {
            // Uses the same request-code pair as turning the PIN lock on.
            PinCodeActivity.showForResult(this, PIN_CODE_DISABLE_REQUEST, PIN_CODE_ENABLE_REQUEST);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        if (preference == conntectionPref) {
            preference.setSummary(getResources().getStringArray(R.array.connections_summary)[Integer
                    .parseInt((String) newValue)]);
            result = true;
        } else if (preference == storagePref) {
            // Value 1 selects external storage; if it is unavailable a toast is shown and the old
            // value is kept.
            if (Integer.parseInt((String) newValue) == 1 && !Utils.isExternalStorageAvailable()) {
                Toast.makeText(this, R.string.pref_external_not_avaible, Toast.LENGTH_SHORT).show();
            } else {
                new MoveFilesAsyncTask(Integer.parseInt((String) newValue)).execute();
            }
        } else if (preference.getKey().equals(getString(R.string.preference_key_app_theme))) {
            themeListPreference.setSummary(getString(R.string.pref_themes_choise_summary,
                    appthemesEntries[Integer.parseInt((String) newValue)]));
            result = true;
        } else if (preference.getKey().equals("enable_pin_code_to_access_app")) {
			boolean v = (boolean) newValue;
			if (v) {
				PinCodeActivity.showForResult(this, PIN_CODE_DISABLE_REQUEST, PIN_CODE_ENABLE_REQUEST);
			} else {
				PinCodeActivity.showForResult(this, 3, 2);
			}
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out of the PIN screen, leaves the checkbox
        // unchanged.
        if( resultCode == RESULT_OK ){
            switch (requestCode) {
                case PIN_CODE_ENABLE_REQUEST:
                    CheckBoxPreference pincodeCheckBox = (CheckBoxPreference)findPreference("enable_pin_code_to_access_app");
                    pincodeCheckBox.setChecked(true);
                    findPreference("change_pin_code").setEnabled(pincodeCheckBox.isChecked());
                    break;
                case PIN_CODE_DISABLE_REQUEST:
                    pincodeCheckBox = (CheckBoxPreference)findPreference("enable_pin_code_to_access_app");
                    pincodeCheckBox.setChecked(false);
                    findPreference("change_pin_code").setEnabled(pincodeCheckBox.isChecked());
                    break;

            }
        }
    }

    /**
     * Runs the move through UiBlockingAsyncTask with the pref_moving_files message; the Boolean
     * from loadRemotely reaches onResult.
     */
    private class MoveFilesAsyncTask extends UiBlockingAsyncTask<Boolean> {

        private int storageType;

        public MoveFilesAsyncTask(int storageType) {
            super(PrefActivity.this, R.string.pref_moving_files);
            this.storageType = storageType;
        }

        @Override
        protected Boolean loadRemotely() throws RemoteException {
            // source and target directories; storage type 1 moves files to external storage
            File internal = (storageType == 1) ? getFilesDir() : getExternalFilesDir(null);
            File external = (storageType == 1) ? getExternalFilesDir(null) : getFilesDir();
            // Snapshot of the target's names before copying, so a failed copy removes only files
            // it added and keeps ones already there.
            List<String> existingFiles = Arrays.asList(external.list());

            if (FileUtils.copyFiles(PrefActivity.this, internal, external)) {
                // For each source file the database location is updated first, and the source is
                // deleted only when that update does not return -1, so a file whose row fails
                // stays in both directories.
                for (String s : internal.list()) {
                    try {
                        if (CardsDbHelper.updateCardImageLocation(getContentResolver(), s,
                                storageType) != -1) {
                            new File(internal, s).delete();
                        }
                    } catch (SQLException e) {
                        // Errors on one file are logged and the loop goes on with the next file.
                        Utils.logError(TAG, e.getMessage(), e);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // If the copy fails, the files this copy added to the target directory are
                // deleted, and then the error is thrown.
                for (String f : external.list()) {
                    if (!existingFiles.contains(f)) {
                        new File(external, f).delete();
                    }
                }
                throw new RemoteException(getString(R.string.pref_error_moving_files));
            }
            // Returns true even when some files could not be updated or deleted, as long as the
            // copy succeeded.
            return true;
        }

        @Override
        protected void onResult(Boolean result) {
            if (result) {
                ListPreference storagePref = (ListPreference) findPreference("storage_type");
                storagePref.setValue(Integer.toString(storageType));
                storagePref.setSummary(getString(R.string.storages_summary) + " "
                        + getResources().getStringArray(R.array.storages)[storageType]);
            }
        }
    }
}
