/*
 * Uploads a JPEG given as a byte array as a multipart form, with image hash, client id and
 * application identifier parts. The constructor builds the HttpPost once, and
 * createPostWithParameters returns that post instead of building one from JSON.
 * getRequestParameters therefore returns null. A progress listener logs the upload percentage.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadCheckPhotoRequest extends BaseRequest<Boolean> {
    private static final String REQUEST = "UploadCheckPhoto";
    private static final String TAG = UploadCheckPhotoRequest.class.getSimpleName();
    private static final String MIME_TYPE = "image/jpeg";

    /**
     * Set only after all parts are added, and read by the progress listener while the body is
     * sent.
     */
    private long mTotalSize;
    /**
     * Built in the constructor and returned as is for every send.
     */
    private HttpPost mPost = new HttpPost();

    public UploadCheckPhotoRequest(byte[] byteArray, String imageHash, String clientId) {
        super(REQUEST.toLowerCase(), REQUEST + "Result", 360);

        ProgressMultiPartEntity form = new ProgressMultiPartEntity(new ProgressMultiPartEntity.ProgressListener() {
			@Override
			public void transferred(long num) {
				// The float division avoids integer truncation; for example 512 of 2048 bytes logs
				// "%: 25".
				Utils.LogMessage(TAG, "%: " + (int)((num / (float)mTotalSize) * 100));
			}
		});

        String clientAppIdentifier = User.get().getClientAppIdentifier().toString();
        try {
            form.addPart("imagehash", new StringBody(imageHash));
            form.addPart("clientid", new StringBody(clientId));
            // The image hash also serves as the file name of the image part.
            form.addPart("image", new ByteArrayBody(byteArray, MIME_TYPE, imageHash));
            form.addPart("applicationidentifier", new StringBody(clientAppIdentifier));
        } catch (UnsupportedEncodingException e) {
            Utils.logError(TAG, e.getMessage(), e);
        }
        // Must run after all parts are added so the length covers the whole form.
        mTotalSize = form.getContentLength();
        mPost.setEntity(form);
        // The multipart Content-Type header carries the boundary the server needs to split the
        // parts.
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
	protected JSONObject getRequestParameters() throws RemoteException,JSONException {
		// Null, because createPostWithParameters never uses the JSON parameters.
		return null;
	}
}
