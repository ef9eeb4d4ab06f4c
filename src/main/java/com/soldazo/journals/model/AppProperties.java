/*
 * Singleton holding app configuration: key/value settings read from a properties asset, the
 * device's Android ID, and whether the installed app is debuggable. init must run with the main
 * activity before the getters return real data. Until then, or if the asset could not be read, the
 * string getters return null. Which asset is loaded depends on Main.isRelease.
 */
package com.soldazo.journals.model;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;

import com.soldazo.journals.Main;
import com.soldazo.journals.controller.JULog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppProperties {
	private static final String URL_NODE = "URLNode";
	private static final String FB_APP_ID = "FacebookAppID";
	private static final String BILLING_PUBLIC_KEY = "BillingPublicKey";
	private static final String APP_STORE_VERSION_URL = "AppStoreVersionURL";
	private static final String GA_TRACKER_ID = "GATrackerID";
	
	private boolean _isDebuggable;
	private Properties _props;
	private String _androidID;
	
	//singleton pattern.
	private static AppProperties _instance = null;
	
	public static AppProperties getInstance() {
		if(_instance == null) {
			_instance = new AppProperties();
		}
		return _instance;
	}
	private AppProperties() {
		_isDebuggable = false;
	}
	
	
	
	
	public void init(Activity mainActivity) {
		
		_androidID = Settings.Secure.getString(mainActivity.getContentResolver(), 
                Settings.Secure.ANDROID_ID); 
		
		loadPropertiesFile(mainActivity.getResources());

		// A non-zero result after masking means the FLAG_DEBUGGABLE bit is set in the application
		// flags.
		_isDebuggable = (0 != ( mainActivity.getApplicationInfo().flags 
			    & ApplicationInfo.FLAG_DEBUGGABLE ) );
	}
	
    private void loadPropertiesFile(Resources resources) {
		AssetManager assetMG = resources.getAssets();
		InputStream is;
		try {
			String settingsFile = "game.properties";
			// Non-release builds read game-testing.properties instead, and a key missing there
			// makes its getter return null.
			if(!Main.isRelease) {
				settingsFile = "game-testing.properties";
			}
			is = assetMG.open(settingsFile);
			_props = new Properties();
			_props.load(is);
			is.close();
			JULog.d("AppProperties", "Properties loaded.-");
		} catch (IOException e) {
			// On failure the error is only printed. If opening the asset failed, _props stays as
			// it was, so on a first load getValue logs and returns null.
			e.printStackTrace();
		}
		
	}
	
	public String getValue(String key) {
    	if(_props == null) {
    		Log.e("AppProperties", "Error: game.properties not initialized yet.");
    		return null;
    	}
    	return _props.getProperty(key);
	}

	public String getURLNode() {
		return getValue(URL_NODE);
	}
	
	public String getFBAppId() {
		return getValue(FB_APP_ID);
	}

	public String getAndroidID() {
		return _androidID;
	}

	public int getAppVersionCode() {
		// Fixed in code rather than read from the properties. NewVersionController compares the
		// store's versionCode against this value.
		return 16;
	}

	public String getBillingPublicKey() {
		return getValue(BILLING_PUBLIC_KEY);
	}

	public boolean isDebuggable() {
		return _isDebuggable;
	}

	public String getAppVersionUrl() {
		return getValue(APP_STORE_VERSION_URL);
	}

	public String getGATrackerId() {
		return getValue(GA_TRACKER_ID);
	}
	
	
    
}
