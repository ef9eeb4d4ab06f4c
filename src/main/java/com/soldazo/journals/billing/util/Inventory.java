/*
 * Holds two maps keyed by sku, one of product details and one of purchases, filled during a single
 * IabHelper query through the package-private adders. A second entry for the same sku replaces the
 * first, and lookups of an unknown sku give null.
 */
package com.soldazo.journals.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details that one inventory query gave, by sku.
 */
public class Inventory {
	private Map<String, SkuDetails> _details = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> _purchases = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return _details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return _details.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return _purchases.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		_details.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		_purchases.put(purchase.getSku(), purchase);
	}
}
