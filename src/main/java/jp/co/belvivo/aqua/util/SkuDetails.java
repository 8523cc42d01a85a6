/*
 * Parses one product's JSON into its fields. A missing key gives "", so a missing productId makes
 * Inventory file the details under "". Only JSON that does not parse throws.
 */
package jp.co.belvivo.aqua.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, from one DETAILS_LIST entry of Google Play's getSkuDetails answer.
 */
public class SkuDetails {
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
