/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the signed-in person's profile, made current after sign-in.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public final class Profile {
	private static Profile _current;
	static final List<ProfileTracker> TRACKERS = new ArrayList<ProfileTracker>();

	private final String _id;
	private final String _firstName;
	private final String _middleName;
	private final String _lastName;

	public Profile(String id, String firstName, String middleName, String lastName) {
		_id = id;
		_firstName = firstName;
		_middleName = middleName;
		_lastName = lastName;
	}

	public static Profile getCurrentProfile() {
		return _current;
	}

	/** Makes profile current and tells each tracker, when it differs from the current one. */
	public static void setCurrentProfile(Profile profile) {
		Profile old = _current;
		if (String.valueOf(old).equals(String.valueOf(profile)))
			return;
		_current = profile;
		for (ProfileTracker tracker : new ArrayList<ProfileTracker>(TRACKERS))
			tracker.onCurrentProfileChanged(old, profile);
	}

	public String getId() {
		return _id;
	}

	public String getFirstName() {
		return _firstName;
	}

	public String getMiddleName() {
		return _middleName;
	}

	public String getLastName() {
		return _lastName;
	}

	@Override
	public String toString() {
		return "{Profile " + _id + ": " + _firstName + "|" + _middleName + "|" + _lastName + "}";
	}
}
