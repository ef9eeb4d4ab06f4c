/*
 * Tracks whether the device has a usable network and reports it to the JavaScript side through
 * JSInterface. start sends the current status once and then registers for connectivity broadcasts.
 * onReachabilityChange re-reads the status and reports only when it differs from the last value
 * sent. The lifecycle hooks unregister on pause and register again on resume, and the last
 * reported status is kept across that gap.
 */
package com.soldazo.journals.controller.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soldazo.journals.controller.IAppLifecycle;
import com.soldazo.journals.controller.JSInterface;

public class ReachabilityController implements IAppLifecycle, IReachabilityMonitor {
	/**
	 * Set by the constructor, so getInstance returns null until a controller exists, and the most
	 * recently created one after that.
	 */
	private static ReachabilityController _instance;
	
	private Context _appContext;
	
	private ReachabilityChangeReceiver _reachabilityReceiver;
	
	/**
	 * Holds the last status passed to informCurrentStatus. It starts false, so before start has
	 * reported, change checks compare against false.
	 */
	private boolean _lastConnStatus;
	
	public static ReachabilityController getInstance() {
		return _instance;
	}
	
	public ReachabilityController(Context appContext) {
		_appContext = appContext;
		_instance = this;
	}
	
	public void start() {
		informCurrentStatus();
		registerReceiver();
	}

	
	private void registerReceiver() {
		// Dropping any existing receiver first keeps a repeated start or onResume from registering
		// a second one.
		unRegisterReceiver();
		
		this._reachabilityReceiver = new ReachabilityChangeReceiver();
		this._appContext.registerReceiver(this._reachabilityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private void unRegisterReceiver() {
		if(_reachabilityReceiver != null) {
			_appContext.unregisterReceiver(_reachabilityReceiver);
			_reachabilityReceiver = null;
		}
	}

	@Override
	public void onReachabilityChange() {
		boolean curStatus = getCurrentStatus();
		// Broadcasts that bring no real change are filtered here. For example, two in a row while
		// still connected give no extra report.
		if(curStatus != _lastConnStatus)
			informCurrentStatus(curStatus);	
		
	}

	public void informCurrentStatus() {
		informCurrentStatus(getCurrentStatus());
	}
	
	public void informCurrentStatus(boolean curStatus) {
		JSInterface.getInstance().informReachabilityChange(curStatus);
		// Recorded after sending, so later change checks compare against what JavaScript last
		// received.
		_lastConnStatus = curStatus;
	}
	
	private boolean getCurrentStatus() {
		NetworkInfo activeNetwork = getActiveNetworkInfo(_appContext);
        // A network that is still connecting counts as reachable, and no active network (null)
        // counts as unreachable.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
	
	private NetworkInfo getActiveNetworkInfo(Context ct) {
		ConnectivityManager cm =
            (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	
	@Override
	public void onDestroy() {
		//nothing to do.	
	}

	@Override
	public void onPause() {
		unRegisterReceiver();
	}

	@Override
	public void onResume() {
		registerReceiver();
		
	}

}
