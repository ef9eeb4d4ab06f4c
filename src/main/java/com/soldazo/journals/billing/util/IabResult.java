package com.soldazo.journals.billing.util;

/**
 * Outcome of an in-app billing operation: a response code (0 OK, positive codes from the store,
 * negative codes from IabHelper itself) and a message.
 */
public class IabResult {
	private int _response;
	private String _message;

	public IabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public int getResponse() {
		return _response;
	}

	public String getMessage() {
		return _message;
	}

	public boolean isSuccess() {
		return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + _message + " (response: " + _response + ")";
	}
}
