/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the in-memory graph of JSON objects by path that the stand-in's sign-in and
 * graph requests answer from. A test, or the start's host part, gives its content.
 */
package com.facebook;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInGraph {
	private static final Map<String, String> _objects = new HashMap<String, String>();

	/** Replaces the graph with the objects of pathsToObjects, a JSON object of path to object. */
	public static synchronized void load(JSONObject pathsToObjects) throws JSONException {
		_objects.clear();
		Iterator<String> paths = pathsToObjects.keys();
		while (paths.hasNext()) {
			String path = paths.next();
			put(path, pathsToObjects.getJSONObject(path));
		}
	}

	public static synchronized void put(String path, JSONObject object) {
		_objects.put(normalize(path), object.toString());
	}

	/** A copy of the object at path, or null when the graph has none there. */
	public static synchronized JSONObject get(String path) {
		String object = _objects.get(normalize(path));
		try {
			return object == null ? null : new JSONObject(object);
		} catch (JSONException e) {
			return null;
		}
	}

	public static synchronized boolean remove(String path) {
		return _objects.remove(normalize(path)) != null;
	}

	private static String normalize(String path) {
		return path.startsWith("/") ? path : "/" + path;
	}
}
