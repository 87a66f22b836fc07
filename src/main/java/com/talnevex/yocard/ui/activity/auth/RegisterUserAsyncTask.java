/*
 * Runs through UiBlockingAsyncTask to finish setting up a user. loadRemotely takes the current
 * User, stores it again with the context, then requests the configuration and the release notes in
 * turn. A RemoteException from either request is logged and swallowed, so a failure of the first
 * does not stop the second, and the task returns null. onError and onResult do nothing.
 */
package com.talnevex.yocard.ui.activity.auth;

import android.content.Context;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.GetConfigurationRequest;
import com.talnevex.yocard.remote.GetReleaseNotesRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.tools.Utils;

public class RegisterUserAsyncTask extends UiBlockingAsyncTask<Void> {

    private static final String TAG = "RegisterUserAsyncTask";
    private Context mContext;

    public RegisterUserAsyncTask(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected Void loadRemotely() throws RemoteException {
        User user = User.get();
        // With no current user, no request is sent.
        if (user != null) {
            User.set(mContext, user);
            // get configuration
            try {
                new GetConfigurationRequest(mContext, user).execute();
            } catch (RemoteException e) {
                Utils.logError(TAG, "GetConfigurationRequest", e);
            }

            // get release notes
            try {
                new GetReleaseNotesRequest(mContext, user).execute();
            } catch (RemoteException e) {
                Utils.logError(TAG, "GetReleaseNotesRequest", e);
            }
        }
        return null;
    }

    @Override
    protected void onError(RemoteException e) {
    }

    @Override
    protected void onResult(Void result) {
    }

}
