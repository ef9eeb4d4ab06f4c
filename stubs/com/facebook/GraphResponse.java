/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): a graph request's answer: an object, or an error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject _object;
	private final FacebookRequestError _error;

	GraphResponse(JSONObject object, FacebookRequestError error) {
		_object = object;
		_error = error;
	}

	public JSONObject getJSONObject() {
		return _object;
	}

	public FacebookRequestError getError() {
		return _error;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + _object + ", error: " + _error + "}";
	}
}
