/*
 * Stand-in for the Facebook SDK (a sign-in service that answers only through Facebook's own app
 * and servers): sign-in. Each log-in call starts a sign-in screen for result; RESULT_OK signs in as
 * the account at "/me" of StandInGraph, RESULT_CANCELED cancels.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.StandInGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final int REQUEST_CODE = 64100;
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static LoginManager _instance;

	/** The permissions each started sign-in screen asks for, in the order they were started. */
	private final LinkedList<Collection<String>> _pending = new LinkedList<Collection<String>>();

	public static synchronized LoginManager getInstance() {
		if (_instance == null)
			_instance = new LoginManager();
		return _instance;
	}

	private LoginManager() {
	}

	public void registerCallback(CallbackManager callbackManager,
			final FacebookCallback<LoginResult> callback) {
		((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE,
				new CallbackManager.ResultHandler() {
					@Override
					public void onActivityResult(int resultCode, Intent data) {
						onLoginResult(resultCode, callback);
					}
				});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	/**
	 * The publish call does the same as the read call in this stub, with no check of which kind of
	 * permission it is given; the Facebook SDK throws a FacebookException when a read permission
	 * is passed to a publish sign-in, or a publish permission to a read sign-in.
	 */
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	private void logIn(Activity activity, Collection<String> permissions) {
		_pending.add(permissions);
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private void onLoginResult(int resultCode, FacebookCallback<LoginResult> callback) {
		Collection<String> requested = _pending.isEmpty() ? new ArrayList<String>() : _pending.poll();
		if (resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
			return;
		}
		JSONObject me = StandInGraph.get("/me");
		if (resultCode != Activity.RESULT_OK || me == null) {
			callback.onError(new FacebookException("No account could sign in"));
			return;
		}
		String userId = me.optString("id");
		Set<String> permissions = new HashSet<String>(requested);
		AccessToken current = AccessToken.getCurrentAccessToken();
		if (current != null && userId.equals(current.getUserId()))
			permissions.addAll(current.getPermissions());
		// The expiry is fixed here at sixty days from now, while the Facebook SDK takes a token's
		// expiry from the answer of Facebook's servers.
		AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, permissions,
				new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
		AccessToken.setCurrentAccessToken(token);
		callback.onSuccess(new LoginResult(token));
		Profile.setCurrentProfile(new Profile(userId, me.optString("first_name", null),
				me.optString("middle_name", null), me.optString("last_name", null)));
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
