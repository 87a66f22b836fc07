/*
 * Asks the server for an image by id and ImageType at a target width and height, receives it as a
 * Base64 string in "Image" and decodes it to a Bitmap. The short constructor fills in the screen
 * size from Config. The type is sent as its enum ordinal, so the order of ImageType constants is
 * part of what the server receives.
 */
package com.talnevex.yocard.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetImageRequest extends BaseRequest<Bitmap> {

	private static final String REQUEST = "GetImage";
	private User user;
	private int id;
	private ImageType type;
	private int width;
	private int height;

	public GetImageRequest(User user, int id, ImageType type) {
		this(user, id, type, Config.get(App.get()).getScreenWidth(), Config.get(App.get()).getScreenHeight());
	}

	public GetImageRequest(User user, int id, ImageType type, int width, int height) {
		super(REQUEST.toLowerCase(), REQUEST + "Result");

		this.user = user;
		this.id = id;
		this.type = type;
		this.width = width;
		this.height = height;
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		JSONObject json = new JSONObject();
		json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
		json.put("id", id);
		// E.g. ImageType.Back sends 2; reordering or inserting constants changes every value sent
		// after that point.
		json.put("imageType", type.ordinal());
		json.put("width", width);
		json.put("height", height);
		return json;
	}

	@Override
	protected Bitmap parseJson(JSONObject json) throws JSONException, RemoteException {
		Bitmap result = null;

		// A missing or whitespace-only "Image" skips decoding and returns null, since optString
		// yields "" when the key is absent.
		if (json.optString("Image").trim().length() != 0) {
			// Flag 0 is Base64.DEFAULT; decodeByteArray returns null if the bytes are not a valid
			// image.
			byte[] imageBytes = Base64.decode(json.optString("Image").getBytes(),0);
			result = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}

		// The Base64 string is removed from the response object once it has been decoded.
		json.remove("Image");
		return result;
	}

	public enum ImageType {
		None, // 0
		Front, // 1
		Back, // 2
		Branch, // 3
		Message, // 4
		Client, // 5
		UserFront, // 6
		UserBack, // 7
		TemplateFront // 8
	}

}
