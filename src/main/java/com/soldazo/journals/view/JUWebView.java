/*
 * Shows the app's web content in a full-screen XWalkView and links it to the native controllers.
 * onCreate runs initView, which sets up the controller singletons, the layout, the debug or
 * release UI and the splash. It then runs start, which exposes JSInterface to the page and loads
 * the URL. The public helpers (evalJS, the splash methods, appendDebug and refreshWebView) post
 * their work to the UI thread, so other threads can call them. The lifecycle callbacks pass pause,
 * resume, destroy and activity results on to the same controller singletons and to the web view.
 */
package com.soldazo.journals.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;

import com.soldazo.journals.Main;
import com.soldazo.journals.controller.AnalyticsController;
import com.soldazo.journals.controller.AudioController;
import com.soldazo.journals.controller.FacebookController;
import com.soldazo.journals.controller.InAppBillingController;
import com.soldazo.journals.controller.JSInterface;
import com.soldazo.journals.controller.JULog;
import com.soldazo.journals.model.AppProperties;
import com.soldazo.journals.view.console.ConsoleLogView;
import com.soldazo.journals.view.preferences.SettingsActivity;
import com.soldazo.journals.view.splash.SplashView;
import com.soldazo.jouunknown.R;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

public class JUWebView extends FragmentActivity {

	/**
	 * Assigned in initView; the lifecycle callbacks check it for null before using it.
	 */
	private XWalkView webView;

	private ConsoleLogView _consoleLog;
	private SplashView _splash;
	private Button prefToggleBtn, consoleToggleBtn;

	/**
	 * Read from the default shared preferences only in debug builds; in release builds both stay
	 * null.
	 */
	private String _debugURL;
	private Boolean _enableURL;

	/**
	 * Passed to startActivityForResult when opening SettingsActivity, and matched in
	 * onActivityResult to recreate the activity.
	 */
	static final int SETTINGS_REQUEST = 1357; // The request code

	/**
	 * initView must run before start, because start uses webView and the debug preference fields
	 * that initView fills.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		start();
	}

	protected void initView() {
		// Initialize the controllers before setting the content view
		FacebookController.getInstance().init(this);
		AudioController.getInstance().init(this);
		AnalyticsController.getInstance().init(this);
		InAppBillingController.getInstance().init(this);

		setContentView(R.layout.activity_juwebview);

		// Go fullscreen
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// Using the same value for flags and mask sets only the fullscreen bit and leaves the
		// other window flags unchanged.
		this.getWindow().setFlags(flag, flag);

		// Get view elements
		webView = findViewById(R.id.xwalk_wview);

		// Debug builds get the console and the settings buttons; release builds set those views to
		// GONE so they take no layout space.
		if (!Main.isRelease)
			initDebugMode();
		else
			hideDebugUI();

		_splash = new SplashView(
				findViewById(R.id.img_splash),
				findViewById(R.id.splash_progress_bar),
				findViewById(R.id.splash_bckg));
	}

	private void hideDebugUI() {
		prefToggleBtn = findViewById(R.id.btn_toggle_preferences);
		prefToggleBtn.setVisibility(View.GONE);
		consoleToggleBtn = findViewById(R.id.btn_toggle_console);
		consoleToggleBtn.setVisibility(View.GONE);
		findViewById(R.id.debug_scroll).setVisibility(View.GONE);
		findViewById(R.id.debug_text).setVisibility(View.GONE);
	}

	private void initDebugMode() {
		initConsoleLog();
		initSettings();
	}

	/**
	 * Sets up the settings button and reads the debug URL preferences, which start uses to decide
	 * which URL to load.
	 */
	private void initSettings() {
		// Set default values
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		prefToggleBtn = findViewById(R.id.btn_toggle_preferences);
		prefToggleBtn.setBackgroundColor(Color.BLUE);

		// Acts on ACTION_DOWN and returns false, so the touch is not consumed and the button still
		// handles it normally.
		prefToggleBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					showPreferences();
				return false;
			}
		});

		loadSettings();
	}

	private void loadSettings() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The defaults (false and null) mean no URL override until the user turns it on and enters
		// a URL.
		_enableURL = sharedPrefs.getBoolean("pref_debug_enable_url", false);
		_debugURL = sharedPrefs.getString("pref_debug_url", null);
	}

	private void initConsoleLog() {
		_consoleLog = new ConsoleLogView(
				findViewById(R.id.debug_scroll),
				findViewById(R.id.debug_text));
		consoleToggleBtn = findViewById(R.id.btn_toggle_console);
		consoleToggleBtn.setBackgroundColor(Color.GREEN);
		// In debug builds the console starts visible; the green button toggles it.
		_consoleLog.show();

		consoleToggleBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					toggleConsole();
				return false;
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void start() {
		// Remote debugging is enabled only when AppProperties reports the app as debuggable.
		if (AppProperties.getInstance().isDebuggable())
			XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);

		// The singleton is bound to this activity and registered as "AndroidInterface" before any
		// page loads, so page scripts can reach it from the start.
		JSInterface.getInstance().init(this);

		webView.addJavascriptInterface(JSInterface.getInstance(),
				"AndroidInterface");

		// Default target URL, passed in the launching intent under Main.MAIN_URL.
		String url = getIntent().getStringExtra(Main.MAIN_URL);

		// Use debug URL for debug builds only
		if (Main.isRelease || !_enableURL || _debugURL == null
				|| _debugURL.isEmpty()) {
			// Taken in release builds, or when the override is off, unset or empty. For example, a
			// debug build with the override on but an empty URL falls back to the intent URL.
			// Main.isRelease is tested first, so the Boolean _enableURL, which is null in release
			// builds, is never unboxed.
			gotoURL(url);
		} else {
			gotoURL(_debugURL);
		}
	}

	/**
	 * Logs the script, then runs it on the UI thread; the null callback means any result is
	 * discarded.
	 */
	public void evalJS(String jsCode) {
		JULog.d("JUWebView", "about to evalJS [" + jsCode + "]");
		final String script = jsCode;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		});
	}

	public void showSplash() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_splash.show();
			}
		});
	}

	public void hideSplash() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_splash.hide();
			}
		});
	}

	/**
	 * Both values are passed unchanged to SplashView.setProgressWithTime on the UI thread.
	 */
	public void setSplashProgressWithTime(float progress, float time) {
		final float progressFinal = progress;
		final float timeFinal = time;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_splash.setProgressWithTime(progressFinal, timeFinal);
			}
		});
	}

	public void appendDebug(String txt) {
		final String data = txt;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// _consoleLog exists only in debug builds, so in release builds the text is
				// dropped.
				if (_consoleLog != null)
					_consoleLog.append(data);
			}
		});

	}

	private void toggleConsole() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_consoleLog != null) {
					_consoleLog.toggleVisibility();
				}
			}
		});
	}

	private void showPreferences() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, SETTINGS_REQUEST);
	}

	/**
	 * true reloads bypassing the cache (RELOAD_IGNORE_CACHE); false does a normal reload.
	 */
	public void refreshWebView(boolean ignoreCache) {
		final int reloadMode = (ignoreCache ? XWalkView.RELOAD_IGNORE_CACHE
				: XWalkView.RELOAD_NORMAL);
		
		this.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	webView.reload(reloadMode);
            }
        });
	}
	
	protected void gotoURL(String url) {
		// The null content argument makes the view load from the URL itself.
		webView.load(url, null);
	}

	/**
	 * The billing helper gets the result first; if it handles it, super and FacebookController are
	 * skipped. The web view receives every result either way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!InAppBillingController.getInstance().get_helper()
				.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);

			FacebookController.getInstance().onActivityResult(requestCode,
					resultCode, data);
		}

		if (webView != null)
			webView.onActivityResult(requestCode, resultCode, data);

		 // On return from settings in a debug build, the activity is recreated with the same intent
		 // (this instance destroyed first) so initView and start re-read the preferences and
		 // possibly the debug URL.
		 if (!Main.isRelease && requestCode == SETTINGS_REQUEST) {
			 recreate();
		 }

	}

	@Override
	protected void onPause() {
		// Each controller is paused first, then the web view's timers are paused and the view is
		// told it is hidden; onResume undoes these steps in the same order.
		super.onPause();
		AudioController.getInstance().onPause();
		InAppBillingController.getInstance().onPause();
		JSInterface.getInstance().onPause();
		AnalyticsController.getInstance().onPause();

		if (webView != null)
		{
			webView.pauseTimers();
			webView.onHide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		AudioController.getInstance().onResume();
		InAppBillingController.getInstance().onResume();
		JSInterface.getInstance().onResume();
		AnalyticsController.getInstance().onResume();

		if (webView != null)
		{
			webView.resumeTimers();
			webView.onShow();
		}
	}

	@Override
	protected void onDestroy() {
		// Controllers are shut down first, then the console and splash wrappers release their
		// views, and the web view is destroyed last. _consoleLog is null in release builds, hence
		// the check.
		super.onDestroy();

		AudioController.getInstance().onDestroy();
		FacebookController.getInstance().onDestroy();
		InAppBillingController.getInstance().onDestroy();
		JSInterface.getInstance().onDestroy();
		AnalyticsController.getInstance().onDestroy();

		if (_consoleLog != null)
			_consoleLog.dispose();
		if (_splash != null)
			_splash.dispose();
		
		if (webView != null)
			webView.onDestroy();
	}
}
