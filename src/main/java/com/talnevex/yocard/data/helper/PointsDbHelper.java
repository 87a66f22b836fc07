/*
 * Stores points waiting to be redeemed through the Points provider URI and counts them per loyalty
 * program. Query supplies a column projection together with the matching cursor index constants.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.BaseColumns;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.PointsTable;

public class PointsDbHelper {
	private static final String TAG = PointsDbHelper.class.getSimpleName();

	/**
	 * Writes one row; card_id and need_sync are left to the provider's defaults.
	 */
	public static void addPointsToRedeem(ContentResolver resolver, int loyaltyProgramId, int pointValue, String description, String transactionCode) {
		ContentValues values = new ContentValues();
		values.put(PointsTable.loyalty_program_id.name(), loyaltyProgramId);
		values.put(PointsTable.amount.name(), pointValue);
		values.put(PointsTable.description.name(), description);
		values.put(PointsTable.transaction_code.name(), transactionCode);
		resolver.insert(ProviderContract.Points.CONTENT_URI, values);
	}

	public static int getPointsToRedeem(ContentResolver resolver, int loyaltyProgramId){
		// Counts matching rows rather than summing amounts, so three rows of 50 points return 3.
		return ProviderHelper.getCount(resolver, ProviderContract.Points.CONTENT_URI, PointsTable.loyalty_program_id + "=?", Integer.toString(loyaltyProgramId));
	}

	public interface Query {

		/**
		 * The order of this array must match the index constants below; inserting a column in the
		 * middle shifts every later index.
		 */
		String[] PROJECTION = {
				BaseColumns._ID,
				PointsTable.card_id.name(),
				PointsTable.amount.name(),
				PointsTable.description.name(),
				PointsTable.transaction_code.name(),
				PointsTable.need_sync.name(),
                PointsTable.loyalty_program_id.name(),
		};

		int _ID = 0;
		int CARD_ID = 1;
		int AMOUNT = 2;
		int DESCRIPTION = 3;
		int TRANSACTION_CODE = 4;
		int NEED_SYNC = 5;
        int LOYALTY_PROGRAM_ID = 6;
    }

}
