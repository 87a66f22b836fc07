/*
 * Wraps a GetImageStreamRequest for an image id, type and size and decodes the returned stream
 * into a Bitmap. A null stream, data that cannot be decoded, or an out-of-memory decode all yield
 * null.
 */
package com.talnevex.yocard.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talnevex.yocard.ui.tools.IOUtilities;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.InputStream;

public class GetImageBitmapFromStreamRequest {
	
	private static final String TAG = "GetImageBitmapFromStreamRequest";

	private GetImageStreamRequest request;
	
	public GetImageBitmapFromStreamRequest(
			int id, 
			GetImageRequest.ImageType type, 
			int width, int height) {

		request = new GetImageStreamRequest(id, type, width, height);
	}

	public Bitmap execute() throws RemoteException {
		Bitmap result = null;
		
		InputStream is = request.execute();
		
		if(is != null) {
			
			try {
				result = BitmapFactory.decodeStream(is);
			} catch (OutOfMemoryError e) {
				// Logged and swallowed so execution continues and the stream is still closed
				// below.
				Utils.logError(TAG, "OutOfMemoryError", e, true);
			}
			IOUtilities.closeStream(is);
		}
		
		return result;
	}

}
