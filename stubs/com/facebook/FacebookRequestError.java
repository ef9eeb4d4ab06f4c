/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the error of a graph request that the graph cannot answer.
 */
package com.facebook;

public final class FacebookRequestError {
	private final String _errorMessage;

	FacebookRequestError(String errorMessage) {
		_errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + _errorMessage + "}";
	}
}
