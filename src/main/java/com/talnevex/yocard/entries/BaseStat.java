/*
 * Represents one statistics event. It is either read back from a cursor or created fresh for a
 * card, message or shop with an event code and the current time. The stored values are the numeric
 * codes of Types and Events, not the enum constants.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;

public class BaseStat {
	public static final int ACTION_LIFETIME = 1;
	public final int id;
	public final int object_type;
	public final int object_id;
	public final int action;
	public final String date;

	/**
	 * Reads columns by position, so the query must select id, object type, object id, action and
	 * date in exactly that order.
	 */
	public BaseStat(Cursor cur) {
		id = cur.getInt(0);
		object_type = cur.getInt(1);
		object_id = cur.getInt(2);
		action = cur.getInt(3);
		date = cur.getString(4);
	}

	public BaseStat(Types type, int object_id, Events event) {
		// -1 marks a stat that has no row id yet; date holds epoch milliseconds as a decimal
		// string.
		id = -1;
		object_type = type.code();
		this.object_id = object_id;
		action = event.code();
		date = Long.toString(System.currentTimeMillis());
	}

	@Override
	public String toString() {
		return "id:" + id + "; object:" + object_type + "; object id:"
				+ object_id + "; date:" + date;
	}

	public enum Types {
		CARD(1), MESSAGE(2), SHOP(3);

		private int code;

		private Types(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}
	};

	public enum Events {
		AddedToFavorites(1), BranchDetailsViewed(2), BranchesOnMapViewed(3), CardDetailesShown(
				4), CardOpened(5), MessageViewed(6), QRCodeScanned(7), BarcodeOnFullScreen(
				8), UserCardAdded(9);

		private int code;

		private Events(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * Returns null for a code with no matching event, such as 0 or 10.
		 */
		public static Events byCode(int code) {
			for (Events e : values()) {
				if (e.code == code) {
					return e;
				}
			}
			return null;
		}
	}
}
