/*
 * Stand-in for Google Play's billing service. It answers unpaid: it gives the details of the
 * products in its catalog, which whoever installs it fills, owns nothing, and answers every buy
 * as not paid (response 1, the store's "user canceled"). Only a test's own call to
 * setBuyIntent makes a buy open a purchase screen instead.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Map<String, String> _catalog = new LinkedHashMap<String, String>();
	private PendingIntent _buyIntent;

	/** Adds a product, given as its details: productId, type, price, title, description. */
	public synchronized void addProduct(JSONObject details) throws JSONException {
		_catalog.put(details.getString("productId"), details.toString());
	}

	/** For a test only: each buy then answers OK with this purchase screen. */
	public synchronized void setBuyIntent(PendingIntent buyIntent) {
		_buyIntent = buyIntent;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
			Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
			if (_catalog.containsKey(sku))
				details.add(_catalog.get(sku));
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList(DETAILS_LIST, details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		if (!_catalog.containsKey(sku))
			return response(RESULT_DEVELOPER_ERROR);
		if (_buyIntent == null)
			return response(RESULT_USER_CANCELED);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable(BUY_INTENT, _buyIntent);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
		answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, code);
		return bundle;
	}
}
