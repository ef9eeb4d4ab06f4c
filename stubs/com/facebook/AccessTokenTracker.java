/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): tracks the current token from when it is built until stopTracking.
 */
package com.facebook;

public abstract class AccessTokenTracker {

	public AccessTokenTracker() {
		AccessToken.TRACKERS.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
			AccessToken currentAccessToken);

	public void stopTracking() {
		AccessToken.TRACKERS.remove(this);
	}
}
