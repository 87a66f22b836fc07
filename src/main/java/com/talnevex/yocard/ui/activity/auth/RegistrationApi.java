/*
 * Collects the inputs for one registration attempt (email, social provider user id and token,
 * verification code) from several entry points, and each of them ends in registration().
 * registration() checks connectivity, shows the progress dialog and queues a RegisterRequest on
 * the app-wide request queue. RegisterListener handles the reply: it saves the identifiers to
 * shared preferences, stores the User and starts RegisterUserAsyncTask on success, and otherwise
 * reports a server code or -1 to the OnRegisterListener. The fields persist between calls, so
 * restoreData() can reload the last saved values and facebookLogin() can reuse them instead of
 * opening the login dialog.
 */
package com.talnevex.yocard.ui.activity.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talnevex.yocard.App;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.request.RegisterRequest;
import com.talnevex.yocard.restapi.utils.ServerCodes;
import com.talnevex.yocard.social.Facebook;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.entries.FbUser;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.util.DialogUtility;
import com.talnevex.yocard.util.SharedPrefFacade;

import java.util.UUID;
import java.util.regex.Pattern;

public class RegistrationApi {
    private static final String TAG = RegistrationApi.class.getName();
    private String mEmail;
    private String mProviderUserId;
    private String mProviderAccessToken;
    private String mVerificationCode;
    private Context mContext;
    private OnRegisterListener mOnRegisterListener;
    private ProgressDialog mDialog;

    /**
     * The context is cast to Activity in onResponse, so it must be an Activity. The listener may
     * be null because every callback checks it. The dialog is shown each time a request is sent.
     */
    public RegistrationApi(Context context, OnRegisterListener onRegisterListener, ProgressDialog diadlog) {
        this.mContext = context;
        this.mOnRegisterListener = onRegisterListener;
        this.mDialog = diadlog;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setProviderUserId(String providerUserId) {
        this.mProviderUserId = providerUserId;
    }

    public void setProviderAccessToken(String providerAccessToken) {
        this.mProviderAccessToken = providerAccessToken;
    }

    /**
     * Setting the code immediately resubmits registration with whatever email and provider fields
     * are already held, so those must be set or restored first.
     */
    public void setVerificationCode(String verificationCode) {
        this.mVerificationCode = verificationCode;
        registration();
    }

    /**
     * Builds a throwaway identifier from a random UUID. A standard UUID string is 36 characters,
     * and removing its 4 dashes leaves 32, so the length guard only caps the local part at 32.
     */
    public void skipRegistration() {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        if (uuid.length() > 32) {
            uuid = uuid.substring(0, 32);
        }
        mEmail = uuid + "@cardapp.example";
        registration();
    }

    /**
     * An empty or malformed address only sets an error on the view, and no request is sent.
     */
    public void emailRegistration(EditText emailView) {
        String email = emailView.getText().toString();
        if (emailIsValid(emailView, email)) {
            mEmail = email;
            registration();
        }
    }

    public void facebookRegister(String email, String userId, String accessToken) {
        mEmail = email;
        mProviderUserId = userId;
        mProviderAccessToken = accessToken;
        registration();
    }

    /**
     * When offline, only the warning dialog appears; no request is made and the listener is not
     * called. Fields that were never set, such as the provider fields on plain email registration,
     * are passed as null.
     */
    private void registration() {
        if (!isOnline()) {
            showInternetWarning();
        } else {
            mDialog.show();
            RegisterRequest registerRequest = new RegisterRequest(mContext, mEmail, mProviderUserId, mProviderAccessToken, mVerificationCode, new RegisterListener());
            App.get().addRequest(registerRequest);
        }
    }

    /**
     * Reloads the values written by the last response received, including responses that carried
     * an error code.
     */
    public void restoreData() {
        mEmail = SharedPrefFacade.getRegIdentifier();
        mProviderAccessToken = SharedPrefFacade.getRegProviderAccessToken();
        mProviderUserId = SharedPrefFacade.getRegProviderUserId();
    }

    public void facebookLogin() {
        if (!isOnline()) {
            showInternetWarning();
        } else if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(mProviderAccessToken) || TextUtils.isEmpty(mProviderUserId)) {
            Facebook facebook = new Facebook(mContext, "", "");
            facebook.showLoginDialog(new Social.DialogListener() {
                @Override
                public void onError(String error) {
                    EmoToast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onComplete(Bundle values) {
                    new UiBlockingAsyncTask<FbUser>(mContext) {
                        @Override
                        protected FbUser loadRemotely() throws RemoteException {
                            FbUser fbUser = null;
                            try {
                                fbUser = facebook.getUser();
                            } catch (com.talnevex.yocard.remote.RemoteException e) {
                                Utils.logError(TAG, e.getMessage(), e);
                            }
                            return fbUser;

                        }

                        @Override
                        protected void onResult(FbUser fbUser) {
                            // Email, user id and token are all required, because facebookRegister
                            // sends all three to the server.
                            if (fbUser != null && !TextUtils.isEmpty(fbUser.getAccessToken()) && !TextUtils.isEmpty(fbUser.getEmail()) && !TextUtils.isEmpty(fbUser.getUserId())) {
                                facebookRegister(fbUser.getEmail(), fbUser.getUserId(), fbUser.getAccessToken());
                            } else {
                                EmoToast.makeText(mContext, R.string.err_general, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            registration();
        }
    }

    public boolean isOnline() {
        return App.get().getNetworkChecker().isConnectedNow();
    }

    public void showInternetWarning() {
        DialogUtility.messageDialog(mContext, R.string.internet_warning, R.string.err_no_internet_connection, R.string.contn);
    }

    /**
     * Empty and malformed input get the same error message; only valid input returns true.
     */
    private boolean emailIsValid(EditText emailView, String email) {
        boolean result = false;
        if (TextUtils.isEmpty(email)) {
            emailView.setError(mContext.getString(R.string.err_bad_email));
        } else if (!Utils.checkEmailCorrect(email)) {
            emailView.setError(mContext.getString(R.string.err_bad_email));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns the first Google account whose name matches the platform email pattern, or null if
     * there is none.
     */
    public String getMainMailAccount() {
        String result = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                result = account.name;
                break;
            }
        }
        return result;
    }

    private class RegisterListener extends BaseYocardRequest.RequestCallback<RegisterRequest.RegisterResponse> {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mOnRegisterListener != null) {
                // Uses the HTTP status when a response arrived, and -1 when there is none, such as
                // a timeout or no connection.
                if (error.networkResponse != null) {
                    mOnRegisterListener.onRegisterError(error.networkResponse.statusCode);
                } else {
                    mOnRegisterListener.onRegisterError(-1);
                }
            }
        }

        @Override
        public void onResponse(RegisterRequest.RegisterResponse response) {
            // If the activity is finishing, nothing is saved and the listener gets no call.
            if (!((Activity) mContext).isFinishing()) {
                // These are saved before the result code is checked, so a rejected attempt still
                // leaves its identifiers for restoreData().
                SharedPrefFacade.setRegIdentifier(mEmail);
                SharedPrefFacade.setRegProviderAccessToken(mProviderAccessToken);
                SharedPrefFacade.setRegProviderUserId(mProviderUserId);
                // A reply without an error message or without data counts as failure -1.
                if (response != null && response.getErrorMessage() != null && response.getData() != null) {
                    Integer errorInt = response.getErrorMessage().getCode();
                    // Code 0 means success: the server-issued application identifier and customer
                    // status become the current User.
                    if (errorInt == 0) {
                        RegisterRequest.Data data = response.getData();
                        User user = User.init(data.getClientApplicationIdentifier(), data.getCustomerStatus());
                        User.set(mContext, user);
                        new RegisterUserAsyncTask(mContext).execute();
                        if (mOnRegisterListener != null) {
                            mOnRegisterListener.onRegisterSuccess();
                        }
                    } else {
                        // A device-changed code raises the flag asking for a verification code. A
                        // verification error drops the stored code, so the next
                        // setVerificationCode() supplies a fresh one.
                        if (errorInt == ServerCodes.DEVICE_CHANGED_ERROR_CODE) {
                            SharedPrefFacade.setNeedVerificationCode(true);
                        } else if (errorInt == ServerCodes.VERIFICATION_ERROR_CODE) {
                            mVerificationCode = null;
                        }
                        EmoToast.makeText(mContext, EmoToast.EMOTION_SAD, response.getErrorMessage().getMessage(), Toast.LENGTH_SHORT).show();
                        onRegisterError(errorInt);
                    }
                } else {
                    onRegisterError(-1);
                }
            }
        }
    }

    private void onRegisterError(Integer errorCode) {
        if (mOnRegisterListener != null) {
            mOnRegisterListener.onRegisterError(errorCode);
        }
    }

    /**
     * The error code is an HTTP status, a server result code, or -1 when neither is available.
     */
    public interface OnRegisterListener {
        void onRegisterSuccess();

        void onRegisterError(int errorCode);
    }
}
