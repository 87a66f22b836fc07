/*
 * Holds one loyalty or discount card, built from server JSON, from a local database cursor row, or
 * as a blank card from a Type. Integer codes from either source are mapped through the nested
 * enums' byCode methods, each of which returns a fixed default for an unknown code instead of
 * failing. The JSON path also looks up the local row id through CardsDbHelper, so it needs the App
 * content resolver. The cursor path expects every CardsTable column it reads to be present.
 */
package com.talnevex.yocard.entries;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.talnevex.yocard.App;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.table.CardsTable;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields are public and mutable; cardTemplateType and codeType are final and set once by
 * whichever constructor runs.
 */
public class BaseCard {
	public String frontFilename;
	public String backImageName;
	public boolean updated;
	public boolean isFavorite;
	/**
	 * Server-side card id: JSON fills it from CardId, the cursor from card_id.
	 */
	public int cardId;
	/**
	 * Local database row id; the JSON constructor finds it from the server CardId through
	 * CardsDbHelper.
	 */
	public int id;
	public String fullNumber;
	public String number;
	protected Type cardType;
	public int templateId;
	public int statusId;
	public String frontImageHash;
	public String backImageHash;
	public final CardTemplateType cardTemplateType;
	public final CodeType codeType;
	public BarcodeFormat barcodeFormat;
	public String cardHash;
	public int loyaltyProgramId;
	public String lastSyncDate;
	public int clientId;
	/**
	 * Filled only by the JSON constructor; stays null for cards built from a Type or a Cursor, so
	 * getFeedBackContacts can return null.
	 */
	private List<FeedBack> feedBackContacts;
	public boolean isAllowedToSendAFriend;
	public String clientName;
	public int clientTypeId;
	public String keywords;
	public boolean isAllowedToGift;

	/**
	 * Builds a card with no server data: status OPEN, discount template, bar code in CODE_39 and
	 * client type Unknown (3); ids stay 0 and the strings stay null.
	 */
	public BaseCard(Type type) {
		this.cardType = type;
		statusId = Card.State.OPEN.code();
		this.cardTemplateType = CardTemplateType.DiscountCard;
		this.codeType = CodeType.BAR_CODE;
		this.barcodeFormat = BarcodeFormat.CODE_39;
		this.clientTypeId = ClientType.Unknown;
	}

	public BaseCard(JSONObject json) {
		// Uses App.get() to reach the content resolver and maps the server CardId (-1 when absent)
		// to the local row id.
		final ContentResolver resolver = App.get().getContentResolver();
		id = CardsDbHelper.getIdByServerId(resolver, json.optInt("CardId", -1));
		cardId = json.optInt("CardId");
		frontFilename = "";
		backImageName = "";
		isAllowedToSendAFriend = json.optBoolean("IsAllowedToSendAFriend");
		statusId = json.optInt("StatusId");
		cardType = Type.SERVER;
		isFavorite = json.optBoolean("IsFavourite", false);
		clientId = json.optInt("ClientId", -1);
		// TypeId wins over CardTemplateType when both keys are present; with neither key, or an
		// unknown code, the template is DiscountCard (2).
		if (json.has("TypeId"))
			this.cardTemplateType = CardTemplateType.byCode(json.optInt("TypeId",
					CardTemplateType.DiscountCard.code()));
		else
			this.cardTemplateType = CardTemplateType.byCode(json.optInt("CardTemplateType",
					CardTemplateType.DiscountCard.code()));
		this.cardHash = json.optString("CardHash", "");
		this.loyaltyProgramId = json.optInt("LoyaltyProgramId", -1);
		this.lastSyncDate = json.optString("LastSyncDate");
		this.codeType = CodeType.byCode(json.optInt("CodeType", CodeType.BAR_CODE.code()));
		// QR cards ignore BarCodeTypeId. Otherwise BarCodeTypeId 1 gives EAN_13, while 2, a
		// missing key or any other code gives CODE_39.
		if (codeType == CodeType.QR_CODE)
			this.barcodeFormat = BarcodeFormat.QR_CODE;
		else {
			final BarcodeType barcodeType = BarcodeType.byCode(json.optInt("BarCodeTypeId",
					BarcodeType.CODE_39.code()));
			this.barcodeFormat = barcodeType.format();
		}
		this.feedBackContacts = loadFeedBack(json);
		this.clientName = json.optString("ClientName", "");
		this.clientTypeId = json.optInt("ClientTypeId", 0);
		// Keywords are stored lower-cased; empty text is kept as it is.
		String tmp = json.optString("Keywords");
		if (!TextUtils.isEmpty(tmp))
			tmp = tmp.toLowerCase();
		this.keywords = tmp;
		isAllowedToGift = json.optBoolean("IsAllowedToGift", false);
		number = json.optString("Number");
		fullNumber = json.optString("FullNumber");
		frontImageHash = json.optString("FrontImageHash", "");
		backImageHash = json.optString("BackImageHash", "");
	}

	/**
	 * Builds one FeedBack for each object in SupportContacts and skips entries that are not
	 * objects; a missing array gives an empty list, not null.
	 */
	private List<FeedBack> loadFeedBack(JSONObject json) {
		final List<FeedBack> result = new ArrayList<FeedBack>();
		final JSONArray optJSONArray = json.optJSONArray("SupportContacts");
		if (optJSONArray != null)
			for (int i = 0; i < optJSONArray.length(); i++) {
				final JSONObject feedBackJson = optJSONArray.optJSONObject(i);
				if (feedBackJson != null) {
					final FeedBack f = new FeedBack(feedBackJson);
					result.add(f);
				}
			}
		return result;
	}

	/**
	 * Reads one CardsTable row. getColumnIndexOrThrow throws IllegalArgumentException if a column
	 * is missing from the cursor's projection. Integer flags map 0 to false and any other value to
	 * true.
	 */
	public BaseCard(Cursor cur) {
		id = cur.getInt(cur.getColumnIndexOrThrow(CardsTable._id.name()));
		cardId = cur.getInt(cur.getColumnIndexOrThrow(CardsTable.card_id.name()));
		frontFilename = cur.getString(cur.getColumnIndexOrThrow(CardsTable.front_image.name()));
		backImageName = cur.getString(cur.getColumnIndexOrThrow(CardsTable.BackImage.name()));
		statusId = cur.getInt(cur.getColumnIndexOrThrow(CardsTable.Status.name()));
		updated = cur.getInt(cur.getColumnIndexOrThrow(CardsTable.updated.name())) == 0 ? false
				: true;
		isFavorite = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.isFavorite.name())) == 0 ? false : true;
		cardType = Type.byCode(cur.getInt(cur.getColumnIndexOrThrow(CardsTable.card_type.name())));
		clientId = cur.getInt(cur.getColumnIndexOrThrow(CardsTable.merchant_id.name()));
		this.cardTemplateType = CardTemplateType.byCode(cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.card_template_type.name())));
		this.cardHash = cur.getString(cur.getColumnIndexOrThrow(CardsTable.card_hash.name()));
		this.codeType = CodeType.byCode(cur.getInt(cur.getColumnIndexOrThrow(CardsTable.code_type
				.name())));

		// barcode_format holds the name of a BarcodeFormat constant; a null or unknown name makes
		// valueOf throw, and the card falls back to CODE_39.
		try {
			this.barcodeFormat = BarcodeFormat.valueOf(cur.getString(cur
					.getColumnIndexOrThrow(CardsTable.barcode_format.name())));
		} catch (Exception e) {
			this.barcodeFormat = BarcodeFormat.CODE_39;
		}
		this.isAllowedToSendAFriend = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.allowed_to_send.name())) == 0 ? false : true;
		this.loyaltyProgramId = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.loyalty_program_id.name()));
		this.lastSyncDate = cur.getString(cur.getColumnIndexOrThrow(CardsTable.last_sync_date
				.name()));
		this.clientName = cur.getString(cur.getColumnIndexOrThrow(CardsTable.client_name.name()));
		this.clientTypeId = cur
				.getInt(cur.getColumnIndexOrThrow(CardsTable.client_type_id.name()));
		this.number = cur.getString(cur.getColumnIndexOrThrow(CardsTable.number.name()));
		this.fullNumber = cur.getString(cur.getColumnIndexOrThrow(CardsTable.full_number.name()));
		this.frontImageHash = cur.getString(cur.getColumnIndexOrThrow(CardsTable.front_image_hash
				.name()));
		this.backImageHash = cur.getString(cur.getColumnIndexOrThrow(CardsTable.back_image_hash
				.name()));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<FeedBack> getFeedBackContacts() {
		return feedBackContacts;
	}

	/**
	 * Maps statusId through Card.State.byCode on each call, so it reflects later writes to the
	 * public field.
	 */
	public Card.State getStatus() {
		return Card.State.byCode(statusId);
	}

	public Type getType() {
		return cardType;
	}

	public int getClientId() {
		return clientId;
	}

	public String getFrontImageName() {
		return frontFilename;
	}

	public String getBackImageName() {
		return backImageName;
	}

	public boolean isAllowedToSend() {
		return isAllowedToSendAFriend;
	}

	public void setAllowedToSendAFriend(boolean value) {
		this.isAllowedToSendAFriend = value;
	}

	/**
	 * Example: cardId 42 gives cardImage42f when isFront is true and cardImage42b when it is
	 * false.
	 */
	public static String getCardImageFilename(int cardId, boolean isFront) {
		return "cardImage" + cardId + (isFront ? "f" : "b");
	}

	/**
	 * Plain int codes kept in clientTypeId: the Type constructor uses Unknown (3), and the JSON
	 * constructor defaults to None (0).
	 */
	public static interface ClientType {
		public static final int Partner = 1;
		public static final int AcceptOnly = 2;
		public static final int Unknown = 3;
		public static final int BlackListed = 4;
		public static final int None = 0;
	}

	/**
	 * Codes are stored in the card_type column; byCode maps any unknown code to UNDEFINED.
	 */
	public static enum Type {
		UNDEFINED(0), SERVER(1), USER(2), CATEGORY(3);

		private int code;

		private Type(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		public static Type byCode(int code) {
			for (Type t : values())
				if (t.code == code)
					return t;
			return UNDEFINED;
		}
	}

	/**
	 * Links server BarCodeTypeId codes to ZXing formats; byCode falls back to CODE_39.
	 */
	public static enum BarcodeType {
		EAN_13(1, BarcodeFormat.EAN_13), CODE_39(2, BarcodeFormat.CODE_39);

		private int code;
		private BarcodeFormat format;

		private BarcodeType(int code, BarcodeFormat format) {
			this.code = code;
			this.format = format;
		}

		public int code() {
			return code;
		}

		public BarcodeFormat format() {
			return format;
		}

		public static BarcodeType byCode(int code) {
			for (BarcodeType t : values())
				if (t.code == code)
					return t;
			return CODE_39;
		}
	}

	/**
	 * byCode falls back to BAR_CODE, so only code 1 selects QR_CODE.
	 */
	public static enum CodeType {
		QR_CODE(1), BAR_CODE(2);

		private int code;

		private CodeType(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		public static CodeType byCode(int code) {
			for (CodeType c : values())
				if (c.code == code)
					return c;
			return BAR_CODE;
		}
	}

	public static enum CardTemplateType {
		LoyaltyCard(1), DiscountCard(2), RegularCoupon(3);

		private int code;

		private CardTemplateType(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		public static CardTemplateType byCode(int code) {
			for (CardTemplateType c : values())
				if (c.code == code)
					return c;
			return DiscountCard;
		}
	}

	/**
	 * Codes follow declaration order: Open is 1, Pending 2, Locked 3 and Deleted 4, so reordering
	 * the constants changes every code.
	 */
	public static enum TemplateStatus {
		Open, Pending, Locked, Deleted;

		public int code() {
			return ordinal() + 1;
		}
	}
}
