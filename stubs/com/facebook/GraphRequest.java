/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): graph requests, answered on the main thread from StandInGraph. GET gives the
 * object at the path, POST stores the parameters there, DELETE removes it; an unknown path, or a
 * request with no token, gives an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken _accessToken;
	private final String _graphPath;
	private final HttpMethod _method;
	private final Callback _callback;
	private Bundle _parameters;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
			HttpMethod httpMethod, Callback callback) {
		_accessToken = accessToken;
		_graphPath = graphPath;
		_parameters = parameters == null ? new Bundle() : parameters;
		_method = httpMethod == null ? HttpMethod.GET : httpMethod;
		_callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken,
			final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath,
			Callback callback) {
		return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
	}

	/** The stand-in's graph has no versions: every version gets the same answers. */
	public void setVersion(String version) {
	}

	public void setParameters(Bundle parameters) {
		_parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphResponse response = execute();
				if (_callback != null)
					_callback.onCompleted(response);
			}
		});
	}

	private GraphResponse execute() {
		if (_accessToken == null)
			return error("An active access token must be used to query " + _graphPath);
		if (_method == HttpMethod.POST) {
			JSONObject posted = new JSONObject();
			try {
				for (String key : _parameters.keySet())
					posted.put(key, _parameters.get(key));
				StandInGraph.put(_graphPath, posted);
				return new GraphResponse(new JSONObject().put("success", true), null);
			} catch (JSONException e) {
				return error(e.getMessage());
			}
		}
		if (_method == HttpMethod.DELETE) {
			if (!StandInGraph.remove(_graphPath))
				return error("Unknown path " + _graphPath);
			return new GraphResponse(null, null);
		}
		JSONObject object = StandInGraph.get(_graphPath);
		return object == null ? error("Unknown path " + _graphPath) : new GraphResponse(object, null);
	}

	private static GraphResponse error(String message) {
		return new GraphResponse(null, new FacebookRequestError(message));
	}
}
