/*
 * Drives the app's analytics calls through the page bridge and checks the hits that the analytics
 * library recorded as dispatched. AppHarness's @Before runs first, as the superclass's, and clears
 * those hits; start then launches the app, so hit indexes count from each test's first call. Every
 * hit checked must carry the tracking id asserted in assertHit.
 */
package com.soldazo.journals;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class AnalyticsJobsTest extends AppHarness {

	private List<Map<String, String>> hits() {
		return GoogleAnalytics.getInstance(app).getDispatchedHits();
	}

	/**
	 * Arguments alternate key and value, and each key doubles as the assertion message; for
	 * example, ("type", "event") checks that hit.get("type") equals "event".
	 */
	private void assertHit(int index, String... keysAndValues) {
		Map<String, String> hit = hits().get(index);
		assertEquals("UA-00000000-1", hit.get("trackingId"));
		for (int i = 0; i < keysAndValues.length; i += 2)
			assertEquals(keysAndValues[i], keysAndValues[i + 1], hit.get(keysAndValues[i]));
	}

	@Before
	public void start() {
		launch();
	}

	@Test
	public void pageViewSendsAScreenView() throws Exception {
		call("andGATrackPageView", "menu");
		assertHit(0, "type", "screenview", "screenName", "menu");
	}

	@Test
	public void eventIsSentWithItsFields() throws Exception {
		call("andGATrackEvent_NEW", obj("category", "shop", "action", "open", "label", "door", "value", "5"));
		assertHit(0, "type", "event", "category", "shop", "action", "open", "label", "door", "value", "5");
	}

	@Test
	public void customDimensionGoesWithTheCurrentScreen() throws Exception {
		// The page view is hit 0, so the dimension is looked for on hit 1, a screen view still
		// named map.
		call("andGATrackPageView", "map");
		call("andGASetCustomDimension", "3,gold");
		assertHit(1, "type", "screenview", "screenName", "map", "dimension3", "gold");
	}

	@Test
	public void timeIsSentInWholeUnits_andAnIntervalThatIsNoNumberSendsNothing() throws Exception {
		call("andGATrackTime", obj("category", "level", "interval", "1,234.5", "name", "load", "label", "l1"));
		// The interval "1,234.5" is expected as 1234: the grouping comma is dropped and the
		// fraction cut off.
		assertHit(0, "type", "timing", "category", "level", "value", "1234", "variable", "load", "label", "l1");
		call("andGATrackTime", obj("category", "level", "interval", "soon", "name", "load", "label", "l1"));
		// The interval that is not a number adds no hit, so the count stays at one.
		assertEquals(1, hits().size());
	}

	@Test
	public void transactionSendsATransactionAndAnItemWithOneId() throws Exception {
		call("andGATransaction", obj("transactionId", "t9", "affiliation", "store", "currencyCode", "EUR",
				"productName", "Coins", "productSKU", "coins_10", "productCategory", "gold", "price", "2.99", "quantity", "3"));
		// Revenue is expected as 2.99, the unit price, not the price times quantity 3.
		assertHit(0, "type", "transaction", "transactionId", "t9", "affiliation", "store", "revenue", "2.99",
				"currencyCode", "EUR");
		assertHit(1, "type", "item", "transactionId", "t9", "name", "Coins", "sku", "coins_10", "category", "gold",
				"price", "2.99", "quantity", "3", "currencyCode", "EUR");
		// Exactly two hits: the transaction, then its single item sharing id t9.
		assertEquals(2, hits().size());
	}
}
