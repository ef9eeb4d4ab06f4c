/*
 * Reads a product's details from its JSON at construction. productId is required, and its absence
 * throws JSONException, which IabHelper reports as a bad response. Type, price, title and
 * description default to empty strings.
 */
package com.soldazo.journals.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them in its JSON.
 */
public class SkuDetails {
	private String _sku;
	private String _type;
	private String _price;
	private String _title;
	private String _description;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		_sku = o.getString("productId");
		_type = o.optString("type");
		_price = o.optString("price");
		_title = o.optString("title");
		_description = o.optString("description");
	}

	public String getSku() {
		return _sku;
	}

	public String getType() {
		return _type;
	}

	public String getPrice() {
		return _price;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}
}
