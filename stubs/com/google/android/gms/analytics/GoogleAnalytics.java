/*
 * Stand-in for Google Analytics (an analytics service that sends only to its own servers): it
 * sends nothing, and keeps each hit its trackers send in a list, which is how a test sees them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics _instance;

	private final List<Map<String, String>> _dispatchedHits = new ArrayList<Map<String, String>>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (_instance == null)
			_instance = new GoogleAnalytics();
		return _instance;
	}

	private GoogleAnalytics() {
	}

	/** Hits are kept at once, so there is no period to wait for. */
	public void setLocalDispatchPeriod(int seconds) {
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	public List<Map<String, String>> getDispatchedHits() {
		return _dispatchedHits;
	}
}
