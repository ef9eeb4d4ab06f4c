/*
 * Robolectric tests of in-app billing against StandInBillingService, whose catalog holds products
 * a, c, e and g before each launch. They check that a product query is split into batches of five
 * and sorted into valid and invalid ids. They also check that a buy with no purchase screen
 * answers the page as canceled, and how IabHelper treats the purchase screen's result codes and a
 * bad signature.
 */
package com.soldazo.journals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.soldazo.journals.billing.util.IabHelper;
import com.soldazo.journals.billing.util.IabResult;
import com.soldazo.journals.billing.util.Purchase;
import com.soldazo.journals.controller.InAppBillingController;
import com.soldazo.journals.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BillingJobsTest extends AppHarness {
	/**
	 * Size of each id list the app sends to getSkuDetails, in call order.
	 */
	private final List<Integer> batches = new ArrayList<Integer>();
	private final StandInBillingService billing = new StandInBillingService() {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			// Records the batch size, then lets the normal catalog lookup answer.
			batches.add(skus.getStringArrayList(ITEM_ID_LIST).size());
			return super.getSkuDetails(apiVersion, packageName, type, skus);
		}
	};

	@Before
	public void installCatalog() throws Exception {
		for (String sku : new String[] { "a", "c", "e", "g" })
			billing.addProduct(new JSONObject(obj("productId", sku, "type", "inapp", "price", "1.00 EUR",
					"title", "Item " + sku, "description", "Desc " + sku)));
		// Installed in @Before, ahead of each test's launch.
		Host.installBilling(billing);
	}

	@Test
	public void productsAreQueriedFiveAtATime_intoValidAndInvalid() throws Exception {
		launch();
		// Seven ids go in: a to e form the first batch and f, g the second, giving [5, 2]. b, d
		// and f are not in the catalog, so they come back as invalid.
		call("andGetAvailableVirtualGoods", "onGoods,a,b,c,d,e,f,g");
		JSONObject products = await("onGoods", 1).getJSONObject("products");
		assertEquals("[5, 2]", batches.toString());
		assertEquals("[\"b\", \"d\", \"f\"]", products.getString("invalid"));
		String valid = products.getString("valid");
		for (String sku : new String[] { "a", "c", "e", "g" })
			assertTrue(valid, valid.contains(obj("productId", sku, "type", "inapp", "price", "1.00 EUR",
					"title", "Item " + sku, "description", "Desc " + sku)));
		// Both batches are merged into a single page callback.
		assertEquals(1, pageCalls("onGoods").size());
	}

	@Test
	public void unpaidBuyAnswersCanceled() throws Exception {
		launch();
		// No buy intent is set, so the service answers user canceled and the page hears canceled
		// true.
		call("andBuyVirtualGood", obj("productId", "a", "callback", "onBuy", "extraData", "x"));
		assertEquals("true", await("onBuy", 1).getString("canceled"));
	}

	@Test
	public void purchaseScreenResults_cancelledGivesMinus1005_andABadSignatureIsRefused() throws Exception {
		// With a buy intent set, the service answers OK and hands the helper this purchase screen.
		billing.setBuyIntent(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent("test.BUY"), PendingIntent.FLAG_IMMUTABLE));
		launch();
		IabHelper helper = InAppBillingController.getInstance().get_helper();
		final List<IabResult> results = new ArrayList<IabResult>();
		final List<Purchase> purchases = new ArrayList<Purchase>();
		IabHelper.OnIabPurchaseFinishedListener listener = (result, info) -> {
			results.add(result);
			purchases.add(info);
		};

		helper.launchPurchaseFlow(app, "a", 777, listener, "");
		// A result for another request code is not handled and leaves the listener untouched.
		assertFalse(helper.handleActivityResult(1357, OK, null));
		assertTrue(helper.handleActivityResult(777, CANCELED, null));
		// A canceled purchase screen reaches the listener as response -1005.
		assertEquals(-1005, results.get(0).getResponse());

		helper.launchPurchaseFlow(app, "a", 777, listener, "");
		Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", obj("productId", "a", "purchaseToken", "t1"))
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(new byte[256], Base64.NO_WRAP));
		assertTrue(helper.handleActivityResult(777, OK, forged));
		assertTrue(results.get(1).isFailure());
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results.get(1).getResponse());
		// The result is handled, but a failed signature check gives the listener no purchase.
		assertNull(purchases.get(1));
	}
}
