package com.talnevex.yocard.entries;

import org.json.JSONObject;

public class Country {
	public final int id;
	public final String name;
	public final String ISOCode;
	public final String code;
	public final String translatedName;
	public final boolean isCurrent;

	public Country(JSONObject country) {
		this.id = country.optInt("Id");
		this.name = country.optString("ISOName");
		this.ISOCode = country.optString("ISOCode");
		// Holds the phone code, not the ISO code.
		this.code = country.optString("PhoneCode");
		this.translatedName = country.optString("TranslatedName");
		this.isCurrent = country.optBoolean("IsCurrent", false);
	}

	public Country(int id) {
		// Only the id is known: every string is null.
		this.id = id;
		this.name = null;
		this.ISOCode = null;
		this.code = null;
		this.translatedName = null;
		this.isCurrent = false;
	}

	@Override
	public String toString() {
		// translatedName is null for the id-only constructor; the JSON constructor yields "" for
		// missing keys because of optString.
		return translatedName == null || translatedName.length() == 0 ? name : translatedName;
	}
}
