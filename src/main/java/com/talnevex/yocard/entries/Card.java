/*
 * Extends BaseCard with display, validity, points and discount data for one card, filled either
 * from a cards-table cursor row or from a JSON object. The cursor constructor lets the base class
 * read its part and then calls updateCard. updateCard can also be called later to refresh an
 * existing instance from another row. Text getters turn null into "" and trim. The nested enums
 * map stored integers to states, discount and protection types.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.util.DateTools;

import java.util.Date;

import org.json.JSONObject;

public class Card extends BaseCard {
	/**
	 * 0 means no indoor map, and it is also the value used when the JSON lacks "IndoorMapId".
	 */
	public static final int EMPTY_SERVER_INDOOR_MAP_ID = 0;
	private static final String TAG = "Card";
	public String name;
	public Date createdDate;
	private int protectionType;
	private String QRCode;
	private String newsUrl;
	private String layout;
	public String description;
	public long expirTimeStart;
	public long expirTimeEnd;

	private boolean isPointsEnabled;
	private int pointBalance;
	private DiscountType discountType;

	private boolean updated;
	private boolean cardHaveShops;
	private boolean checkPhotoEnabled;
	private int serverIndoorMapId;

	private int storageType;
	public Uri backImageUri;
	public Uri frontImageUri;
	private int templateStatusId;

	/**
	 * super(cur) reads the base fields first; updateCard then reads the Card columns from the same
	 * cursor position.
	 */
	public Card(Cursor cur) {
		super(cur);
		updateCard(cur);
	}

	public Card(JSONObject object) {
		super(object);
		name = object.optString("CardTemplateName");
		description = object.optString("Description");
		createdDate = DateTools.parseDateFromJson(
				object.optString("CreatedDate"), new Date());
		protectionType = object.optInt("ProtectionType");
		QRCode = object.optString("QRCode");
		newsUrl = object.optString("NewsUrl");
		templateId = object.optInt("CardTemplateId");
		// The validity bounds arrive as numeric strings. An empty or missing value leaves the
		// field at 0, and a non-numeric one makes Long.parseLong throw NumberFormatException.
		String ValidFromUnixDateString = object
				.optString("ValidFromUnixDateString");
		String ValidToUnixDateString = object.optString("ValidToUnixDateString");
		if (!TextUtils.isEmpty(ValidFromUnixDateString)) {
			expirTimeStart = Long.parseLong(ValidFromUnixDateString);
		}
		if (!TextUtils.isEmpty(ValidToUnixDateString)) {
			expirTimeEnd = Long.parseLong(ValidToUnixDateString);
		}
		templateStatusId = object.optInt("TemplateStatus");
		layout = object.optString("Layout");
		isPointsEnabled = object.optBoolean("IsPointsEnabled", false);
		pointBalance = object.optInt("PointBalance", 0);
		// -1 matches no DiscountType code, so a missing key ends up as None through byCode.
		discountType = DiscountType.byCode(object.optInt("DiscountType", -1));
		checkPhotoEnabled = object.optBoolean("CheckPhotoEnabled", false);
		serverIndoorMapId = object.optInt("IndoorMapId",
				EMPTY_SERVER_INDOOR_MAP_ID);
	}

	/**
	 * Reads every Card column by name from the cursor's current row; getColumnIndexOrThrow throws
	 * if a column is absent from the projection.
	 */
	public void updateCard(Cursor cur) {
		name = cur.getString(cur.getColumnIndexOrThrow(CardsTable.name.name()));
		description = cur.getString(cur
				.getColumnIndexOrThrow(CardsTable.Description.name()));
		storageType = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.MediaStorage.name()));
		// Rows carry no creation date here, so any earlier value is dropped to null.
		createdDate = null;
		protectionType = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.protection_type.name()));
		QRCode = cur.getString(cur.getColumnIndexOrThrow(CardsTable.qr_code_ref
				.name()));
		newsUrl = cur.getString(cur.getColumnIndexOrThrow(CardsTable.news_url
				.name()));
		templateId = cur.getInt(cur.getColumnIndexOrThrow(CardsTable.template_id
				.name()));
		String valid_ts = cur.getString(cur
				.getColumnIndexOrThrow(CardsTable.expir_time_statr.name()));
		// A null or empty column keeps whatever expirTimeStart already held, so refreshing from a
		// row without a bound does not reset an older value; the same holds for expirTimeEnd
		// below.
		if (valid_ts != null && valid_ts.length() != 0) {
			expirTimeStart = Long.parseLong(valid_ts);
		}
		valid_ts = cur.getString(cur
				.getColumnIndexOrThrow(CardsTable.expir_time_end.name()));
		if (valid_ts != null && valid_ts.length() != 0) {
			expirTimeEnd = Long.parseLong(valid_ts);
		}
		templateStatusId = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.template_status.name()));
		discountType = DiscountType.byCode(cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.discount_type.name())));
		// Booleans are stored as integers, and any non-zero value counts as true.
		isPointsEnabled = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.is_points_enabled.name())) != 0;
		pointBalance = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.point_balance.name()));
		checkPhotoEnabled = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.check_photo_enabled.name())) != 0;
		serverIndoorMapId = cur.getInt(cur
				.getColumnIndexOrThrow(CardsTable.server_indoor_map_id.name()));
	}

	public int getTemplateStatusId() {
		return templateStatusId;
	}

	public void setTemplateStatusId(int status) {
		templateStatusId = status;
	}

	public long getExpirTimeStart() {
		return expirTimeStart;
	}

	public void setExpirTimeStart(long timeStemp) {
		expirTimeStart = timeStemp;
	}

	public long getExpirTimeEnd() {
		return expirTimeEnd;
	}

	public void setExpirTimeEnd(long timeStemp) {
		expirTimeEnd = timeStemp;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public int getStorageType() {
		return storageType;
	}

	public int getProtectionType() {
		return protectionType;
	}

	public String getQrCode() {
		// Null becomes "", and otherwise surrounding whitespace is removed.
		return QRCode == null ? "" : QRCode.trim();
	}

	public String getNewsUrl() {
		return newsUrl == null ? "" : newsUrl.trim();
	}

	public int getTemplateId() {
		return templateId;
	}

	public boolean haveNews() {
		// Checks the raw, untrimmed value, so only null and "" count as no news.
		return newsUrl != null && !"".equals(newsUrl);
	}

	public String getName() {
		return name == null ? "" : name.trim();
	}

	public boolean isUserCard() {
		return cardType.equals(Type.USER);
	}

	public int getTemplateType() {
		return cardTemplateType.code();
	}

	public int getStatusId() {
		return statusId;
	}

	public void setStatusId(int stusId) {
		this.statusId = stusId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCardId() {
		return cardId;
	}

	public String getFullNumber() {
		return fullNumber;
	}

	public String getNumber() {
		return number;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public boolean isDeleted() {
		return statusId == State.DELETED.code();
	}

	@Override
	public State getStatus() {
		// Indexes values() by statusId. This works because each State's code equals its ordinal,
		// from NONE at 0 to IN_REVIEW at 10. A statusId of 11 or more yields null.
		return State.values().length > statusId ? State.values()[statusId]
				: null;
	}

	public String getLayout() {
		return layout;
	}

	public DiscountType getDiscountType() {
		return discountType;
	}

	@Override
	public Type getType() {
		return cardType;
	}

	public int getPointsBalance() {
		return pointBalance;
	}

	public void setPointsBalance(int newBalance) {
		pointBalance = newBalance;
	}

	public boolean isPointsEnabled() {
		return isPointsEnabled;
	}

	public boolean haveShops() {
		return cardHaveShops;
	}

	public void setHaveShops(boolean haveShops) {
		this.cardHaveShops = haveShops;
	}

	public boolean isCheckPhotoEnabled() {
		return checkPhotoEnabled;
	}

	public void setCheckPhotoEnabled(final boolean checkPhotoEnabled) {
		this.checkPhotoEnabled = checkPhotoEnabled;
	}

	public int getServerIndoorMapId() {
		return serverIndoorMapId;
	}

	public void setServerIndoorMapId(final int serverIndoorMapId) {
		this.serverIndoorMapId = serverIndoorMapId;
	}

	public enum ProtectionType {
		NONE(1), CLOCK(2);
		private int code;

		private ProtectionType(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}
	}

	/**
	 * Codes run from 0 to 10 in declaration order, which matches the ordinals that getStatus
	 * relies on.
	 */
	public enum State {
		NONE(0), OPEN(1), PENDING(2), LOCKED(3), DELETED(4), PENDING_TO_LOAD(5), PENDING_TO_DELETE(
				6), REJECTED(7), PENDING_TO_LOAD_INFO(8), CLAIMED(9), IN_REVIEW(
				10);

		private int code;

		private State(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * Unknown codes fall back to NONE, whereas getStatus returns null for out-of-range values.
		 */
		public static State byCode(int code) {
			for (State s : values()) {
				if (s.code == code) {
					return s;
				}
			}
			return NONE;
		}
	}

	public enum DiscountType {
		None(0), Regular(1), Top(2);

		private int code;

		private DiscountType(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * Any code other than 0, 1 or 2 maps to None, for example the JSON default of -1.
		 */
		public static DiscountType byCode(int code) {
			for (DiscountType s : values()) {
				if (s.code == code) {
					return s;
				}
			}
			return None;
		}
	}

	public enum StorageType {
		internal, external;
	}
}
