/*
 * Robolectric tests of the Facebook calls the page makes, run against StandInGraph. Before launch,
 * each test loads it with a profile, a list of invitable friends and one other user. Login and
 * permission requests open screens that answerScreens accepts or cancels, and results come back as
 * page callbacks that await reads by name and count. The tests cover session status, login and
 * logout, profile fields, friends, app requests, permissions, and posting a score and a story,
 * each checked in the page's answer or in what the graph holds afterwards.
 */
package com.soldazo.journals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.AccessToken;
import com.facebook.StandInGraph;
import com.soldazo.journals.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FacebookJobsTest extends AppHarness {

	@Before
	public void giveGraph() throws Exception {
		StandInGraph.load(new JSONObject("{'/me': {id: '100', first_name: 'Ana', middle_name: 'Maria',"
				+ " last_name: 'Diaz', gender: 'female', birthday: '01/02/1990', email: 'ana@example.com',"
				+ " third_party_id: 'tp100', locale: 'es_ES'},"
				+ " '/me/invitable_friends': {data: [{id: 'i1', name: 'Bo Li'}]},"
				+ " '/200': {id: '200', name: 'Bo Li', first_name: 'Bo'}}"));
		launch();
	}

	/**
	 * Logs in and accepts the login screen. It always waits for the first onLogin, so a test that
	 * logs in again after logout awaits the later count itself.
	 */
	private void logIn() throws Exception {
		call("andDoFacebookLogin", "onLogin");
		answerScreens(OK);
		assertEquals("true", await("onLogin", 1).getString("fbLoginResult"));
	}

	/**
	 * Each status request adds one more onStatus callback, so the caller names which one to wait
	 * for.
	 */
	private JSONObject status(int nth) throws Exception {
		call("andGetSessionStatus", "onStatus");
		return await("onStatus", nth);
	}

	@Test
	public void loginOpensTheSession_andLogoutClosesIt() throws Exception {
		assertEquals("{\"logged\":\"false\",\"tokenLoaded\":\"false\"}", status(1).toString());
		logIn();
		// The profile changes after login. Asking for a permission next must not fire the login
		// callback again, which the count below checks.
		StandInGraph.put("/me", StandInGraph.get("/me").put("first_name", "Anna"));
		call("andSetPermission", "user_likes");
		answerScreens(OK);
		assertEquals(1, pageCalls("onLogin").size());
		assertEquals("{\"logged\":\"true\",\"tokenLoaded\":\"true\"}", status(2).toString());
		call("andDoFacebookLogout");
		assertEquals("{\"logged\":\"false\",\"tokenLoaded\":\"false\"}", status(3).toString());
		call("andDoFacebookLogin", "onLogin");
		answerScreens(OK);
		assertEquals("true", await("onLogin", 2).getString("fbLoginResult"));
		// Logging out with refresh reloads the page once and sends no login callback.
		call("andDoFacebookLogoutAndRefresh");
		assertEquals(1, shadowOf(Host.webView(app)).getReloadInvocations());
		assertEquals(2, pageCalls("onLogin").size());
	}

	@Test
	public void cancelledLoginAnswersFalse() throws Exception {
		call("andDoFacebookLogin", "onLogin");
		answerScreens(CANCELED);
		assertEquals("false", await("onLogin", 1).getString("fbLoginResult"));
		// A canceled login leaves no current token.
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void userDataComesFromTheSignedInAccount() throws Exception {
		logIn();
		// The full name joins the first, middle and last names with spaces; the later login, with
		// no middle name, gives only first and last.
		assertEquals("{\"fullName\":\"Ana Maria Diaz\"}", call("andGetFullName"));
		assertEquals("{\"gender\":\"female\"}", call("andGetGender"));
		assertEquals("{\"mail\":\"ana@example.com\"}", call("andGetUserEmail"));
		// JSON escapes each slash in the birthday, so the string holds a backslash before each
		// slash.
		assertEquals("{\"birthday\":\"01\\/02\\/1990\"}", call("andGetUserBirthday"));
		assertEquals("{\"language\":\"es_ES\"}", call("andGetUserLanguage"));
		assertEquals("{\"name\":\"Ana\"}", call("andGetName"));
		assertEquals("{\"middleName\":\"Maria\"}", call("andGetMiddleName"));
		assertEquals("{\"lastName\":\"Diaz\"}", call("andGetLastName"));
		assertEquals("https://graph.facebook.com/100/picture?redirect=true",
				new JSONObject(call("andGetSmallAvatar")).getString("smallAvatar"));
		assertEquals("{\"userId\":\"100\"}", call("andGetUserId"));
		assertEquals(AccessToken.getCurrentAccessToken().getToken(),
				new JSONObject(call("andGetAccessToken")).getString("accessToken"));
		assertEquals("{\"thirdPartyId\":\"tp100\"}", call("andGetUserThirdPartyId"));

		call("andDoFacebookLogout");
		// The new profile has no gender, birthday, email or middle name; the missing email answers
		// an empty object.
		StandInGraph.put("/me", new JSONObject("{id: '100', first_name: 'Ana', last_name: 'Diaz',"
				+ " third_party_id: 'tp100', locale: 'pt_BR'}"));
		logIn();
		assertEquals("{\"fullName\":\"Ana Diaz\"}", call("andGetFullName"));
		assertEquals("{\"language\":\"pt_BR\"}", call("andGetUserLanguage"));
		assertEquals("{}", call("andGetUserEmail"));
	}

	@Test
	public void friendsComeFromTheGraph_andAnUnknownFriendGivesNoCallback() throws Exception {
		logIn();
		call("andFriendListWithoutApp", obj("callback", "onFriends"));
		// The friend list is passed through exactly as the graph holds it.
		assertEquals(StandInGraph.get("/me/invitable_friends").toString(), await("onFriends", 1).getString("data"));
		call("andGetFriend", "onFriend,200");
		// A friend answers as id, name, first name and a 50 by 50 picture address, joined by
		// commas.
		assertEquals("200,Bo Li,Bo,https://graph.facebook.com/200/picture?width=50&height=50",
				await("onFriend", 1).getString("data"));
		// An unknown id gets no callback: the error is only logged under the getFriend tag, with
		// the id in the message.
		call("andGetFriend", "onFriend,999");
		idle();
		assertEquals(1, pageCalls("onFriend").size());
		assertTrue(ShadowLog.getLogsForTag("getFriend").get(0).msg.contains("999"));
	}

	@Test
	public void sentRequestIsStored_andRemovedRequestIsGone() throws Exception {
		logIn();
		call("andSendRequest", obj("callback", "onRequest", "toIds", "200", "title", "Help", "message", "Need a key", "data", "k1"));
		answerScreens(OK);
		JSONObject sent = await("onRequest", 1);
		assertEquals("false", sent.getString("error"));
		String requestId = sent.getString("request");
		// The request is stored in the graph under its returned id, and removing it deletes that
		// entry.
		assertEquals("Need a key", StandInGraph.get("/" + requestId).getString("message"));
		call("andRemoveRequest", requestId);
		assertNull(StandInGraph.get("/" + requestId));
	}

	@Test
	public void permissionsAskedAreGranted() throws Exception {
		// Before login no permission is held. Login grants publish_actions and email, while
		// user_likes and publish_pages need their own requests.
		assertEquals("{\"permission\":\"false\"}", call("andGetPermission", "publish_actions"));
		logIn();
		assertEquals("{\"permission\":\"true\"}", call("andGetPermission", "publish_actions"));
		assertEquals("{\"permission\":\"false\"}", call("andGetPermission", "user_likes"));
		call("andSetPermission", "user_likes");
		answerScreens(OK);
		call("andSetPublishPermission", "publish_pages");
		answerScreens(OK);
		assertEquals("{\"permission\":\"true\"}", call("andGetPermission", "user_likes"));
		assertEquals("{\"permission\":\"true\"}", call("andGetPermission", "publish_pages"));
		assertEquals("{\"permission\":\"true\"}", call("andGetPermission", "email"));
	}

	@Test
	public void scoreAndStoryArePosted() throws Exception {
		logIn();
		call("andSetNewUserScore", "42");
		assertEquals("42", StandInGraph.get("/me/scores").getString("score"));
		call("andPublishStory", obj("actionId", "beat", "appNamespace", "game", "objectId", "level",
				"url", "http://localhost/level/3", "image", "http://localhost/l3.png", "start_time", "undefined",
				"expires_in", "60", "ref", "menu", "explicitly_shared", "true", "share_message", "Done!"));
		// The story is stored under namespace:action, and the object's url is set under the object
		// type's name.
		JSONObject story = StandInGraph.get("/me/game:beat");
		assertEquals("http://localhost/level/3", story.getString("level"));
		assertEquals("Done!", story.getString("message"));
		assertEquals("true", story.getString("fb:explicitly_shared"));
		// With start_time given as undefined, neither a start nor an end time is posted, even
		// though expires_in is set.
		assertTrue(!story.has("start_time") && !story.has("end_time"));
	}
}
