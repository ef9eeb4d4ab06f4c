/*
 * Wraps IabHelper for the script page. init starts billing setup, and getAvailableVirtualGoods
 * queries product details in batches and reports which products are available and which are not.
 * buyVirtualGood runs a purchase and consumes it when it succeeds. The available, notAvailable and
 * toConsume lists are fields that persist across queries: inventory callbacks fill them, and they
 * are read when the batch loop ends. Results reach the page through JSInterface.
 */
package com.soldazo.journals.controller;

import android.app.Activity;
import android.util.Log;

import com.soldazo.journals.billing.util.IabHelper;
import com.soldazo.journals.billing.util.IabResult;
import com.soldazo.journals.billing.util.Inventory;
import com.soldazo.journals.billing.util.Purchase;
import com.soldazo.journals.billing.util.SkuDetails;
import com.soldazo.journals.model.AppProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingController implements IAppLifecycle {
	private static InAppBillingController _instance;

	private IabHelper _helper;

	private Activity _juActivity;
	
	/**
	 * available holds product-detail JSON strings. notAvailable holds ids wrapped in double
	 * quotes, so gold becomes "gold".
	 */
	private ArrayList<String> available = new ArrayList<String>();
	private ArrayList<String> notAvailable = new ArrayList<String>();
	private ArrayList<Purchase> toConsume = new ArrayList<Purchase>();
	
	/**
	 * The batch being queried. The inventory callback reads this field, and the next batch is
	 * built only after that callback has finished reading it.
	 */
	private List<String> toRemove;
	private List<String> lprods;

	public IabHelper get_helper() {
		return _helper;
	}

	public static InAppBillingController getInstance() {
		if (_instance == null) {
			_instance = new InAppBillingController();
		}

		return _instance;
	}

	private InAppBillingController() {
	}

	/**
	 * Setup runs asynchronously and a failure is only logged. Nothing stops later queries or
	 * purchases from using the helper.
	 */
	public void init(Activity juActivity) {
		_juActivity = juActivity;
		String pk = AppProperties.getInstance().getBillingPublicKey();
		_helper = new IabHelper(juActivity, pk);

		try {
			_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isFailure()) {
						// Oh noes, there was a problem.
						Log.e("onIabSetupFinished", "Problem setting up In-app Billing: " + result);
						return;
					}
				}
			});
		} catch (Exception e) {
			Log.e("InAppBilling", "Error initializing [" + e.getMessage() + "]");
		}
	}

	
	/**
	 * Copies the ids into a mutable list, which the batch loop then consumes.
	 */
	public void getAvailableVirtualGoods(String[] productsId){
		lprods = new ArrayList<String>();
		lprods.addAll(Arrays.asList(productsId));
		_queryVirtualGoods((ArrayList<String>) lprods);
	}

	// Queries the store in batches of up to 5 products, recursing until none are left
	private void _queryVirtualGoods(final ArrayList<String> lprods) {
		// Takes at most the first five ids. For example, 12 ids are queried as 5, 5 and 2, and
		// then a call with an empty list consumes owned purchases and reports both lists.
		toRemove = new ArrayList<String>();
		
		for(int i = 0; i<5 ;i++){
			if(i < lprods.size())
				toRemove.add(i, lprods.get(i));
			else
				break;
		}

		if(lprods.isEmpty()){
			consumeBought();
			JSInterface.getInstance().cbGetAvailableVirtualGoods(available, notAvailable);
		}else{
			lprods.removeAll(toRemove);
			// The true argument asks for product details as well as owned purchases.
			_helper.queryInventoryAsync(true,
					toRemove, new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							if (result != null && result.isSuccess()) {
								for(String prod : toRemove){
									// A product with details counts as available, and any purchase
									// of it is queued for consumption. Otherwise it counts as
									// unavailable. A failed query puts its batch in neither list,
									// and the loop goes on.
									if(inv!= null && inv.hasDetails(prod)){
										Purchase p = inv.getPurchase(prod);
										if (p != null) {
											toConsume.add(p);
										}
										available.add(getSkuDetailsJson(inv.getSkuDetails(prod)).toString());
									}else{
										notAvailable.add("\""+prod+"\"");
									}
								}
							}else{
								Log.e("onQueryInventoryFinished", result.getMessage());
							}
							_queryVirtualGoods(lprods);
						}
					});
		}
		
	}
	
	private JSONObject getSkuDetailsJson(SkuDetails details) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("productId", details.getSku());
			obj.put("type", details.getType());
			obj.put("price", details.getPrice());
			obj.put("title", details.getTitle());
			obj.put("description", details.getDescription());
		} catch (JSONException e) {
			Log.e("getSkuDetailsJson exception", e.getMessage());
		}

		return obj;
	}
	
	/**
	 * A null purchase, as on cancel, gives an empty JSON object.
	 */
	private JSONObject getPurchaseJson(Purchase p) {
		JSONObject obj = new JSONObject();
		if (p != null) {
			try {
				obj.put("productId", p.getSku());
				obj.put("orderId", p.getOrderId());
				obj.put("purchaseTime", p.getPurchaseTime());
				obj.put("purchaseState", p.getPurchaseState());
				obj.put("developerPayload", p.getDeveloperPayload());
				obj.put("token", p.getToken());
				obj.put("signature", p.getSignature());
			} catch (JSONException e) {
				Log.e("getPurchaseJson exception", e.getMessage());
			}
		}

		return obj;
	}
	
	/**
	 * Starts one consume per queued purchase without waiting for any of them. Failures are logged
	 * only in debug builds.
	 */
	private void consumeBought() {
		for (final Purchase p : toConsume) {
			_helper.consumeAsync(p,
				new IabHelper.OnConsumeFinishedListener() {
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						if (result.isFailure()) {
							JULog.d("buyFLow", "consumePurchase fail");
						}
					}
				});
		}
	}

	/**
	 * The result comes back through onPurchaseFinished, and extraData is passed to the helper with
	 * the purchase.
	 */
	public void buyVirtualGood(String productId, String extraData) {
		_helper.launchPurchaseFlow(_juActivity, productId, 777,
				new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						onPurchaseFinished(result, info);
					} }, extraData);
	}

	/**
	 * Maps the result to the page's flags. Cancel sets the third flag, a failure sets the first
	 * flag with its message, and success sets the fourth. Response -1005 is reported exactly like
	 * response 1.
	 */
	private void onPurchaseFinished(IabResult result, Purchase info) {

		if (result.getResponse() == 1) {
			// Cancel
			JSInterface.getInstance().cbBuyVirtualGood(false, "", true, false, getPurchaseJson(info));
		} else if (result.isFailure()) {
			if (result.getResponse() == -1005) {
				JSInterface.getInstance().cbBuyVirtualGood(false, "", true, false, getPurchaseJson(info));
			} else {
				JSInterface.getInstance().cbBuyVirtualGood(true, result.getMessage(), false, false, getPurchaseJson(info));
			}
		} else {
			// All right
			JSInterface.getInstance().cbBuyVirtualGood(false, "", false, true, getPurchaseJson(info));
			JULog.d("buyFlow", "onPurchaseFinished - consumeAsync: " + info.toString());
			// Success is reported before consumption finishes. A later consume failure sends a
			// second report with the failure flag.
			_helper.consumeAsync(info,
					new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase,
								IabResult result) {
							onConsumePurchaseFinished(purchase, result);
						}
					});
		}
	}

	private void onConsumePurchaseFinished(Purchase purchase, IabResult result) {
		if (result.isFailure()) {
			JSInterface.getInstance().cbBuyVirtualGood(true, result.getMessage(), false, false, getPurchaseJson(purchase));
		}
	}

	@Override
	public void onPause() {
		// Nothing to do

	}

	@Override
	public void onResume() {
		// Nothing to do

	}

	/**
	 * Disposes the helper and drops the singleton, so the next getInstance needs init again.
	 */
	@Override
	public void onDestroy() {
		if (_helper != null) {
			_helper.dispose();
		}
		_helper = null;
		_juActivity = null;
		_instance = null;
	}

}
