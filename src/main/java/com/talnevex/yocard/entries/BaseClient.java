/*
 * Holds one merchant client, built from server JSON or from a database cursor row read by fixed
 * column positions. The Query interface ties those positions to its PROJECTION array, so a cursor
 * passed to the Cursor constructor must have been queried with that projection. A client built
 * from JSON gets local id 0, type SERVER, the current time as updatedDate and updated set to true.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;

import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.util.DateTools;

import java.util.Date;

import org.json.JSONObject;

public class BaseClient {
	private String name;
	private final Type type;
	private final int id;
	private int serverId;
	public String frontTemplateHash;
	public String backTemplateHash;
	public String logoHash;
	public boolean hasPlaces;
	public int barcodeTypeId;
	public String phone;
	public String keywords;
	public int clientTypeId;
	public Date updatedDate;
	public boolean updated;

	public BaseClient(JSONObject json) {
		// Server data carries no local row id, so 0 is used; id is final and cannot be changed
		// later.
		id = 0;
		type = Type.SERVER;
		serverId = json.optInt("Id");
		name = json.optString("Name");
		final String tmp = json.optString("LogoImageHash");
		// The literal text "null" from LogoImageHash becomes a Java null.
		logoHash = "null".equals(tmp) ? null : tmp;
		hasPlaces = json.optBoolean("HasPlaces", false);
		// Defaults to the code of CODE_39 (2) when BarcodeTypeId is absent.
		barcodeTypeId = json.optInt("BarcodeTypeId", BaseCard.BarcodeType.CODE_39.code());
		phone = json.optString("Phone");
		clientTypeId = json.optInt("ClientTypeId");
		keywords = json.optString("Keywords");
		updatedDate = new Date();
		updated = true;
	}

	/**
	 * Reads columns by position, so the cursor's column order must match Query.PROJECTION; a
	 * cursor with a different order fills the wrong fields.
	 */
	public BaseClient(Cursor cur) {
		id = cur.getInt(Query._ID);
		serverId = cur.getInt(Query.SERVER_ID);
		name = cur.getString(Query.NAME);
		type = Type.byCode(cur.getInt(Query.TYPE));
		frontTemplateHash = cur.getString(Query.FRONT_TEMPLATE_HASH);
		backTemplateHash = cur.getString(Query.BACK_TEMPLATE_HASH);
		logoHash = cur.getString(Query.LOGO_HASH);
		// Only 1 counts as true; 0 or any other value gives false, and UPDATED below follows the
		// same rule.
		hasPlaces = cur.getInt(Query.HAS_PLACES) == 1 ? true : false;
		barcodeTypeId = cur.getInt(Query.BARCODE_TYPE_ID);
		phone = cur.getString(Query.PHONE);
		clientTypeId = cur.getInt(Query.CLIENT_TYPE_ID);
		keywords = cur.getString(Query.KEYWORDS);
		updatedDate = DateTools.fromSQL(cur.getString(Query.UPDATED_DATE));
		updated = cur.getInt(Query.UPDATED) == 1 ? true : false;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return "id: " + id + ", name:" + name;
	}

	/**
	 * byCode falls back to SUBSCRIBE for unknown codes.
	 */
	public static enum SubscribeType {
		SUBSCRIBE(1), UNSUBSCRIBE(2), SUBSCRIBE_NOTIFY(3);

		private int code;

		private SubscribeType(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		public static SubscribeType byCode(int code) {
			for (SubscribeType t : values())
				if (t.code == code)
					return t;
			return SUBSCRIBE;
		}
	}

	public static interface ClientType {
		public static final int PARTNER = 1;
		public static final int ACCEPT_ONLY = 2;
		public static final int UNKNOWN = 3;
		public static final int BLACK_LISTED = 4;
	}

	/**
	 * Each int constant is the position of its column in PROJECTION; adding or moving a column
	 * means changing both.
	 */
	public static interface Query {
		String[] PROJECTION = { "_id", ClientsTable.server_id.name(),
				ClientsTable.name.name(), ClientsTable.type.name(),
				ClientsTable.frontTemplateHash.name(), ClientsTable.backTemplateHash.name(),
				ClientsTable.logoHash.name(), ClientsTable.hasPlaces.name(),
				ClientsTable.barcodeTypeId.name(), ClientsTable.phone.name(),
				ClientsTable.keywords.name(), ClientsTable.client_type_id.name(),
				ClientsTable.updated_date.name(), ClientsTable.updated.name() };
		int _ID = 0;
		int SERVER_ID = 1;
		int NAME = 2;
		int TYPE = 3;
		int FRONT_TEMPLATE_HASH = 4;
		int BACK_TEMPLATE_HASH = 5;
		int LOGO_HASH = 6;
		int HAS_PLACES = 7;
		int BARCODE_TYPE_ID = 8;
		int PHONE = 9;
		int KEYWORDS = 10;
		int CLIENT_TYPE_ID = 11;
		int UPDATED_DATE = 12;
		int UPDATED = 13;

	}

	/**
	 * SERVER is 1 and USER is 2; byCode maps unknown codes to UNDEFINED.
	 */
	public static enum Type {
		UNDEFINED(0), SERVER(1), USER(2);

		private int code;

		private Type(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		public static Type byCode(int code) {
			for (Type type : values())
				if (type.code == code)
					return type;
			return UNDEFINED;
		}
	}
}
