/*
 * Lifecycle callbacks a controller implements to hear of resume, pause and destroy.
 */
package com.soldazo.journals.controller;

public interface IAppLifecycle {
	public void onResume();
	public void onPause();
	public void onDestroy();
}
