/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the token that signing in makes current.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken {
	private static AccessToken _current;
	static final List<AccessTokenTracker> TRACKERS = new ArrayList<AccessTokenTracker>();

	private final String _token;
	private final String _userId;
	private final Set<String> _permissions;
	private final Date _expires;

	public AccessToken(String token, String userId, Set<String> permissions, Date expires) {
		_token = token;
		_userId = userId;
		_permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
		_expires = expires;
	}

	public static AccessToken getCurrentAccessToken() {
		return _current;
	}

	/** Makes token current and tells each tracker. */
	public static void setCurrentAccessToken(AccessToken token) {
		AccessToken old = _current;
		_current = token;
		for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(TRACKERS))
			tracker.onCurrentAccessTokenChanged(old, token);
	}

	public String getToken() {
		return _token;
	}

	public String getUserId() {
		return _userId;
	}

	public Set<String> getPermissions() {
		return _permissions;
	}

	public boolean isExpired() {
		return new Date().after(_expires);
	}

	@Override
	public String toString() {
		return "{AccessToken user:" + _userId + " permissions:" + _permissions + "}";
	}
}
