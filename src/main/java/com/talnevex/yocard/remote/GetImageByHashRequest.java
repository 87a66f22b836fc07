/*
 * Adds exec(), which runs the inherited stream request for a hash and maximum width and decodes
 * the stream into a Bitmap, returning null when no stream arrives.
 */
package com.talnevex.yocard.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talnevex.yocard.ui.tools.IOUtilities;

import java.io.InputStream;

public class GetImageByHashRequest extends GetImageStreamByHashRequest {

	public GetImageByHashRequest(String hash, int maxWidth) {
		super(hash, maxWidth);
	}

	public Bitmap exec() throws RemoteException {
		Bitmap result = null;
		
		InputStream is = super.execute();
		
		if(is != null) {
			// decodeStream returns null for data it cannot decode.
			result = BitmapFactory.decodeStream(is);
			IOUtilities.closeStream(is);
		}
		
		return result;
	}
	
	
}
