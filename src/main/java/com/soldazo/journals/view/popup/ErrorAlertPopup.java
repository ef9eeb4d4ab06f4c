/*
 * Shows a modal error alert that the back key cannot dismiss. Its single button has no listener,
 * so pressing it only closes the dialog. close needs show to have been called first.
 */
package com.soldazo.journals.view.popup;

import android.app.AlertDialog;
import android.content.Context;

public class ErrorAlertPopup {
	private String _title;
	private String _message;
	private String _buttonText;
	private Context _context;
	private AlertDialog _dialog;

	public ErrorAlertPopup(Context context, String title, String message, String buttonText) {
		_context = context;
		_title = title;
		_message = message;
		_buttonText = buttonText;
		_dialog = null;
	}

	public void show() {
		// A new dialog is built on each call, and _dialog keeps the latest one.
		AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
		dialog.setCancelable(false);
		dialog.setMessage(_message);
		dialog.setTitle(_title);
		dialog.setPositiveButton(_buttonText, null);
		_dialog = dialog.create();
		_dialog.show();
	}
	
	public void close () {
		_dialog.dismiss();
		_dialog = null;
	}
}
