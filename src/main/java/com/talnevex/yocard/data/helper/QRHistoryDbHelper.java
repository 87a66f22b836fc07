/*
 * Records scanned QR codes in a history table with a status and creation time, then changes status
 * or linked server card id by local row id. getQrCodeHistory reads the full history through a URI
 * that also carries card data and builds one QrCode per row.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.QrHistoryTable;
import com.talnevex.yocard.entries.QrCode;

import java.util.ArrayList;
import java.util.List;

public class QRHistoryDbHelper {
	private static final String TAG = QRHistoryDbHelper.class.getSimpleName();

	public static Uri insertBaseQrCode(ContentResolver resolver, String qrcode, int status) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(QrHistoryTable.qrcode.name(), qrcode);
		initialValues.put(QrHistoryTable.status.name(), status);
		// Creation time is stored as epoch milliseconds.
		initialValues.put(QrHistoryTable.created.name(), System.currentTimeMillis());
		return resolver.insert(ProviderContract.QrHistory.CONTENT_URI, initialValues);
	}

	public static int updateQrCodeStatus(ContentResolver resolver, int id, int status) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(QrHistoryTable.status.name(), status);

		// Returns the number of rows updated, 0 when no row has this id.
		int result = resolver.update(
				ProviderContract.QrHistory.CONTENT_URI,
				initialValues,
				QrHistoryTable._id.name() + " = ?",
				new String[]{"" + id}
				);
		return result;
	}

	public static int updateQrCodeCardId(ContentResolver resolver, int qrId, int serverCardId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(QrHistoryTable.server_card_id.name(), serverCardId);

		return resolver.update(
				ProviderContract.QrHistory.CONTENT_URI,
				initialValues,
				QrHistoryTable._id.name() + " = ?",
				new String[]{Integer.toString(qrId)}
				);
	}

	public static List<QrCode> getQrCodeHistory(ContentResolver resolver) {
		ArrayList<QrCode> result = new ArrayList<QrCode>();

		// No projection, selection or sort order is given, so every column and row comes back in
		// provider order, and each QrCode reads its own columns from the cursor.
		Cursor cursor = resolver.query(
				ProviderContract.QrHistory.QR_WITH_CARDS_URI,
				null,
				null,
				null,
				null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				result.add(new QrCode(cursor));
			}
			cursor.close();
		}
		return result;
	}
}
