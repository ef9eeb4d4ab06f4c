/*
 * Singleton that starts the version check, compares the store's version code with this build's,
 * and reports the outcome to JSInterface. It also shows and dismisses the update popup.
 * checkNewVersion only launches the request; the answer arrives later through
 * onGetVersionResponse, and a failed request reports false.
 */
package com.soldazo.journals.controller.version;

import android.content.Context;
import android.content.res.Resources;

import com.soldazo.journals.controller.AppStoreController;
import com.soldazo.journals.controller.JSInterface;
import com.soldazo.journals.model.AppProperties;
import com.soldazo.journals.view.popup.NewVersionPopup;
import com.soldazo.jouunknown.R;

public class NewVersionController {
	
	private static NewVersionController _instance = null;
	public static NewVersionController getInstance() {
		if(_instance == null)
			_instance = new NewVersionController();
		return _instance;
	}
	
	private NewVersionController() {
	}

	private NewVersionPopup _updatePopup;
	
	public void checkNewVersion(Context context) {
		String url = AppProperties.getInstance().getAppVersionUrl();
		GetAppStoreVersionRequest req = new GetAppStoreVersionRequest(context);
		req.execute(url);
	}
	
	public void onGetVersionResponse(boolean success, int status, int appStoreVersion) {
		boolean isNewVersion = false;
		if(success) {
			int thisVersion = AppProperties.getInstance().getAppVersionCode();
			// Only a strictly higher value counts. With this build at 16, a store value of 16
			// gives false and 17 gives true.
			isNewVersion = appStoreVersion > thisVersion;
		}
		JSInterface.getInstance().cbIsNewVersion(isNewVersion);
	}
	
	public void showNewVersionPopup(Context context) {
		// Prevents stacking popups. The field is cleared again only in onClickUpdate.
		if(_updatePopup == null) {
			Resources res = context.getResources();
			String title = "";
	        String message = res.getString(R.string.newVersionText);
	        String buttonText = res.getString(R.string.newVersionDownloadText);
	        
	        _updatePopup = new NewVersionPopup(context, title, message, buttonText);
	        _updatePopup.show();
		}
	}
	
	public void onClickUpdate(Context context) {
		AppStoreController.getInstance().openAppPage(context);
		// Expects showNewVersionPopup to have run first, since the popup field is otherwise null.
		_updatePopup.close();
		_updatePopup = null;
	}
}
