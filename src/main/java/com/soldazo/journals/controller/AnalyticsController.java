/*
 * Sends Google Analytics hits for screens, events, timings and purchases through one Tracker held
 * by a lazily created singleton. init must be called with a Context before any sending method,
 * since the tracker is created there from the tracker id held by AppProperties. Before init, or
 * after onDestroy, _tracker is null. onDestroy also drops the singleton, so the next getInstance
 * returns a new instance that needs init again.
 */
package com.soldazo.journals.controller;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soldazo.journals.model.AppProperties;

public class AnalyticsController implements IAppLifecycle
{
	private static AnalyticsController _instance;
	
	private Context _context;
	private Tracker _tracker;
			
	/**
	 * Singleton instance implementation
	 * @return AnalyticsController
	 */
	public static AnalyticsController getInstance()
	{
		if (_instance == null){
			_instance = new AnalyticsController();
		}
		
		return _instance;
	}
	
	private AnalyticsController(){}
	
	public void init(Context context)
	{
		_context = context;
		
		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		// Queued hits are dispatched every 20 seconds.
		ga.setLocalDispatchPeriod(20);
		
		_tracker = ga.newTracker(AppProperties.getInstance().getGATrackerId());
	}
	
	public void setPageView(String page)
	{
		// The screen name stays set on the tracker and is attached to later hits as well,
		// including the screen view sent by setCustomDimension.
		_tracker.setScreenName(page);
		_tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void trackEventNEW(String category, String action, String label, long value)
	{
	    _tracker.send(new HitBuilders.EventBuilder()
   			.setCategory(category)
   			.setAction(action)
   			.setLabel(label)
   			.setValue(value)
   			.build());
	}
	
	public void setCustomDimension(int index, String value)
	{
		// The dimension travels on an extra screen view hit, so each call also counts as a view of
		// the current screen name.
		_tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(index, value).build());
	}
	
	public void trackTime(String category, long ms, String name, String label)
	{
		_tracker.send(new HitBuilders.TimingBuilder()
			.setCategory(category)
		    .setValue(ms)
		    .setVariable(name)
		    .setLabel(label).build());
	}
	
	public void sendTransaction(String id, String affiliation, String currencyCode, String name, String sku
			, String category, double price, long quantity)
	{
		// Two hits share the transaction id: a transaction carrying price as its revenue, with tax
		// and shipping set to zero, then an item line with price and quantity. For a price of 1.99
		// and a quantity of 3, the transaction revenue is 1.99 and the item records 3 units at
		// 1.99.
		_tracker.send(new HitBuilders.TransactionBuilder()
    		.setTransactionId(id)
    		.setAffiliation(affiliation)
    		.setRevenue(price)
    		.setTax(0)
    		.setShipping(0)
    		.setCurrencyCode(currencyCode)
    		.build());

		_tracker.send(new HitBuilders.ItemBuilder()
    		.setTransactionId(id)
    		.setName(name)    // Product name.
    		.setSku(sku)                   // Product SKU.
    		.setCategory(category)    // Product category.
    		.setPrice(price)                 // Product price.
    		.setQuantity(quantity)                    // Product quantity.
    		.setCurrencyCode(currencyCode)   // Currency code.
    		.build());	
	}
	
	@Override
	public void onPause(){}

	@Override
	public void onResume(){}
	
	@Override
	public void onDestroy()
	{
		_tracker = null;
		_context = null;
		_instance = null;
	}
}
