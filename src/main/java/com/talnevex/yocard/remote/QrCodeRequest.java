/*
 * Submits a scanned QR code value for the user and returns the card id the reply reports. The code
 * is sent nested as {"qrCode":{"Value":...}} next to the client identifier.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class QrCodeRequest extends BaseRequest<Integer> {
    private User user;
    private String qr_encode;

    public QrCodeRequest(User user, String qr_encode) {
        super("submitqrcode", "SubmitQRCodeResult");
        this.user = user;
        this.qr_encode = qr_encode;
    }

    @Override
    protected Integer parseJson(JSONObject json) throws JSONException, RemoteException {
        // Yields -1 when the reply has no "CardId" or its value is not numeric.
        int id = json.optInt("CardId", -1);
        return id;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        final JSONObject qrCode = new JSONObject();
        qrCode.put("Value", qr_encode);
        json.put("qrCode", qrCode);
        json.put("clientApplicationIdentifier", user.getClientAppIdentifier());
        return json;
    }
}
