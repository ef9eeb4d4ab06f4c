/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the content of a game request.
 */
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameRequestContent {
	private final JSONObject _content;

	private GameRequestContent(JSONObject content) {
		_content = content;
	}

	/** The request as the graph stores it. */
	public JSONObject toJSONObject() {
		return _content;
	}

	public static class Builder {
		private final JSONObject _content = new JSONObject();

		private Builder set(String key, String value) {
			try {
				_content.put(key, value);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}

		public Builder setTo(String to) {
			return set("to", to);
		}

		public Builder setTitle(String title) {
			return set("title", title);
		}

		public Builder setMessage(String message) {
			return set("message", message);
		}

		public Builder setData(String data) {
			return set("data", data);
		}

		public GameRequestContent build() {
			return new GameRequestContent(_content);
		}
	}
}
