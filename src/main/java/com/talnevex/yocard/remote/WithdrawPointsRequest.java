/*
 * Withdraws points from a loyalty program. The program id, point value, description and
 * transaction code are stored at construction and written into the JSON body on each
 * getRequestParameters call, together with the current user's client identifier. Any reply counts
 * as success.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawPointsRequest extends BaseRequest<Boolean> {
	private static final String REQUEST = "WithdrawPoints";
	
	private int mLoyaltyProgramId;
	private int mPointValue;
	private String mDescription;
	/**
	 * Sent as "transactionCode" in the body.
	 */
	private String mTransactionCode;
	
	public WithdrawPointsRequest(int loyaltyProgramId_, int pointValue_, String description_, String transactionCode_) {
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		mLoyaltyProgramId = loyaltyProgramId_;
		mPointValue = pointValue_;
		mDescription = description_;
		mTransactionCode = transactionCode_;
	}

	@Override
	protected Boolean parseJson(JSONObject response) throws JSONException, RemoteException {
		return true;
	}

	@Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		JSONObject json = new JSONObject();
		// The user is looked up when the body is built, not when the request is created.
		json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
		json.put("programId", mLoyaltyProgramId);
		json.put("value", mPointValue);
		json.put("description", mDescription);
		json.put("transactionCode", mTransactionCode);
		
		return json;
	}
}
