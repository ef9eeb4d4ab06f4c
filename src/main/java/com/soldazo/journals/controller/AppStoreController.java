package com.soldazo.journals.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppStoreController 
{
	private static AppStoreController _instance;
	
	/**
	 * Singleton instance implementation
	 */
	public static AppStoreController getInstance()
	{
		if (_instance == null) {
			_instance = new AppStoreController();
		}
		
		return _instance;
	}
	
	private AppStoreController(){}
	
	public void openAppPage(Context context)
	{
		String appUrl = getAppStoreUrl(context);

        // Any failure, such as no app handling market links, is only logged and not reported to
        // the caller.
        try {
            Uri uri = Uri.parse(appUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } 
        catch(Exception e) 
        {
        	Log.e("RateApp", "Error opening google play app page [" + e.getMessage() + "]");
        }
	}
	
	/**
	 * Generates app details url
	 * @return String
	 */
	private String getAppStoreUrl(Context context)
	{
		String packageName = context.getApplicationInfo().packageName;
		return "market://details?id=" + packageName;
	}
}
