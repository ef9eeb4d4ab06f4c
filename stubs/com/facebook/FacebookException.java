/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the error a failed sign-in gives.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
