/*
 * Declares the clients table as static TableField column constants. The inherited _id and the
 * other columns are gathered into one array. getTableCreatingText passes that array and TABLE_NAME
 * to Table's shared builder. Columns differ only in the type code and the optional third string
 * each is constructed with.
 */
package com.talnevex.yocard.data.table;

import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseClient;

public class ClientsTable extends Table {
    public static final String TABLE_NAME = "clients_table";

	public static final TableField server_id = new TableField("server_id", 3);
	public static final TableField name = new TableField("name", 2, "");
	public static final TableField type = new TableField("type", 3);
	/**
	 * The third argument is not a literal but the decimal text of
	 * BaseClient.SubscribeType.SUBSCRIBE.code(), so it changes whenever that enum's code changes.
	 */
	public static final TableField subscribe_type = new TableField("subscribe_type", 3, Integer.toString(BaseClient.SubscribeType.SUBSCRIBE.code()));
	public static final TableField updated = new TableField("updated", 4, "0");
	public static final TableField frontTemplateHash = new TableField("front_template_hash");
	public static final TableField backTemplateHash = new TableField("back_template_hash");
	public static final TableField logoHash = new TableField("logo_hash");
	public static final TableField hasPlaces = new TableField("has_places", 4, "0");
	/**
	 * As with subscribe_type, the third argument comes from BaseCard.BarcodeType.CODE_39.code()
	 * turned into text, tying this column to that enum constant.
	 */
	public static final TableField barcodeTypeId = new TableField("barcode_type_id", 3, Integer.toString(BaseCard.BarcodeType.CODE_39.code()));
	public static final TableField phone = new TableField("phone");
	public static final TableField keywords = new TableField("keywords");
	public static final TableField client_type_id = new TableField("client_type_id", 3);
	public static final TableField updated_date = new TableField("updated_date");

	/**
	 * getTableCreatingText passes only this array, so a column declared above but missing here
	 * never reaches the builder. The order here is the order handed over.
	 */
	private static final TableField[] fielsd = {
		_id, server_id, name, type, subscribe_type, updated, frontTemplateHash, backTemplateHash,
		logoHash, hasPlaces, barcodeTypeId, phone, keywords, client_type_id, updated_date
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
}
