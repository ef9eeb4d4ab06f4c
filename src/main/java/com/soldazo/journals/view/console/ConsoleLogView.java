/*
 * Shows and hides a scroll container together with its DebugTextView and forwards log lines to the
 * text view. Whether the console counts as visible depends only on the text view's visibility.
 */
package com.soldazo.journals.view.console;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ScrollView;

public class ConsoleLogView {

	private DebugTextView _debugText;
	private ScrollView _scroll;

	public ConsoleLogView(ScrollView scroll, DebugTextView debugText) {
		_debugText = debugText;
		_scroll = scroll;
		// A scrolling movement method lets the user scroll the text inside the view.
		_debugText.setMovementMethod(new ScrollingMovementMethod());
	}

	public void toggleVisibility() {
		if (isVisible())
			hide();
		else
			show();
	}

	private boolean isVisible() {
		return _debugText.getVisibility() == View.VISIBLE;
	}

	public void show() {
		_scroll.setVisibility(View.VISIBLE);
		_debugText.setVisibility(View.VISIBLE);
	}

	public void hide() {
		_scroll.setVisibility(View.GONE);
		_debugText.setVisibility(View.GONE);
	}

	public void append(String log) {
		_debugText.appendDebug(log);
	}

	/**
	 * Drops both view references; any later call will fail.
	 */
	public void dispose() {
		_debugText = null;
		_scroll = null;
	}
}
