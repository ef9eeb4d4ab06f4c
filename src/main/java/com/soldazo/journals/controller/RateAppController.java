/*
 * Shows one rate-the-app popup at a time. Each of its three buttons opens the store or tells the
 * page the choice, and then closes the popup.
 */
package com.soldazo.journals.controller;

import android.content.Context;

import com.soldazo.journals.view.popup.RateAppPopup;

public class RateAppController {
	private static RateAppController _instance;

	private Context _context;

	private RateAppPopup _popup;

	public static RateAppController getInstance() {
		if (_instance == null) {
			_instance = new RateAppController();
		}

		return _instance;
	}

	private RateAppController() {
	}

	public void showRateDialog(Context context) {
		_context = context;

		// A popup already on screen is kept. Only the context is updated, so the rate button opens
		// the store from the latest context.
		if (_popup == null) {
			_popup = new RateAppPopup(context);
			_popup.show();
		}
	}

	public void onClickRate() {
		AppStoreController.getInstance().openAppPage(_context);
		JSInterface.getInstance().rateUserDidAttemptToRateApp();
		closePopup();
	}

	public void onClickLater() {
		JSInterface.getInstance().rateUserDidRequestReminderToRateApp();
		closePopup();
	}

	public void onClickCancel() {
		JSInterface.getInstance().rateUserDidDeclineToRateApp();
		closePopup();
	}

	private void closePopup() {
		_popup.close();
		_popup = null;
	}
}
