/*
 * Connects the Facebook SDK to the app's script page through JSInterface. init configures the SDK,
 * both trackers and a shared CallbackManager, and the host activity must forward onActivityResult
 * so that login and game-request results reach their callbacks. A successful login leaves
 * _loginCallbackPending set until the profile tracker sees a profile, and only then is the page
 * told that login succeeded. Each new valid token also starts a /me request that fills gender,
 * birthday, email, third-party id and locale for the getters. Every Graph call goes through
 * executeGraphRequest, which pins one API version and runs the call asynchronously, and onDestroy
 * detaches the trackers and drops the singleton.
 */
package com.soldazo.journals.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.soldazo.journals.model.AppProperties;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController {
	private static FacebookController _instance;
	private Activity _fbActivity;

	/**
	 * executeGraphRequest sends every request built in this class against this Graph API version.
	 */
	private static final String GRAPH_API_VERSION = "v2.2";

	private CallbackManager _callbackMG;

	private AccessTokenTracker _accessTokenTracker;

	private ProfileTracker _profileTracker;

	private AccessToken _curAccessToken;

	private Profile _curProfile;

	private String _gender;
	private String _birthday;
	private String _email;
	private String _thirdPartyId;
	private String _locale;

	private GameRequestDialog _requestDialog;

	/**
	 * The instance is created lazily on the first call. init must run before the other methods,
	 * because they use the activity and the callback manager that init sets.
	 */
	public static FacebookController getInstance() {
		if (_instance == null) {
			_instance = new FacebookController();
		}
		return _instance;
	}

	/**
	 * True from a login success that has no profile yet until the next profile change, which
	 * answers the page once. init and doLogout clear it, so a stale login can never answer the
	 * page later.
	 */
	private boolean _loginCallbackPending;

	private FacebookController() {
	}

	/**
	 * Registers both trackers and the login callback. Each call creates a new CallbackManager, so
	 * results forwarded through onActivityResult reach only callbacks registered after the latest
	 * init.
	 */
	public void init(Activity loginActivity) {
		_loginCallbackPending = false;

		_fbActivity = loginActivity;
		FacebookSdk.setApplicationId(AppProperties.getInstance().getFBAppId());
		FacebookSdk.sdkInitialize(_fbActivity.getApplicationContext());
		FacebookSdk.setIsDebugEnabled(false);
		Log.i("FBCtrl", "sdk v[" + FacebookSdk.getSdkVersion() + "]");

		_callbackMG = CallbackManager.Factory.create();

		// Only a present, unexpired token triggers the /me fetch. A null token, as after logout,
		// just clears _curAccessToken and leaves the earlier user fields as they were.
		_accessTokenTracker = new AccessTokenTracker() {

			@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken, AccessToken currentAccessToken) {
				JULog.d("FBCtrl", "onCurrentAccessTokenChanged");
				_curAccessToken = currentAccessToken;
				if (currentAccessToken != null){
					if(!currentAccessToken.isExpired()){
						requestUserData(currentAccessToken);
					}
				}
			}
		};

		// Records the profile. The null profile that follows logout also lands here, and the
		// cleared pending flag keeps the page from hearing about it.
		_profileTracker = new ProfileTracker() {

			@Override
			protected void onCurrentProfileChanged(Profile oldProfile,
					Profile currentProfile) {
				JULog.d("FBCtrl", "onCurrentProfileChanged");

				_curProfile = currentProfile;
				if (_loginCallbackPending) {
					_loginCallbackPending = false;
					JSInterface.getInstance().doFBLoginCallback(true);
				}
			}
		};

		// onSuccess does not answer the page itself. Cancel and error answer it at once with
		// false.
		LoginManager.getInstance().registerCallback(_callbackMG,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						JULog.d("FBCtrl", "LoginResult onSuccess accessToken ["
								+ loginResult.getAccessToken() + "]");
						// The page is answered when the profile arrives; a sign-in that keeps the
						// current profile (more permissions) has no answer to wait for.
						_loginCallbackPending = _curProfile == null;
					}

					@Override
					public void onCancel() {
						Log.w("FBCtrl", "LoginResult onCancel");

						JSInterface.getInstance().doFBLoginCallback(false);
					}

					@Override
					public void onError(FacebookException e) {
						Log.e("FBCtrl", "LoginResult onError [" + e.getMessage()
								+ "]");

						JSInterface.getInstance().doFBLoginCallback(false);
						e.printStackTrace();
					}
				});
	}

	/**
	 * Starts a read-permission login and then a publish-permission login for publish_actions. The
	 * outcomes arrive through the login callback registered in init.
	 */
	public void doLogin() {
		LoginManager.getInstance().logInWithReadPermissions(
				_fbActivity,
				Arrays.asList("public_profile", "user_friends", "email",
						"user_birthday"));
		LoginManager.getInstance().logInWithPublishPermissions(_fbActivity,
				Arrays.asList("publish_actions"));
	}

	/**
	 * Fills the user fields from a /me request limited to the listed fields. The result arrives
	 * asynchronously, so the getters return null until it completes.
	 */
	private void requestUserData(AccessToken accessToken) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken,
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject me,
							GraphResponse response) {
						if (me != null) {
							try {
								// Present only when the person shares them.
								_gender = me.optString("gender", null);
								_birthday = me.optString("birthday", null);
								_email = me.optString("email", null);
								// getString throws when the key is absent. That skips locale,
								// keeps the fields already assigned above, and returns before any
								// response error is logged.
								_thirdPartyId = me.getString("third_party_id");
								_locale = me.getString("locale");
							} catch (JSONException e) {
								Log.e("requestMe onCompleted", "Error ["
										+ e.getMessage() + "]");
								return;
							}

						}

						FacebookRequestError fbError = response.getError();
						if (fbError != null) {
							Log.e("FB newMeRequest",
									"Error ["
											+ fbError.getErrorMessage() + "]");
						}
					}
				});
		Bundle params = new Bundle();
		params.putString("fields",
				"id, gender, birthday, email, third_party_id, locale");
		executeGraphRequest(request, params);
	}

	/**
	 * Answers the page with the raw response JSON, or with null when Graph reports an error.
	 */
	private void requestInvitableFriends(AccessToken accessToken) {
		GraphRequest request = GraphRequest.newGraphPathRequest(accessToken,
				"/me/invitable_friends", new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						FacebookRequestError fbError = response.getError();
						if (fbError != null) {
							Log.e("Invitable Friends",
									"Error [" + fbError.getErrorMessage()
											+ "]");
							callCBFriendsWithoutApp();
						}else{
							JULog.d("invitable_friends", "response [" + response.toString() + "]");
							callCBFriendsWithoutApp(response.getJSONObject());
						}

					}
				});
		executeGraphRequest(request);
	}

	private void callCBFriendsWithoutApp() {
		callCBFriendsWithoutApp(null);
	}

	private void callCBFriendsWithoutApp(JSONObject data) {
		JSInterface.getInstance().cbFriendsWithoutApp(data);
	}

	/**
	 * The pending flag is cleared before logging out, so the profile change that logout causes
	 * cannot answer the page as a login.
	 */
	public void doLogout() {
		_loginCallbackPending = false;
		LoginManager.getInstance().logOut();
		_curAccessToken = null;
		_curProfile = null;
	}

	
	public String getGender(){
		return _gender;
	}
	
	/**
	 * Needs a current profile. Joins the first, optional middle and last names with single spaces:
	 * "Ana", "", "Ruiz" gives "Ana Ruiz", and with middle "Maria" it gives "Ana Maria Ruiz".
	 */
	public String getFullName() {

		String middleName = _curProfile.getMiddleName();
		return _curProfile.getFirstName() + " "
				+ (TextUtils.isEmpty(middleName) ? "" : middleName + " ")
				+ _curProfile.getLastName();
	}

	public String getUserEmail() {
		return _email;
	}

	public String getUserBirthday() {
		return _birthday;
	}

	public String getUserLanguage() {
		return _locale;
	}

	public String getName() {
		return _curProfile.getFirstName();
	}

	public String getMiddleName() {
		return _curProfile.getMiddleName();
	}

	public String getLastName() {
		return _curProfile.getLastName();
	}

	/**
	 * Builds the profile picture address from getUserID. With no profile, the id part of the
	 * address is empty.
	 */
	public String getSmallAvatar() {
		String resource = "https://graph.facebook.com/";
		String id = getUserID();
		String picture = "/picture?redirect=true";

		return resource + id + picture;
	}

	/**
	 * Returns an empty string rather than null when no profile is known, and logs the case.
	 */
	public String getUserID() {
		String ret = "";
		if (_curProfile == null) {
			Log.e("FBCtrl", "getUserID() - User profile is null.");
		}else{
			ret = _curProfile.getId();
		}

		return ret;
	}

	/**
	 * Holds the token the tracker last reported. It is null after logout or onDestroy.
	 */
	public AccessToken getAccessToken() {
		return _curAccessToken;
	}

	public String getUserThirdPartyId() {
		return _thirdPartyId;
	}

	public void getFriendsListWithoutApp() {
		requestInvitableFriends(_curAccessToken);
	}

	/**
	 * Deletes the Graph object with this id. The outcome is only logged, and the page is not told.
	 */
	public void removeRequest(final String requestId) {
		GraphRequest request = new GraphRequest(_curAccessToken, "/"
				+ requestId, null, HttpMethod.DELETE,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						JULog.d("removeRequest", "Request [" + requestId
								+ "] removed.");
						FacebookRequestError fbError = response.getError();
						if (fbError != null) {
							Log.e("removeRequest",
									"Error removing request id [" + requestId
											+ "], message ["
											+ fbError.getErrorMessage() + "]");
						}

					}
				});
		executeGraphRequest(request);
	}

	/**
	 * The dialog is shown before its callback is registered on the shared manager. The result only
	 * comes back later through onActivityResult.
	 */
	public void sendRequest(String toIds, String title, String message, String data) {
		GameRequestContent reqContent = new GameRequestContent.Builder()
			.setTo(toIds)
			.setTitle(title)
			.setMessage(message)
			.setData(data)
			.build();
		
		_requestDialog = new GameRequestDialog(_fbActivity);
		_requestDialog.show(reqContent);
		_requestDialog.registerCallback(_callbackMG, new FacebookCallback<GameRequestDialog.Result>() {
	    	@Override
	        public void onSuccess(GameRequestDialog.Result result) {
	    		// The first argument is always empty. Success passes the request id and false,
	    		// cancel passes an empty id and false, and error passes an empty id and true.
	    		String requestId = result.getRequestId();
	    		JSInterface.getInstance().cbSendRequest("", requestId, false);
	        }

	        @Override
	        public void onCancel() {
	        	Log.w("FB Send Request", "User canceled request.");
	    		JSInterface.getInstance().cbSendRequest("", "", false);
	        }

	        @Override
	        public void onError(FacebookException error) {
	        	Log.e("FB Send Request", "Error sending request ["+ error.getMessage() + "].");
	    		JSInterface.getInstance().cbSendRequest("", "", true);
	        }
	    }); 
	}

	/**
	 * Sends the page one comma-joined line: id, name, first name and a 50x50 picture address. For
	 * id "42", name "Ana Ruiz" and first name "Ana", the line starts "42,Ana Ruiz,Ana," and ends
	 * with the picture path for 42. A missing key is logged and returns without telling the page.
	 */
	public void getFriend(final String userId) {
		GraphRequest request = new GraphRequest(_curAccessToken, "/"
				+ userId, null, HttpMethod.GET,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						JULog.d("getFriend", "onCompleted");
						JSONObject jsonResponse = response.getJSONObject();
						if (jsonResponse != null) {
							try {
								String[] profileInfo = new String[4];
								profileInfo[0] = jsonResponse.getString("id");
								profileInfo[1] = jsonResponse.getString("name");
								profileInfo[2] = jsonResponse.getString("first_name");
								profileInfo[3] = "https://graph.facebook.com/"
										+ profileInfo[0]
										+ "/picture?width=50&height=50";

								JSInterface.getInstance().cbGetFriend(
										TextUtils.join(",", profileInfo));
							} catch (JSONException e) {
								Log.e("getFriend onCompleted",
										"Error [" + e.getMessage() + "]");
								return;
							}
						}
						FacebookRequestError fbError = response.getError();
						if (fbError != null) {
							Log.e("getFriend",
									"Error getting friend id [" + userId
											+ "], message ["
											+ fbError.getErrorMessage() + "]");
						}
					}
				});
		executeGraphRequest(request);
	}

	/**
	 * Requests one extra read permission by running a login for just that permission.
	 * setPublishPermission does the same for publish permissions. Both results arrive through the
	 * login callback.
	 */
	public void setReadPermission(String permission) {
		LoginManager.getInstance().logInWithReadPermissions(
				_fbActivity,
				Arrays.asList(permission));
	}

	public void setPublishPermission(String permission) {
		LoginManager.getInstance().logInWithPublishPermissions(_fbActivity,
				Arrays.asList(permission));
	}

	/**
	 * Checks the SDK's current token, not _curAccessToken, and returns false when no one is logged
	 * in.
	 */
	public boolean getPermission(String permission) {
		AccessToken ac = AccessToken.getCurrentAccessToken();
		return ac != null && ac.getPermissions().contains(permission);
	}
	
	/**
	 * Posts the score string unchanged to /me/scores. Failures are only logged.
	 */
	public void setNewUserScore(final String newScore) {
		Bundle params = new Bundle();
		params.putString("score", newScore);
		GraphRequest request = new GraphRequest(_curAccessToken, "/me/scores",
				params, HttpMethod.POST, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						JULog.d("setNewUserScore", "onCompleted");
						FacebookRequestError fbError = response.getError();
						if (fbError != null) {
							Log.e("setNewUserScore",
									"Error setting new score, message ["
											+ fbError.getErrorMessage() + "]");

						}
					}
				});
		executeGraphRequest(request);
	}

	/**
	 * Publishes an Open Graph action at /me/namespace:action. For example, namespace "journals"
	 * and action "read" give /me/journals:read. objectId is used as the parameter name and
	 * objectUrl as its value.
	 */
	public void publishStory(final String actionId, final String appNamespace, final String objectId, final String objectUrl, final String image, final String start_time, final String end_time, final String expires_in, final String ref, final String explicitly_shared, final String share_message) {
		Bundle params = new Bundle();
		// An optional value is left out when it is null, empty or the text "undefined" in any
		// letter case.
		if (start_time != null && !start_time.isEmpty() && !start_time.equalsIgnoreCase("undefined")) {
			params.putString("start_time", start_time);
		}
		if (end_time != null && !end_time.isEmpty() && !end_time.equalsIgnoreCase("undefined")) {
			params.putString("end_time", end_time);
		}
		// expires_in, image:url and ref are put without any check.
		params.putString("expires_in", expires_in);
		params.putString("image:url", image);
		params.putString("ref", ref);
		params.putString(objectId, objectUrl);
		if (share_message != null && !share_message.isEmpty() && !share_message.equalsIgnoreCase("undefined")) {
			params.putString("message", share_message);
		}
		// parseBoolean is true only for "true", ignoring case. null or any other text leaves the
		// flag out.
		if (Boolean.parseBoolean(explicitly_shared)) {
			params.putString("fb:explicitly_shared", "true");
		}
		
		GraphRequest request = new GraphRequest(_curAccessToken, "/me/"
				+ appNamespace + ":" + actionId, params, HttpMethod.POST,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						JULog.d("publishStory", "onCompleted");
						FacebookRequestError fbError = response.getError();
						if (fbError != null) {
							Log.e("publishStory",
									"Error publishing story, message ["
											+ fbError.getErrorMessage() + "]");

						}
					}
				});
		executeGraphRequest(request);
	}

	/**
	 * Must be called from the host activity's onActivityResult. The callback manager routes the
	 * result to the login or game-request callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("FBCtrl", "onActivityResult reqCode [" + requestCode
				+ "] resultCode [" + resultCode + "]");
		_callbackMG.onActivityResult(requestCode, resultCode, data);
	}

	private void executeGraphRequest(GraphRequest request) {
		executeGraphRequest(request, null);
	}

	/**
	 * Every request gets the pinned version. params replace the request's parameters only when
	 * given, so requests built with their own Bundle keep it.
	 */
	private void executeGraphRequest(GraphRequest request, Bundle params) {
		request.setVersion(GRAPH_API_VERSION);
		if (params != null) {
			request.setParameters(params);
		}

		request.executeAsync();
	}

	/**
	 * Stops both trackers and drops the singleton. The next getInstance returns a new controller
	 * that needs init again.
	 */
	public void onDestroy() {
		// Déconnection des callbacks FB
		if (_profileTracker != null) {
			_profileTracker.stopTracking();
			_profileTracker = null;
		}
		if (_accessTokenTracker != null) {
			_accessTokenTracker.stopTracking();
			_accessTokenTracker = null;
		}

		_curProfile = null;
		_requestDialog = null;
		_curAccessToken = null;
		_callbackMG = null;
		_fbActivity = null;
		_instance = null;
	}

}
