/*
 * Stand-in for Crosswalk's XWalkView, a web renderer that is not served. It is not a renderer of
 * its own: every call is handed on to an android.webkit.WebView it holds, and each script it
 * evaluates is logged under the tag "XWalkView".
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
	public static final int RELOAD_NORMAL = 0;
	public static final int RELOAD_IGNORE_CACHE = 1;

	private final WebView _webView;

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_webView = new WebView(context);
		_webView.getSettings().setJavaScriptEnabled(true);
		addView(_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The project passes no content, so the page always comes from url. */
	public void load(String url, String content) {
		_webView.loadUrl(url);
	}

	public void reload(int mode) {
		if (mode == RELOAD_IGNORE_CACHE)
			_webView.clearCache(true);
		_webView.reload();
	}

	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		Log.d("XWalkView", script);
		_webView.evaluateJavascript(script, callback);
	}

	public void addJavascriptInterface(Object object, String name) {
		_webView.addJavascriptInterface(object, name);
	}

	public void pauseTimers() {
		_webView.pauseTimers();
	}

	public void resumeTimers() {
		_webView.resumeTimers();
	}

	public void onHide() {
		_webView.onPause();
	}

	public void onShow() {
		_webView.onResume();
	}

	/** The WebView has no result to take: file choosers are not part of this stand-in. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
		_webView.destroy();
	}
}
