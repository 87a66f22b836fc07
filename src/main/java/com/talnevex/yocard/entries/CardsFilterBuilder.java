/*
 * Keeps the card-list filters in one shared instance and turns them into SQLite where clauses,
 * argument arrays and an order clause for the cards table. Callers set values through chained
 * setters, then read getSelection or getSelectionWithParentId together with getSelectionArg, or
 * getCouponsSelection with getCouponsSelectionArguments. Each pair must be read from the same
 * state so the ? placeholders line up with the arguments. Because the instance is shared, a filter
 * stays in effect for every later caller until it is changed.
 */
package com.talnevex.yocard.entries;

import android.text.TextUtils;

import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.util.Lists;

import java.util.ArrayList;
import java.util.List;

public class CardsFilterBuilder {
	private static CardsFilterBuilder instance = null;
	private SearchType mSearchType = SearchType.text;
	/**
	 * Holds a SortType ordinal. getOrder maps 1, 2 and 3 to favorites, newest and personal, and
	 * anything else to the manual order column.
	 */
	private int mSortType = SortType.abc.ordinal();
	private String mSearchText = "";
	private List<BaseCard> mFilterIds = new ArrayList<BaseCard>();
	private String mClientId;
	private String mCouponClientId;
	private String mCouponsSearchText;

	private CardsFilterBuilder() {
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance; the setters themselves
	 * are not synchronized.
	 */
	public static synchronized CardsFilterBuilder getInstance() {
		if (instance == null) {
			instance = new CardsFilterBuilder();
		}
		return instance;
	}

	public CardsFilterBuilder setSearchType(SearchType searchType) {
		mSearchType = searchType;
		return this;
	}

	public SearchType getSearchType() {
		return mSearchType;
	}

	/**
	 * Lowercases the text and strips double quotes, so "Shop \"A\"" becomes "shop a"; null becomes
	 * "".
	 */
	public CardsFilterBuilder setSearchText(String searchText) {
		if (searchText == null) {
			mSearchText = "";
		} else {
			mSearchText = searchText.toLowerCase();
			mSearchText = mSearchText.replace("\"", "");
		}
		return this;
	}

	public String getSearchText() {
		return mSearchText;
	}

	public CardsFilterBuilder setSortType(int sortType) {
		mSortType = sortType;
		return this;
	}

	public int getSortType() {
		return mSortType;
	}

	public CardsFilterBuilder setFilterIds(List<BaseCard> filterIds) {
		mFilterIds = filterIds;
		return this;
	}

	public List<BaseCard> getFilterIds() {
		return mFilterIds;
	}

	public String getOrder() {
		String order;
		switch (getSortType()) {
		case 1:
			order = CardsTable.isFavorite + " DESC";
			break;
		case 2:
			order = CardsTable.CreatedDate + " DESC";
			break;
		case 3:
			order = CardsTable.card_type + " DESC";
			break;
		default:
			order = CardsTable.order + " ASC";
		}
		return order;
	}

	public String getSelection() {
		String selection = CardsDbHelper.getCardsToShowCondition();
		selection += " AND " + CardsTable.card_template_type + " IN ("
				+ BaseCard.CardTemplateType.DiscountCard.code() + ", "
				+ BaseCard.CardTemplateType.LoyaltyCard.code() + ")";
		String searchText = getSearchText();
		// Adds four placeholders: three LIKE tests on name, description and keywords, and one
		// full-text MATCH on branch keywords. getSelectionArg supplies four values under the same
		// condition.
		if (mSearchType != SearchType.client
				&& !TextUtils.isEmpty(searchText)) {
			selection += " AND (lower(" + CardsTable.name.name()
					+ ") LIKE lower(?)";
			selection += " OR lower(" + CardsTable.Description.name()
					+ ") LIKE lower(?)";
			selection += " OR lower(" + CardsTable.keywords.name()
					+ ") LIKE lower(?)";

			// branch keyword matches stay inside the search group
			selection += " OR _id IN (SELECT c.card_id FROM cards_to_branches_table c,"
					+ " branch_keywods_virtual_table b WHERE c.branch_id=b.rowid AND"
					+ " b.branch_keywods_virtual_table MATCH ? ))";
		}
		List<BaseCard> ids = getFilterIds();
		// Filter card ids are written into the SQL, not bound, so cards 3 and 7 give "card_id IN
		// (3,7)". The text search type or an empty list adds no id filter.
		if (getSearchType() != SearchType.text && ids.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			for (int i = 0; i < ids.size(); i++) {
				sb.append(ids.get(i).cardId);
				if (i + 1 != ids.size()) {
					sb.append(",");
				}
			}
			sb.append(")");
			selection += " AND " + CardsTable.card_id.name() + " IN "
					+ sb.toString();
		}
		if (mSearchType == SearchType.client && !TextUtils.isEmpty(mClientId)) {
			selection += " AND " + CardsTable.merchant_id + "=?";
		}
		return selection;
	}

	public String getSelectionWithParentId(int parentId) {
		String selection = getSelection();
		// Parent grouping applies only when browsing without search text and not by client. A
		// parentId of 0 or less selects top-level cards whose parent is 0 or NULL. The parent
		// filter adds no placeholders.
		boolean haveParents = mSearchType != SearchType.client
				&& TextUtils.isEmpty(getSearchText());
		if (haveParents) {
			if (parentId > 0) {
				selection += " AND " + CardsTable.parent_id + "=" + parentId;
			} else {
				selection += " AND (" + CardsTable.parent_id + "=0 OR "
						+ CardsTable.parent_id + " IS NULL)";
			}
		}
		return selection;
	}

	public String[] getSelectionArg() {
		List<String> args = Lists.newArrayList();
		String searchText = getSearchText().toLowerCase();
		if (mSearchType != SearchType.client
				&& !TextUtils.isEmpty(searchText)) {
			// Each of the four placeholders gets the text wrapped in %, including the MATCH
			// argument.
			args.add("%" + searchText + "%");
			args.add("%" + searchText + "%");
			args.add("%" + searchText + "%");
			args.add("%" + searchText + "%");
		}
		if (mSearchType == SearchType.client && !TextUtils.isEmpty(mClientId)) {
			args.add(mClientId);
		}
		return args.toArray(new String[] {});
	}

	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public void setCouponClientId(String clientId) {
		mCouponClientId = clientId;
	}

	public String getClientId() {
		return mClientId;
	}

	public void setCouponSearchText(String text) {
		mCouponsSearchText = text;
	}

	public String getCouponsSelection() {
		StringBuilder builder = new StringBuilder();
		builder.append(CardsDbHelper.getCardsToShowCondition() + " AND "
				+ CardsTable.card_template_type + "="
				+ BaseCard.CardTemplateType.RegularCoupon.code());
		// A coupon client id takes precedence, and in that case the coupon search text is ignored.
		if (!TextUtils.isEmpty(mCouponClientId)) {
			builder.append(" AND " + CardsTable.merchant_id + "=?");
		} else {
			if (!TextUtils.isEmpty(mCouponsSearchText)) {
				builder.append(" AND (lower(" + CardsTable.name
						+ ") LIKE lower(?) OR lower("
						+ CardsTable.Description + ") LIKE lower(?) OR lower("
						+ CardsTable.keywords + ") LIKE lower(?)) ");
			}
		}
		return builder.toString();
	}

	public String[] getCouponsSelectionArguments() {
		// Returns null when neither the client id nor the search text is set, which matches a
		// selection with no placeholders.
		String[] args = null;
		if (!TextUtils.isEmpty(mCouponClientId)) {
			args = new String[] { mCouponClientId };
		} else if (!TextUtils.isEmpty(mCouponsSearchText)) {
			args = new String[] { "%" + mCouponsSearchText + "%",
					"%" + mCouponsSearchText + "%",
					"%" + mCouponsSearchText + "%" };
		}
		return args;
	}

	public static enum SearchType {
		text, qrcode, location, client;
	}

	public static enum SortType {
		abc, favorites, newest, personal
	}
}
