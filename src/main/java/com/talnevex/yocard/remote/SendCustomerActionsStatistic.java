/*
 * Uploads a batch of customer actions, each as one object in "actionList" carrying its type code,
 * value, payload, coordinates and date. The client identifier comes from User.get() when
 * parameters are built, not from a stored user, and any reply reaching parseJson counts as
 * success.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.CustomerAction;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.util.DateTools;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SendCustomerActions for getting statistics
 */

public class SendCustomerActionsStatistic extends BaseRequest<Boolean> {

    /**
     * Used directly as the method name, already lowercase, while the result key
     * "SendCustomerActionsResult" is passed separately.
     */
    private static final String REQUEST = "sendcustomeractions";

    private List<CustomerAction> mCustomerActions;

    public SendCustomerActionsStatistic(List<CustomerAction> customerActions) {
        super(REQUEST, "SendCustomerActionsResult");
        mCustomerActions = customerActions;
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException, RemoteException {
        return true;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        final JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());

        final JSONArray stat = new JSONArray();
        for (CustomerAction customerAction : mCustomerActions) {
            final JSONObject customerActionJSONObject = new JSONObject();
            // getTypeId() yields an object whose getType() supplies the value sent as TypeId.
            customerActionJSONObject.put("TypeId", customerAction.getTypeId().getType());
            customerActionJSONObject.put("Value", customerAction.getValue());
            // Any field whose getter returns null is left out of that action's object, since put
            // with a null value removes the key.
            customerActionJSONObject.put("DataPayload", customerAction.getDataPayload());
            customerActionJSONObject.put("GeoLatitude", customerAction.getGeoLatitude());
            customerActionJSONObject.put("GeoLongitude", customerAction.getGeoLongitude());
            // The date is formatted with DateTools.dateToJsonNet, the same helper the other
            // requests use for dates.
            customerActionJSONObject.put("Date", DateTools.dateToJsonNet(customerAction.getDate()));
            stat.put(customerActionJSONObject);
        }
        json.put("actionList", stat);
        return json;
    }
}
