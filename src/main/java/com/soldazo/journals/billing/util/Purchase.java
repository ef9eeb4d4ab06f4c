/*
 * Parses a purchase's JSON once, at construction, into fields, and keeps the raw JSON and its
 * signature alongside. Only productId is required: getString throws JSONException when it is
 * absent. Every other field falls back to an empty string or zero through the opt readers.
 */
package com.soldazo.journals.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store gives it: its JSON and the signature of that JSON.
 */
public class Purchase {
	private String _json;
	private String _signature;
	private String _orderId;
	private String _sku;
	private long _purchaseTime;
	private int _purchaseState;
	private String _developerPayload;
	private String _token;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		_json = json;
		_signature = signature;
		_orderId = o.optString("orderId");
		_sku = o.getString("productId");
		_purchaseTime = o.optLong("purchaseTime");
		_purchaseState = o.optInt("purchaseState");
		_developerPayload = o.optString("developerPayload");
		// The token is what consumeAsync sends back to the store; an absent token becomes an empty
		// string.
		_token = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return _orderId;
	}

	public String getSku() {
		return _sku;
	}

	public long getPurchaseTime() {
		return _purchaseTime;
	}

	public int getPurchaseState() {
		return _purchaseState;
	}

	public String getDeveloperPayload() {
		return _developerPayload;
	}

	public String getToken() {
		return _token;
	}

	public String getSignature() {
		return _signature;
	}

	public String toString() {
		return "Purchase: " + _json;
	}
}
