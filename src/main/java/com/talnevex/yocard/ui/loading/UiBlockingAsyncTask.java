/*
 * Blocks the screen with a non-cancelable progress dialog while a remote request runs, then shows
 * any failure in an alert with an OK button. The user has no way to abort the task from the
 * dialog. startProgress and stopProgress share the dialog field and are synchronized on the task.
 * stopProgress runs before the base class calls onError or onResult.
 */
package com.talnevex.yocard.ui.loading;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;

/**
 * Asynctask for loading external resources with pregerss dialog shown
 */
public abstract class UiBlockingAsyncTask<D> extends RemoteRequestAsyncTask<D> {


    /**
     * String resource for the dialog message; the one-argument constructor uses the generic
     * loading text.
     */
    private final int dialogTextId;
    private final Context context;
    private ProgressDialog progress;

    /**
     * Constructor
     * @param context context to show progress on
     */
    public UiBlockingAsyncTask(Context context) {
        this.context = context;
        this.dialogTextId = R.string.remote_data_loading;
    }

    /**
     * Constructor
     * @param context context to show progress on
     * @param progresDialogTextId text id to show
     */
    public UiBlockingAsyncTask(Context context, int progresDialogTextId) {
        this.context = context;
        this.dialogTextId = progresDialogTextId;
    }

    @Override
    protected void onPostExecute(D data) {
        // Dismissing first means onResult or onError runs after the dialog is gone.
        stopProgress();
        super.onPostExecute(data);
    }

    @Override
    protected void onPreExecute() {
        startProgress();
        super.onPreExecute();
    }

    @Override
    protected void onError(RemoteException exception) {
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

    /**
     * Return context for task
     * @return context
     */
    public Context getContext() {
        return context;
    }

    private synchronized void startProgress() {
        if (progress == null || context == null) {
            // Shows an indeterminate dialog with an empty title; setCancelable(false) keeps the
            // back key from closing it.
            progress = ProgressDialog.show(context, "", context.getText(dialogTextId), true);
            progress.setCancelable(false);
        }
    }

    private synchronized void stopProgress() {
        if (context == null || progress != null) {
            // Only a dialog still on screen is dismissed, and the field is cleared only when
            // dismiss does not throw.
            if (progress.isShowing()) {
                try {
                    progress.dismiss();
                    progress = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
