/*
 * Stand-in for Crosswalk's XWalkPreferences: REMOTE_DEBUGGING is handed on to the WebView that
 * the XWalkView stand-in uses.
 */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
	public static final String REMOTE_DEBUGGING = "remote-debugging";

	public static void setValue(String key, boolean enabled) {
		if (REMOTE_DEBUGGING.equals(key))
			WebView.setWebContentsDebuggingEnabled(enabled);
	}
}
