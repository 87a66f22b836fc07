/*
 * Pushes locally changed identifiers to the server in the background and records which ones the
 * server accepted. doInBackground sends one UpdateIdentifierRequest per identifier, using the
 * current User, and clears each accepted identifier's change flag in the local database. It
 * returns the message of the last failure, and onPostExecute shows that message as a toast.
 */
package com.talnevex.yocard.ui.activity.ident;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.data.helper.IdentifiersDbHelper;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.customer.UpdateIdentifierRequest;
import com.talnevex.yocard.ui.tools.Utils;

public class UpdateIdentifierTask extends AsyncTask<Identifier, Void, String> {
    private static final String TAG = UpdateIdentifierTask.class.getSimpleName();
    private final Context mContext;


    public UpdateIdentifierTask(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(Identifier... identifiers) {
        // Starts as null and is overwritten by each RemoteException, so after the loop it holds
        // only the most recent failure's message, or null if every request succeeded.
        String error = null;
        User u = User.get();

        for (Identifier ident : identifiers) {
            boolean success = false;
            try {
                UpdateIdentifierRequest req = new UpdateIdentifierRequest(u, ident);
                success = req.execute();
            } catch (RemoteException e) {
                error = e.getMessage();
                Utils.logError(TAG, "UpdateIdentifierRequest", e);
            }

            // Only a request that returned true clears the flag; a failed or thrown request leaves
            // the identifier marked as changed.
            if (success) {
                IdentifiersDbHelper.updateIdentifierChange(mContext.getContentResolver(), ident, false);
            }
        }

        return error;
    }

    @Override
    protected void onPostExecute(String s) {
        // The toast appears only when a request failed and Config.isRelease() returns false.
        if (s != null && !Config.isRelease()) {
            Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
        }
    }
}
