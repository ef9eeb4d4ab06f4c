/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the SDK's set-up calls. Nothing is sent anywhere: sign-in and graph requests are answered
 * on this device, from the graph that whoever installs the stand-in gives to StandInGraph.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private static String _applicationId;
	private static boolean _debugEnabled;

	public static void setApplicationId(String applicationId) {
		_applicationId = applicationId;
	}

	public static void sdkInitialize(Context context) {
		Log.i("FacebookSdk", "stand-in initialized for application [" + _applicationId + "]");
	}

	public static void setIsDebugEnabled(boolean enabled) {
		_debugEnabled = enabled;
	}

	public static String getSdkVersion() {
		return "stand-in" + (_debugEnabled ? " (debug)" : "");
	}
}
