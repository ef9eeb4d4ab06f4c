/*
 * A TextView that adds each log line on its own line, then puts the selection at the end so the
 * newest line scrolls into view.
 */
package com.soldazo.journals.view.console;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DebugTextView extends TextView {

	public DebugTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void appendDebug(String txt) {
		setText(getText() + txt + "\n");
		forceScroll();
	}

	private void forceScroll() {
		this.setSelected(true);
		// The cast relies on the text being stored as a Spannable, which the scrolling movement
		// method set by ConsoleLogView arranges.
		Spannable text = (Spannable) this.getText();
		Selection.setSelection(text, text.length());
	}
}
