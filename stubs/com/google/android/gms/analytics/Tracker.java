/*
 * Stand-in for Google Analytics' Tracker: each hit gets the tracking id and the current screen,
 * is logged and is kept in its GoogleAnalytics instance's list of dispatched hits.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics _analytics;
	private final String _trackingId;
	private String _screenName;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		_analytics = analytics;
		_trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		_screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		sent.put("trackingId", _trackingId);
		if (_screenName != null)
			sent.put("screenName", _screenName);
		Log.i("GoogleAnalytics", "hit " + sent);
		_analytics.getDispatchedHits().add(sent);
	}
}
