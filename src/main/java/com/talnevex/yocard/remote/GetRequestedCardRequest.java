/*
 * Retrieves the card the current user has requested and returns its type, tag hash, identifier and
 * template name. The result is Parcelable, so it can be passed between Android components. The
 * parameters are fixed at construction from the current user's client identifier, and parseJson
 * reads them back from the "Data" object.
 */
package com.talnevex.yocard.remote;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRequestedCardRequest extends BaseRequest<GetRequestedCardRequest.RequestedCardData> {
    private final static String REQUEST = "GetRequestedCard";

    public GetRequestedCardRequest() {
        super(REQUEST.toLowerCase(), "GetRequestedCardResult");
        JSONObject json = new JSONObject();
        // A failed put is only logged, and the parameters are set anyway.
        try {
            json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(json);
    }

    @Override
    protected RequestedCardData parseJson(JSONObject json) throws JSONException, RemoteException {
        RequestedCardData data = null;
        // getJSONObject throws JSONException when "Data" is missing or is not an object, so a
        // result is returned only when that object exists.
        JSONObject jsonData = json.getJSONObject("Data");
        if (jsonData != null) {
            data = new RequestedCardData();
            // Missing fields fall back to defaults: type becomes 0, which equals UNKNOWN, and each
            // string becomes the empty string through optString.
            data.type = jsonData.optInt("Type", 0);
            data.tagHash = jsonData.optString("TagHash");
            data.identifier = jsonData.optString("Identifier");
            data.templateName = jsonData.optString("TemplateName");
        }
        return data;
    }

    /**
     ** Class with available requested card type types
     */
    public interface RequestedCardType {

        public final static int UNKNOWN = 0;

        public final static int TYPE_1 = 1;

        public final static int TYPE_2 = 2;
    }

    /**
     * Parcelable form of the result. writeToParcel and the Parcel constructor must handle the
     * fields in the same order (type, tagHash, identifier, templateName), or the values shift into
     * the wrong fields.
     */
    public static class RequestedCardData implements Parcelable {
        public int type;
        public String tagHash;
        public String identifier;
        public String templateName;

        public RequestedCardData() {
        }

        public RequestedCardData(Parcel in) {
            this.type = in.readInt();
            this.tagHash = in.readString();
            this.identifier = in.readString();
            this.templateName = in.readString();
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(type);
            out.writeString(tagHash);
            out.writeString(identifier);
            out.writeString(templateName);
        }

        /**
         * The static CREATOR that Android's Parcelable mechanism requires; it rebuilds instances
         * through the Parcel constructor and creates typed arrays.
         */
        public static final Creator<RequestedCardData> CREATOR
                = new Creator<RequestedCardData>() {
            public RequestedCardData createFromParcel(Parcel in) {
                return new RequestedCardData(in);
            }

            public RequestedCardData[] newArray(int size) {
                return new RequestedCardData[size];
            }
        };
    }
}
