/*
 * Sends debug logs to Android's Log only when app properties say the build is debuggable, and
 * otherwise returns 0.
 */
package com.soldazo.journals.controller;

import android.util.Log;

import com.soldazo.journals.model.AppProperties;

public class JULog {
	public static int d(String tag, String msg) {
		if (!AppProperties.getInstance().isDebuggable()) {
			return 0;
		}
			
		return Log.d(tag, msg);
	}
}
