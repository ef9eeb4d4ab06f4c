/*
 * Launches the app: on creation it records whether the installed package carries the expected
 * signing signature and initialises the AppProperties and UserValues singletons. Each time it
 * starts, it switches to fullscreen, shows its layout and opens JUWebView on a bundled HTML page.
 * The page address travels to JUWebView as an intent extra under the MAIN_URL key.
 */
package com.soldazo.journals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.WindowManager;

import com.soldazo.journals.model.AppProperties;
import com.soldazo.journals.model.UserValues;
import com.soldazo.journals.view.JUWebView;
import com.soldazo.jouunknown.R;

public class Main extends ActionBarActivity {
	/**
	 * Intent extra key under which startView passes the start page address to JUWebView.
	 */
	public final static String MAIN_URL = "com.soldazo.jouunknown.MAIN_URL";
	
	/**
	 * Starts as true and is replaced in initApp by the signature check. It shares its name with
	 * the static method below; Main.isRelease(this) calls the method, not the field.
	 */
	public static Boolean isRelease = true;
	
	private static final Signature SIG_RELEASE = new Signature("3082019f30820108a003020102020455671ddc300d06092a864886f70d0101050500301431123010060355040313096f7468657267757973301e170d3135303532383133353333325a170d3430303532313133353333325a301431123010060355040313096f746865726775797330819f300d06092a864886f70d010101050003818d0030818902818100e0e582012ef303ba075a11cc1ca66594db2bab188fadc009274e93ccf8f7dc7d7ed4b2f03d03eb829590ddd871d778bed2248703f0800e9cbb5b7e49fc8ba7274329f69be6cd396b806ce4e6a1a3dade3c65244da614988eb004f0055e37db99d5a0e38d8895409188e5f07f7e05ec86bcd2be4d99d78e7a3ad607c55f728fe10203010001300d06092a864886f70d010105050003818100d0343f7305e8a758667c6f68da6c54ae529acff1b8a7014dca2d44419b114d014b56f8bed6d365fc321f0d323fe9127d6619b32ff10087dd673960c36373b7e37e0da5ce42015d197d8a10858f0a34af435994c071d1bc464393f64b1d479bd59c0e56ed5813ad78470853aefebd060f7601321eee8b0952d7e506d61eb30d53");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initApp();
	}
	
	private void initApp()
	{
		// The check answers true when it cannot read the package info, so this stays true on
		// failure.
		Main.isRelease = Main.isRelease(this);
		
		AppProperties.getInstance().init(this);
		UserValues.getInstance().init(this);
	}

	private void startView()
	{
		//set to fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		Intent intent = new Intent(this, JUWebView.class);
		// The page is loaded from the APK's assets/www folder, with mobile and platform flags
		// passed as query parameters.
		String urlStr = "file:///android_asset/www/mystery-game/index.html?mobile=true&mobilePlatform=android";
		intent.putExtra(MAIN_URL, urlStr);
		startActivity(intent);
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart runs on every return to the foreground, not only after onCreate, so the
		// fullscreen setup and the JUWebView launch are repeated each time.
		startView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
    	super.onDestroy();
	}
	
	/**
     * Detect if the apk is signed by a release or a unknown keystore
     */
	public static boolean isRelease (Context context)
	{
        try 
        {
        	final PackageManager pm = context.getPackageManager();
        	PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        	// One matching signature is enough to return true; a package with no matching
        	// signature returns false.
        	for (Signature sig : pi.signatures) 
        	{
                if (sig.equals(Main.SIG_RELEASE)) 
                {
                	return true;
                }
            }
            return false;
        } 
        catch (Exception e) 
        {
            Log.w("Main", "Exception thrown when detecting if app is signed by a release keystore.", e);
        }
        // Reached only when an exception was caught, so the app is treated as a release build
        // whenever the check cannot be made.
        return true;
	}

}
