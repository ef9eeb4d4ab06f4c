/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): tracks the current profile from when it is built until stopTracking.
 */
package com.facebook;

public abstract class ProfileTracker {

	public ProfileTracker() {
		Profile.TRACKERS.add(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
		Profile.TRACKERS.remove(this);
	}
}
