/*
 * Callback contract for being told that network connectivity may have changed.
 */
package com.soldazo.journals.controller.network;

public interface IReachabilityMonitor {

	public void onReachabilityChange();
}
