/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the result of a sign-in.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	private final AccessToken _accessToken;

	LoginResult(AccessToken accessToken) {
		_accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return _accessToken;
	}
}
