/*
 * Singleton wrapper over a private SharedPreferences file for small per-user values, such as an
 * app ID and a first-launch flag. init must be called with a Context before any getter or setter,
 * since they all use the preferences it opens.
 */
package com.soldazo.journals.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldazo.journals.controller.JULog;

public class UserValues {

	private static final String STOREDKEY_FIRST_LAUNCH_FLAG = "first_launch_flag";
	private static final String STOREDKEY_APP_ID = "android_app_id";
	/**
	 * Returned for keys never stored, so an unset app ID or first-launch flag reads as an empty
	 * string.
	 */
	private static final String DEFAULT_STRING = "";
	private static final boolean DEFAULT_BOOLEAN = false;
	private static final String FILE_KEY = "com.soldazo.journals.android.USER_VALUES";
	
	private SharedPreferences _sharedPref;
	
	private static UserValues _instance = null;
	
	public static UserValues getInstance() {
		if(_instance == null) {
			_instance = new UserValues();
		}
		return _instance;
	}
	private UserValues() {
	}
	
	public void init(Context context) {
		_sharedPref = context.getSharedPreferences(FILE_KEY, Context.MODE_PRIVATE);
	}
	
	public void setString(String key, String value) {
		SharedPreferences.Editor editor = _sharedPref.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is persisted when the setter returns.
		editor.commit();
	}
	
	public String getString(String key) {
		return _sharedPref.getString(key, DEFAULT_STRING);
	}
	
	public void setBool(String key, boolean value) {
		SharedPreferences.Editor editor = _sharedPref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public boolean getBool(String key) {
		// Keys never stored read as false.
		return _sharedPref.getBoolean(key, DEFAULT_BOOLEAN);
	}
	
	
	public String getAppId() {
		return getString(STOREDKEY_APP_ID);
	}

	public void setAppId(String id) {
		JULog.d("UserValues", "setAppId ["+id+"]");
		setString(STOREDKEY_APP_ID, id);
		
	}


	public String getFirstLaunchFlag() {
		return getString(STOREDKEY_FIRST_LAUNCH_FLAG);
	}

	public void setFirstLaunchFlag(String value) {
		setString(STOREDKEY_FIRST_LAUNCH_FLAG, value);
		
	}
	



}
