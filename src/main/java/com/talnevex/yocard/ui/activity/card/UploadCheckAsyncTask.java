/*
 * Uploads a photo of a check. uploadCheck decodes the given file, re-encodes it as JPEG at quality
 * 85, hashes those bytes with MD5 and sends the bytes, hash and client id through
 * UploadCheckPhotoRequest. It deletes the file once the request reports success. onResult then
 * reports success to the OnUploadCheckListener or passes it an error text, using the saved
 * RemoteException message when there is one.
 */
package com.talnevex.yocard.ui.activity.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.UploadCheckPhotoRequest;
import com.talnevex.yocard.ui.loading.ProgressAsyncTask;
import com.talnevex.yocard.ui.tools.HashUtils;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class UploadCheckAsyncTask extends ProgressAsyncTask<Boolean> {
    private final static String TAG = UploadCheckAsyncTask.class.getSimpleName();
    private OnUploadCheckListener mListener;
    private File mCheckFile;
    /**
     * Set only when the request throws; onResult prefers its message over the generic error.
     */
    private RemoteException mError;
    private String mClientId;

    public UploadCheckAsyncTask(Context context, String clientId, File checkFile, OnUploadCheckListener listener) {
        super(context, R.string.yoc_upload_check_photo_help_text);
        mCheckFile = checkFile;
        mClientId = clientId;
        mListener = listener;

    }

    @Override
    protected Boolean loadRemotely() throws RemoteException {
        return uploadCheck();
    }

    private boolean uploadCheck() {
        boolean uploaded = false;

        // A null or missing file, or one that does not decode as an image, yields false and so the
        // generic error message.
        if (mCheckFile != null && mCheckFile.exists()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap checkImage = BitmapFactory.decodeFile(mCheckFile.getPath(), o);
            if (checkImage == null)
                return false;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            checkImage.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            byte[] buf = bos.toByteArray();
            // The hash covers the exact JPEG bytes being sent, not the original file.
            String imageHash = HashUtils.MD5(new ByteArrayInputStream(buf));
            try {
                uploaded = new UploadCheckPhotoRequest(buf, imageHash, mClientId).execute().booleanValue();
                // The local file is removed only after a successful upload, so it stays on disk
                // after a failed attempt.
                if (uploaded) {
                    // delete check file
                    mCheckFile.delete();
                }
            } catch (RemoteException e) {
                e.printStackTrace();

                mError = e;
                Utils.logError(TAG, e);
            }
        }
        return uploaded;
    }

    @Override
    protected void onResult(Boolean result) {
        if (result) {
            mListener.onUploadCheckSuccess();
        } else {
            String error = getContext().getString(R.string.err_general);
            if (mError != null)
                error = mError.getMessage();

            mListener.onUploadCheckError(error);
        }
    }

    interface OnUploadCheckListener {
        void onUploadCheckSuccess();

        void onUploadCheckError(String error);
    }
}
