package com.soldazo.journals.controller;

import android.util.Log;

import com.soldazo.journals.model.AppProperties;

public class JULog {
	public static int d(String tag, String msg) {
		int ret = 0;
		if (!AppProperties.getInstance().isDebuggable()) {
			return ret;
		}
			
		ret = Log.d(tag, msg);
		return ret;
	}
}
