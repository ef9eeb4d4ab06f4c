/*
 * Robolectric tests of the native dialogs the page can open, the version check, network
 * reachability, and how the activity's lifecycle reaches its WebView. Dialogs are read from
 * Robolectric's record of the latest AlertDialog, and their buttons are clicked directly. The
 * version check runs against a local HTTP server on port 8765, and each step changes its status,
 * length or body. Network changes are made by setting the shadowed active network and sending the
 * connectivity broadcast.
 */
package com.soldazo.journals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.soldazo.journals.host.Host;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PopupAndNetworkJobsTest extends AppHarness {

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void click(int button) {
		latestDialog().getButton(button).performClick();
		// Lets the click's effects, such as a started activity or a page callback, happen before
		// they are checked.
		idle();
	}

	private void assertOpensStorePage() {
		// Both the new-version button and the rate button open the store's details page for the
		// app's package.
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.soldazo.jouunknown", store.getDataString());
	}

	@Test
	public void errorPopupShowsThePagesTexts_andCloses() throws Exception {
		launch();
		call("andShowErrorAlertPopup", obj("title", "Oops", "message", "No network", "refreshButtonTitle", "Retry"));
		AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No network", shadowOf(dialog).getMessage().toString());
		assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		call("andCloseErrorAlertPopup");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void versionCheckComparesTheStoreVersion_andAFailedAnswerIsNoNewVersion() throws Exception {
		// The status, and the bytes the header promises beyond the body.
		final int[] status = { 200, 0 };
		final String[] body = { "{\"versionCode\": 17}" };
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		// The handler reads the shared arrays on each request, so changing them between calls
		// changes the answer without restarting the server.
		server.createContext("/version.json", exchange -> {
			byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status[0], bytes.length + status[1]);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			launch();
			call("andIVersionCheckNewVersion");
			// The store's version code 17 is above the app's 16, so there is a new version.
			assertEquals("true", await("isNewVersionCallback", 1).getString("isNewVersion"));
			status[0] = 404;
			call("andIVersionCheckNewVersion");
			// A 404 answer counts as no new version.
			assertEquals("false", await("isNewVersionCallback", 2).getString("isNewVersion"));
			status[0] = 200;
			body[0] = "[17]";
			call("andIVersionCheckNewVersion");
			// A body that is a JSON array, not an object with versionCode, also counts as no new
			// version.
			assertEquals("false", await("isNewVersionCallback", 3).getString("isNewVersion"));
			status[1] = 10;
			call("andIVersionCheckNewVersion");
			// The body now arrives 10 bytes shorter than the header promised, and the check
			// answers false.
			assertEquals("false", await("isNewVersionCallback", 4).getString("isNewVersion"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void newVersionPopupButtonOpensTheStorePage() throws Exception {
		launch();
		call("andShowNewVersionAlertPopup");
		assertEquals("A new version is available.", shadowOf(latestDialog()).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertOpensStorePage();
		assertFalse(latestDialog().isShowing());
	}

	@Test
	public void ratePopupRateLaterAndCancelEachTellThePage() throws Exception {
		launch();
		call("andRateShowPopup");
		// Each of the three rate buttons sends its own page callback; the positive one also opens
		// the store page.
		assertEquals("Rate Mystery Game", shadowOf(latestDialog()).getTitle().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertOpensStorePage();
		assertEquals(1, pageCalls("rate_UserDidAttemptToRateApp").size());
		call("andRateShowPopup");
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, pageCalls("rate_UserDidRequestReminderToRateApp").size());
		call("andRateShowPopup");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, pageCalls("rate_UserDidDeclineToRateApp").size());
		assertFalse(latestDialog().isShowing());
	}

	private static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadowed connectivity manager reports this Wi-Fi network as active; the broadcast
		// then tells listeners it changed.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void reachabilityTellsTheStateThenEachChange_butNotWhilePaused() throws Exception {
		launch();
		setNetwork(true);
		call("andStartInternetReachability", "onNet");
		// Starting reachability first reports the current state, then sends one callback per
		// change.
		assertEquals("true", await("onNet", 1).getString("reachable"));
		setNetwork(false);
		assertEquals("false", await("onNet", 2).getString("reachable"));
		controller.pause();
		// While paused, the change to connected sends nothing, so the count stays at two.
		setNetwork(true);
		assertEquals(2, pageCalls("onNet").size());
		controller.resume();
		// After resume the next broadcast is reported, even though the state has not changed since
		// the pause.
		setNetwork(true);
		assertEquals("true", await("onNet", 3).getString("reachable"));
	}

	@Test
	public void refreshReloadsThePage() throws Exception {
		launch();
		call("andRefreshWebView");
		assertEquals(1, shadowOf(Host.webView(app)).getReloadInvocations());
	}

	@Test
	public void pauseResumeAndDestroyReachTheWebView() throws Exception {
		launch();
		WebView page = Host.webView(app);
		assertFalse(shadowOf(page).wasOnPauseCalled());
		controller.pause();
		// Pausing the activity pauses the WebView, and destroying the activity destroys it.
		assertTrue(shadowOf(page).wasOnPauseCalled());
		controller.resume().pause().stop().destroy();
		controller = null;
		assertTrue(shadowOf(page).wasDestroyCalled());
	}
}
