/*
 * Wraps a remote request in a modal progress dialog. onPreExecute shows the dialog, and
 * onPostExecute hides it before the base class sends the outcome to onError or onResult. Errors
 * appear as a non-cancelable alert with an OK button. The dialog reference is shared by
 * startProgress and stopProgress, which are synchronized on the task. Subclasses still supply
 * loadRemotely and onResult.
 */
package com.talnevex.yocard.ui.loading;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;

public abstract class ProgressAsyncTask<D>  extends RemoteRequestAsyncTask<D> {

    /**
     * String resource shown in the dialog; the one-argument constructor uses the generic loading
     * text.
     */
    private final int dialogTextId;
    private ProgressDialog progress;
    private final Context context;

    public ProgressAsyncTask(Context context) {
        this.context = context;
        this.dialogTextId = R.string.remote_data_loading;
    }

    public ProgressAsyncTask(Context context, int progresDialogTextId) {
        this.context = context;
        this.dialogTextId = progresDialogTextId;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected void onPostExecute(D data) {
        stopProgress();
        super.onPostExecute(data);
    }

    @Override
    protected void onPreExecute() {
        startProgress();
        super.onPreExecute();
    }

    @Override
    public void onError(RemoteException exception) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(exception.getMessage())
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private synchronized void startProgress() {
        if (progress == null) {
            // The cancel listener has to dismiss the dialog itself, because AsyncTask calls
            // onCancelled instead of onPostExecute for a cancelled task.
            progress = ProgressDialog.show(context, "", context.getText(dialogTextId), true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    stopProgress();
                    ProgressAsyncTask.this.cancel(true);
                }
            });
            progress.setCancelable(false);
        }
    }

    /**
     * Clears the reference only when dismiss succeeds; a failure is printed and the old reference
     * is kept.
     */
    private synchronized void stopProgress() {
        if (progress != null) {
            try {
                progress.dismiss();
                progress = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
