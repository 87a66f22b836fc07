/*
 * Holds one QR history row as immutable fields, each read by column name from the cursor's current
 * row; a missing column makes getColumnIndexOrThrow throw.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;

import com.talnevex.yocard.data.table.QrHistoryTable;

import java.util.Date;

public class BaseQrCode {
	public final int id;
	public final String qrcode;
	public final int status;
	public final Date created;

	public BaseQrCode(Cursor cur) {
		id = cur.getInt(cur.getColumnIndexOrThrow(QrHistoryTable._id.name()));
		qrcode = cur.getString(cur.getColumnIndexOrThrow(QrHistoryTable.qrcode
				.name()));
		status = cur.getInt(cur.getColumnIndexOrThrow(QrHistoryTable.status
				.name()));
		created = new Date(cur.getLong(cur
				.getColumnIndexOrThrow(QrHistoryTable.created.name())));
	}

	public enum Status {
		SCANNED, RECEIVED, DELETED;

		/**
		 * Codes start at 1, so SCANNED is 1, RECEIVED 2 and DELETED 3.
		 */
		public int code() {
			return this.ordinal() + 1;
		}
	}
}
