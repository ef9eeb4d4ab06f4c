/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): the game request screen. show starts it for result; RESULT_OK stores the request
 * in StandInGraph under a new id and hands the id to the callback, RESULT_CANCELED cancels.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInGraph;
import com.facebook.share.model.GameRequestContent;

import java.util.Random;

public class GameRequestDialog {
	public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
	public static final int REQUEST_CODE = 64101;

	private final Activity _activity;
	private GameRequestContent _content;

	public GameRequestDialog(Activity activity) {
		_activity = activity;
	}

	public void show(GameRequestContent content) {
		_content = content;
		Intent intent = new Intent(ACTION_GAME_REQUEST);
		intent.putExtra("content", content.toJSONObject().toString());
		_activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager,
			final FacebookCallback<Result> callback) {
		((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE,
				new CallbackManager.ResultHandler() {
					@Override
					public void onActivityResult(int resultCode, Intent data) {
						if (resultCode != Activity.RESULT_OK) {
							callback.onCancel();
							return;
						}
						String requestId = String.valueOf(1 + new Random().nextInt(Integer.MAX_VALUE - 1));
						StandInGraph.put("/" + requestId, _content.toJSONObject());
						callback.onSuccess(new Result(requestId));
					}
				});
	}

	public static final class Result {
		private final String _requestId;

		Result(String requestId) {
			_requestId = requestId;
		}

		public String getRequestId() {
			return _requestId;
		}
	}
}
