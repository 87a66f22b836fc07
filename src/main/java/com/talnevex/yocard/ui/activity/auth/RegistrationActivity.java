/*
 * Drives the sign-up screen. onCreate wires the views and builds a RegistrationApi with this
 * activity as its listener and with the progress dialog. It then warns when offline, prefills the
 * device's main email, shows the skip area according to an intent extra, reopens verification if a
 * code is still pending and resends a changed push id. Email and Facebook sign-in go ahead only
 * while the terms box is checked. RegistrationApi reports back through onRegisterSuccess and
 * onRegisterError. On success the screen either opens MainActivity or re-registers the push id and
 * finishes after SendPushIdentifierTask.
 */
package com.talnevex.yocard.ui.activity.auth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.restapi.utils.ServerCodes;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.dialog.TermsDialogFragment;
import com.talnevex.yocard.ui.dialog.VerificationDialogFragment;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.util.SharedPrefFacade;
import com.google.android.gcm.GCMRegistrar;

public class RegistrationActivity extends BaseFragmentActivity implements View.OnClickListener,
        RegistrationApi.OnRegisterListener, TermsDialogFragment.OnAcceptedTerms {

    private final static String TAG = RegistrationActivity.class.getName();

    /**
     * Boolean extra: when true, the skip area is shown and a successful registration opens
     * MainActivity instead of only finishing.
     */
    public final static String IS_NEED_SHOW_SKIP_EXTRA = "is_need_show_skip_extra";

    private EditText mEmailView;
    private CheckBox mCheckBox;
    private ProgressDialog mDialog;
    private TermsDialogFragment mTermsDialogFragment;

    private VerificationDialogFragment mVerificationDialogFragment;
    private RegistrationApi mRegistrationApi;

    /**
     * Set from the intent extra in onCreate and read in onRegisterSuccess to choose the success
     * path.
     */
    private boolean isNeedShowSkipButton = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // init dialog
        mDialog = new ProgressDialog(this);
        String message = getResources().getString(R.string.yoc_logging_in);
        mDialog.setMessage(message);
        // Must run before the email prefill and checkbox use below, since it assigns mEmailView
        // and mCheckBox.
        initActivity();
        // The activity is both context and listener, and the dialog is shared so either side can
        // dismiss it.
        mRegistrationApi = new RegistrationApi(this, this, mDialog);
        if (!mRegistrationApi.isOnline()) {
            mRegistrationApi.showInternetWarning();
        }

        // setting user email from the device
        String mainMail = mRegistrationApi.getMainMailAccount();
        if (!TextUtils.isEmpty(mainMail)) {
            mEmailView.setText(mainMail);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(IS_NEED_SHOW_SKIP_EXTRA) && bundle.getBoolean(IS_NEED_SHOW_SKIP_EXTRA)) {
            isNeedShowSkipButton = true;
            findViewById(R.id.skip_view).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the skip area's space in the layout.
            findViewById(R.id.skip_view).setVisibility(View.INVISIBLE);
        }

        // The checkbox is ticked and any open terms dialog is closed before the verification
        // dialog opens, so the flow resumes at code entry.
        if (SharedPrefFacade.isNeedVerificationCode()) {
            mCheckBox.setChecked(true);
            if (mTermsDialogFragment != null && mTermsDialogFragment.isVisible()) {
                mTermsDialogFragment.dismiss();
            }
            showVerificationDialog();
        }

        // push id
        sendUnregisteredPushId();
    }

    private void initActivity() {
        findViewById(R.id.sign_in_save_btn).setOnClickListener(this);
        findViewById(R.id.sign_in_fb_btn).setOnClickListener(this);
        findViewById(R.id.skip_btn).setOnClickListener(this);
        findViewById(R.id.accept_the_terms_tv).setOnClickListener(this);

        mEmailView = (EditText) findViewById(R.id.email);
        mCheckBox = (CheckBox) findViewById(R.id.accept_the_terms);

        // terms of use
        TextView termsOfUseBtn = (TextView) findViewById(R.id.terms_of_use_btn);
        termsOfUseBtn.setOnClickListener(this);
        termsOfUseBtn.setText(Html.fromHtml(getString(R.string.yoc_terms_of_use)));
    }

    private void sendUnregisteredPushId() {
        String newPushIdentifier = GCMRegistrar.getRegistrationId(this);
        String unregisteredPushId = SharedPrefFacade.getUnregisteredPushIdentifier();

        // if id is changed try to send push id else do nothing
        if (TextUtils.isEmpty(unregisteredPushId) || !newPushIdentifier.equals(unregisteredPushId)) {
            UIUtils.checkC2DMPushId(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.sign_in_fb_btn: {
                if (mCheckBox.isChecked()) {
                    mRegistrationApi.facebookLogin();
                } else {
                    EmoToast.makeText(this, getString(R.string.yoc_accept_the_terms_error), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.sign_in_save_btn: {
                if (mCheckBox.isChecked()) {
                    mRegistrationApi.emailRegistration(mEmailView);
                } else {
                    EmoToast.makeText(this, getString(R.string.yoc_accept_the_terms_error), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            // Tapping the label toggles the checkbox, just as tapping the box would.
            case R.id.accept_the_terms_tv: {
                if (mCheckBox != null && !mCheckBox.isChecked()) {
                    mCheckBox.setChecked(true);
                } else {
                    if (mCheckBox != null) {
                        mCheckBox.setChecked(false);
                    }
                }
                break;
            }

            case R.id.terms_of_use_btn: {
                showTermsDialog();
                break;
            }

            case R.id.skip_btn: {
                mRegistrationApi.skipRegistration();
                break;
            }

            default:
                break;
        }
    }

    public void showTermsDialog() {
        // The fragment is created once and reused; the isVisible check keeps it from being shown
        // twice.
        if (mTermsDialogFragment == null) {
            mTermsDialogFragment = new TermsDialogFragment();
            mTermsDialogFragment.setOnAcceptedTerms(this);
        }

        if (!mTermsDialogFragment.isVisible()) {
            mTermsDialogFragment.show(getSupportFragmentManager(), TermsDialogFragment.class.getSimpleName());
        }
    }

    public void showVerificationDialog() {
        if (mVerificationDialogFragment == null) {
            mVerificationDialogFragment = new VerificationDialogFragment();
            // The verification dialog gets the same RegistrationApi, so its result reaches this
            // activity's listener callbacks.
            mVerificationDialogFragment.setRegistrationApi(mRegistrationApi);
        }

        if (!mVerificationDialogFragment.isVisible()) {
            mVerificationDialogFragment.show(getSupportFragmentManager(),
                    VerificationDialogFragment.class.getSimpleName());
        }
    }

    // SHOW LOGIN SETTINGS ON KEYLONG
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!Config.isRelease()) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // startTracking is needed for onKeyLongPress to receive this key, and returning
                // true consumes the press; both happen only in non-release builds.
                event.startTracking();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (!Config.isRelease()) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                showLoginSettings();
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    private void showLoginSettings() {
        final CharSequence[] items = {Config.Build.Develop.name(), Config.Build.Staging.name(), Config.Build.Release.name()};

        int selected = -1;
        for (int i = 0; i < items.length; i++) {
            // Preselects the entry matching the current mode; -1 leaves no entry checked.
            if (Config.BUILD_MODE == Config.Build.valueOf((String) items[i])) {
                selected = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select server");
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Changes the mode in memory at once and stores its name under "build_mode" in the
                // multi-process preferences; commit writes synchronously.
                Config.BUILD_MODE = Config.Build.valueOf((String) items[item]);
                SharedPreferences pref = RegistrationActivity.this.getSharedPreferences("com.talnevex.yocard.user",
                        Context.MODE_MULTI_PROCESS);
                pref.edit().putString("build_mode", Config.BUILD_MODE.name()).commit();

                dialog.dismiss();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // RegistrationApi.OnRegisterListener methods
    @Override
    public void onRegisterSuccess() {
        // Clearing the pending-verification flag stops the next onCreate from reopening the
        // verification dialog.
        SharedPrefFacade.setNeedVerificationCode(false);
        if (isNeedShowSkipButton) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity forward by removing the activities above
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            // On the non-skip path the push registration is reset: unregister if the server holds
            // one, drop the stored server id and recheck the id. The id is then sent in the
            // background, and the progress dialog stays up until that task ends.
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                GCMRegistrar.unregister(this);
            }

            SharedPrefFacade.removeServerPushIdentifier();

            UIUtils.checkC2DMPushId(this);

            try {
                new SendPushIdentifierTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    public void onRegisterError(int statusCode) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // ask for the verification code
        if (statusCode == ServerCodes.DEVICE_CHANGED_ERROR_CODE || statusCode == ServerCodes.VERIFICATION_ERROR_CODE) {
            showVerificationDialog();
        }
    }

    @Override
    public void onAcceptedTerms() {
        // Accepting in the terms dialog ticks the box but never unticks it.
        if (mCheckBox != null && !mCheckBox.isChecked()) {
            mCheckBox.setChecked(true);
        }
    }

    private class SendPushIdentifierTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... values) {
            // The result is not read in onPostExecute, so the activity finishes whether or not
            // sending succeeded.
            return SyncHelper.sendUserPushId(App.get());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            finish();
        }
    }

}
