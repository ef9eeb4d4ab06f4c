/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): hands the results of the stand-in's screens to the handlers registered for their
 * request codes.
 */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	interface ResultHandler {
		void onActivityResult(int resultCode, Intent data);
	}

	class Factory {
		public static CallbackManager create() {
			return new Impl();
		}
	}

	class Impl implements CallbackManager {
		private final SparseArray<ResultHandler> _handlers = new SparseArray<ResultHandler>();

		public void registerCallback(int requestCode, ResultHandler handler) {
			_handlers.put(requestCode, handler);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			ResultHandler handler = _handlers.get(requestCode);
			if (handler == null)
				return false;
			handler.onActivityResult(resultCode, data);
			return true;
		}
	}
}
