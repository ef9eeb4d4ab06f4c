/*
 * Shows a modal update alert that the back key cannot dismiss. Its only button calls
 * NewVersionController.onClickUpdate with the context given to the constructor. A new dialog is
 * built on each show; close needs show to have been called first.
 */
package com.soldazo.journals.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.soldazo.journals.controller.version.NewVersionController;

public class NewVersionPopup {
	private String _title;
	private String _message;
	private String _buttonText;
	private Context _context;
	private AlertDialog _dialog;

	public NewVersionPopup(Context context, String title, String message, String buttonText) {
		_context = context;
		_title = title;
		_message = message;
		_buttonText = buttonText;
	}

	public void show() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
		dialog.setCancelable(false);
		dialog.setMessage(_message);
		dialog.setTitle(_title);
		dialog.setPositiveButton(_buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Uses the context from the constructor, not the dialog, when starting the update
				// flow.
				NewVersionController.getInstance().onClickUpdate(_context);
			}
		});
		_dialog = dialog.create();
		_dialog.show();
	}
	
	public void close () {
		_dialog.dismiss();
		_dialog = null;
	}
}
