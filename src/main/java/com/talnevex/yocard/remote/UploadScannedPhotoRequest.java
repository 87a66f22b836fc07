/*
 * Uploads a card's front or back scan as a PNG file in a multipart form. The card id, a side code,
 * the file, the application identifier and the matching image hash go in as separate parts. The
 * HttpPost is built once in the constructor and returned by createPostWithParameters, so
 * getRequestParameters returns null. Upload progress is logged as a percentage.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadScannedPhotoRequest extends BaseRequest<Boolean> {

    private static final String REQUEST = "UploadScannedPhoto";
    private static final String TAG = UploadScannedPhotoRequest.class.getSimpleName();

    /**
     * Filled after the form is complete, and read by the listener to compute the percentage.
     */
    private long mTotalSize;
    private HttpPost mPost = new HttpPost();


    /**
     * upload_front picks the side: true sends the front image and hash, false the back ones.
     */
    public UploadScannedPhotoRequest(UserCard card, boolean upload_front) {
        super(REQUEST.toLowerCase(), REQUEST + "Result", 360);
        
        ProgressMultiPartEntity form = new ProgressMultiPartEntity(new ProgressMultiPartEntity.ProgressListener() {			
			@Override
			public void transferred(long num) {				
				Utils.LogMessage(TAG, "%: " + (int)((num / (float)mTotalSize) * 100));
			}
		});
        
        try {
            form.addPart("id", new StringBody(Integer.toString(card.cardId)));
            // Side code "1" is the front and "2" is the back.
            form.addPart("type", new StringBody(upload_front ? "1" : "2"));
            // The file path comes from the chosen image Uri's path, so that Uri must point to a
            // local file.
            form.addPart("image", new FileBody(new File(upload_front ? card.getFrontImageUri().getPath() : card
                    .getBackImageUri().getPath()), "image/png"));
            form.addPart("applicationidentifier", new StringBody(User.get().getClientAppIdentifier().toString()));
            // The key is "imageHash" here, while the check photo upload uses "imagehash".
            form.addPart("imageHash", new StringBody(upload_front ? card.frontImageHash : card.backImageHash));

        } catch (UnsupportedEncodingException e) {
            Utils.logError(TAG, e.getMessage(), e);
        }
        // Computed after every part is added, so the percentage covers the full body.
        mTotalSize = form.getContentLength();
        mPost.setEntity(form);
        // Sends the multipart Content-Type, with its boundary, as a header on the post.
        mPost.addHeader(form.getContentType());
        if (!Config.isRelease()) { //print request
            form.log();
        }
    }

    @Override
    protected HttpPost createPostWithParameters(JSONObject par) throws RemoteException {
        return mPost;
    }

    @Override
    protected Boolean parseJson(JSONObject response) throws JSONException, RemoteException {
        //TODO validate
        return true;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        // Returns null because the prebuilt multipart post replaces the JSON body.
        return null;
    }
}
