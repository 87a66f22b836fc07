/*
 * Builds a shop entry from a branches-table cursor row, a JSON object or a parsed shop result,
 * with the same fields whichever source is used. Only the cursor path fills the local row id. The
 * other two leave it at 0 until setId is called.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;

import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.restapi.request.GetShopAsyncRequest;

import org.json.JSONObject;

public class BaseShop {
	public enum Status {
		None, Open, Pending, Locked, Deleted;

		/**
		 * The code is the ordinal, so None is 0 and Deleted is 4; reordering the constants changes
		 * the values that map to each status.
		 */
		public int code() {
			return this.ordinal();
		}
	}

    public enum Categories {
        None,
        Others,
        Entertaiment,
        Shopping,
        Business
    }

	private int id;
	private final int branchId;
	private final int status;

	private final int clientId;
	private final String imageHash;
	private final boolean isActive;

	public BaseShop(Cursor cur) {
		id = cur.getInt(cur.getColumnIndexOrThrow(BranchesTable._id.name()));
		// The shop_id column feeds branchId, which matches the JSON "Id" key and shop.id in the
		// other constructors.
		branchId = cur.getInt(cur.getColumnIndexOrThrow(BranchesTable.shop_id
				.name()));
		status = cur.getInt(cur.getColumnIndexOrThrow(BranchesTable.status
				.name()));
		clientId = cur.getInt(cur.getColumnIndexOrThrow(BranchesTable.client_id
				.name()));
		imageHash = cur.getString(cur.getColumnIndexOrThrow(BranchesTable.image
				.name()));
		// Stored as an integer, and only 1 counts as active.
		isActive = cur.getInt(cur.getColumnIndexOrThrow(BranchesTable.is_active
				.name())) == 1;
	}

	public BaseShop(JSONObject object) {
		id = 0;
		branchId = object.optInt("Id");
		status = object.optInt("StatusId");
		clientId = object.optInt("ClientId");
		imageHash = object.optString("ImageHash");
		// A missing "IsActive" key yields true, while in a cursor row any value other than 1 is
		// false.
		isActive = object.optBoolean("IsActive", true);
	}

	public BaseShop(GetShopAsyncRequest.GetShopResult.Shop shop) {
		id = 0;
		branchId = shop.id;
		status = shop.statusId;
		clientId = shop.clientId;
		imageHash = shop.imageHash;
		isActive = shop.isActive;
	}

	public int getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public int getBranchId() {
		return branchId;
	}

	public void setId(int id) {
		this.id = id;
	}

    public int getClientId() {
        return clientId;
    }

	public String getImageHash() {
		return imageHash;
	}

	public boolean isActive() {
		return isActive;
	}
}
