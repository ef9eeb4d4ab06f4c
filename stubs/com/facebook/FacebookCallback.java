/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the callback of sign-in and of the request screen.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
