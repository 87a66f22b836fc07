/*
 * Holds one message, built from server JSON or from a MessagesTable cursor row, with getters and
 * setters over its fields. Status and type are kept as raw ints, and the Status and Type enums
 * translate those codes; Category supplies folder codes. The JSON constructor parses the Received
 * date text by hand and files each message in the INBOX folder. The cursor constructor reads the
 * stored epoch milliseconds back into a Calendar.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;

import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.util.DateTools;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class BaseMessage {
	private int id;
	private int server_id;
	private String sender;
	private int senderId;
	private int senderType;
	/**
	 * JSON adds the parsed offset hours to the instant; the cursor restores the stored
	 * milliseconds.
	 */
	private Calendar received;
	private int cardId;
	private int type;
	private int status;
	private int folder;
	private String subject;
	private boolean isNew;
	private String body;
	private String imageHash;
	private Date validFrom;
	private Date validTo;

	/**
	 * Values expected in senderType; the JSON constructor uses -1 when SenderType is absent.
	 */
	public static interface SenderType {
		public static final int SENDER_TYPE_CLIENT = 1;
		public static final int SENDER_TYPE_CUSTOMER = 2;
	}

	public static enum Status {
		ACCEPTED(1), REJECTED(2), UNREAD(3), READ(4), SPAM(5), DELETED(6);

		private int code;

		private Status(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * Unknown codes map to ACCEPTED.
		 */
		public static Status getByCode(int code) {
			for (Status status : Status.values())
				if (status.code() == code)
					return status;
			return ACCEPTED;
		}
	}

	public static enum Type {
		NONE(0), FREE(1), PERSONAL(2), FRIEND(3), WEB(4), SYSTEM(5);

		private int code;

		private Type(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * Unknown codes map to NONE.
		 */
		public static Type getByCode(int code) {
			for (Type type : Type.values())
				if (type.code() == code)
					return type;
			return NONE;
		}
	}

	/**
	 * Folder codes follow declaration order, INBOX 1 through SYSTEM_INBOX 7, so reordering the
	 * constants changes the stored codes.
	 */
	public static enum Category {
		INBOX, FRIEND, PERSONAL, ARCHIVE, SPAM, INVISIBLE, SYSTEM_INBOX;

		public int code() {
			return this.ordinal() + 1;
		}
	}

	/**
	 * Leaves every field at its default: zero ids and null strings, with received a null Calendar.
	 */
	public BaseMessage() {

	}

	public BaseMessage(JSONObject json) {
		server_id = json.optInt("Id");
		sender = json.optString("Sender");
		// Expects text like /Date(millis+offset)/ or with a minus sign: ms_st is the number
		// between Date( and the sign, and gmt_st is the text between the sign and )/.
		String tmpreceived = json.optString("Received");
		int index_plus = tmpreceived.indexOf("+");
		int index_minus = tmpreceived.indexOf("-");
		int start = index_plus;
		// The + is looked for first, and the - only if there is none. With neither sign, start is
		// -1 and substring throws StringIndexOutOfBoundsException; a missing Received key does the
		// same, because optString gives empty text.
		if (index_plus == -1)
			start = index_minus;
		String ms_st = tmpreceived.substring(tmpreceived.indexOf("Date(") + 5, start);
		String gmt_st = tmpreceived.substring(start + 1, tmpreceived.indexOf(")/"));
		long ms = Long.valueOf(ms_st);
		// Reads the single character at index 2 of the offset: for /Date(1000+0300)/, ms_st is
		// 1000, gmt_st is 0300 and the character read is its third digit.
		int gmt = Integer.valueOf(gmt_st.substring(2, 3));
		received = Calendar.getInstance();
		received.setTime(new Date(ms));
		// Adds gmt hours to the instant built from ms.
		received.add(Calendar.HOUR, gmt);
		cardId = json.optInt("CardId");
		type = json.optInt("Type");
		status = json.optInt("MessageStatus");
		// Each message built from JSON starts in the INBOX folder (code 1).
		folder = Category.INBOX.code();
		subject = json.optString("Subject");
		// SenderId and SenderType default to -1 when absent.
		setSenderId(json.optInt("SenderId", -1));
		setSenderType(json.optInt("SenderType", -1));
		body = json.optString("Body");
		imageHash = json.optString("ImageHash");
		validFrom = DateTools.parseDateFromJson(json.optString("ValidFromUTCDate", ""));
		validTo = DateTools.parseDateFromJson(json.optString("ValidToUTCDate", ""));
	}

	public BaseMessage(Cursor cur) {
		id = cur.getInt(cur.getColumnIndexOrThrow(MessagesTable._id.name()));
		setServerId(cur.getInt(cur.getColumnIndexOrThrow(MessagesTable.server_id.name())));
		sender = cur.getString(cur.getColumnIndexOrThrow(MessagesTable.sender.name()));
		received = Calendar.getInstance();
		String receivedStr = cur.getString(cur.getColumnIndexOrThrow(MessagesTable.received.name()));
		// A null received column leaves the Calendar at the moment of construction; any other text
		// must parse as a long, or Long.valueOf throws NumberFormatException.
		if (receivedStr != null)
			received.setTimeInMillis(Long.valueOf(receivedStr));
		cardId = cur.getInt(cur.getColumnIndexOrThrow(MessagesTable.cardId.name()));
		type = cur.getInt(cur.getColumnIndexOrThrow(MessagesTable.type.name()));
		status = cur.getInt(cur.getColumnIndexOrThrow(MessagesTable.status.name()));
		folder = cur.getInt(cur.getColumnIndexOrThrow(MessagesTable.folder.name()));
		subject = cur.getString(cur.getColumnIndexOrThrow(MessagesTable.subject.name()));
		// Read through the column's own opt helper with false as the fallback argument, then cast
		// to Boolean and unboxed.
		isNew = (Boolean) MessagesTable.is_new.opt(cur, false);
		body = cur.getString(cur.getColumnIndexOrThrow(MessagesTable.body.name()));
		setSenderId(cur.getInt(cur.getColumnIndexOrThrow(MessagesTable.sender_id.name())));
		imageHash = cur.getString(cur.getColumnIndexOrThrow(MessagesTable.image_hash.name()));
		// These two lookups use getColumnIndex, which returns -1 instead of throwing when the
		// column is missing.
		validFrom = DateTools.fromSQL(cur.getString(cur.getColumnIndex(MessagesTable.valid_from
				.name())));
		validTo = DateTools.fromSQL(cur.getString(cur.getColumnIndex(MessagesTable.valid_to.name())));
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setFolder(int folder) {
		this.folder = folder;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Calendar getReceived() {
		return received;
	}

	public void setReceived(Calendar received) {
		this.received = received;
	}

	public int getCardId() {
		return cardId;
	}

	public void setCardId(int cardId) {
		this.cardId = cardId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getStatus() {
		return status;
	}

	public int getFolder() {
		return folder;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getImageHash() {
		return imageHash;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	@Override
	public String toString() {
		return "Id: " + id + " Sender:" + sender + " Subject:" + subject + "CardId:" + cardId;
	}

	public boolean isNew() {
		return isNew;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public int getSenderType() {
		return senderType;
	}

	public void setSenderType(int senderType) {
		this.senderType = senderType;
	}

	public int getServerId() {
		return server_id;
	}

	public void setServerId(int server_id) {
		this.server_id = server_id;
	}
}
