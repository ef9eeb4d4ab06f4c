/*
 * Builds a modal rating prompt from string resources and sends each choice to the
 * RateAppController singleton. Rate, later and cancel map to onClickRate, onClickLater and
 * onClickCancel. The dialog cannot be cancelled with the back key, so the user must pick one of
 * the three buttons. The strings are read again on every show, and close needs show to have been
 * called first.
 */
package com.soldazo.journals.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.soldazo.journals.controller.RateAppController;
import com.soldazo.jouunknown.R;

public class RateAppPopup {
	private Context _context;
	private AlertDialog _dialog;

	public RateAppPopup(Context context) {
		_context = context;
	}

	public void show() {
		Resources res = _context.getResources();
		String appName = res.getString(R.string.app_name);
		// The title and message resources are used as format patterns, with the app name as their
		// single argument.
		String title = String.format(res.getString(R.string.rateMessageTitle), appName);
		String message = String.format(res.getString(R.string.rateGameMessage), appName);
		String rateButtonText = res.getString(R.string.rateRateButton);
		String cancelButtonText = res.getString(R.string.rateCancelButton);
		String laterButtonText = res.getString(R.string.rateLaterButton);

		AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setTitle(title);
		dialog.setPositiveButton(rateButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RateAppController.getInstance().onClickRate();
			}
		});
		// The positive, neutral and negative slots set where each of the three buttons appears in
		// the dialog.
		dialog.setNeutralButton(laterButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RateAppController.getInstance().onClickLater();
			}
		});
		dialog.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RateAppController.getInstance().onClickCancel();
			}
		});

		_dialog = dialog.create();
		_dialog.show();
	}
	
	public void close () {
		// Dismisses the last dialog built by show and drops the reference.
		_dialog.dismiss();
		_dialog = null;
	}
}
