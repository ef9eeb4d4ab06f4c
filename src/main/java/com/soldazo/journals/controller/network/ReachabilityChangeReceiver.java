package com.soldazo.journals.controller.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by ReachabilityController for connectivity broadcasts; each one is handed to the
 * monitor, which reads the current status itself.
 */
public class ReachabilityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IReachabilityMonitor monitor = ReachabilityController.getInstance();
		monitor.onReachabilityChange();
	}
}
