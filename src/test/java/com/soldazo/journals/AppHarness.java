package com.soldazo.journals;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.facebook.StandInGraph;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.soldazo.journals.host.Host;
import com.soldazo.journals.view.JUWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Main does and talks to it as its page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected ActivityController<JUWebView> controller;
	protected JUWebView app;

	@Before
	public void clearStandIns() throws Exception {
		StandInGraph.load(new JSONObject());
		LoginManager.getInstance().logOut();
		GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getDispatchedHits().clear();
	}

	@After
	public void closeApp() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	protected void launch() {
		controller = Host.start();
		app = controller.get();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** processCall of functionname with args, as the page sends it. */
	protected String call(String functionname, String... args) throws Exception {
		JSONObject call = new JSONObject().put("functionname", functionname)
				.put("args", new JSONArray(Arrays.asList(args)));
		String result = Host.call(app, call.toString());
		idle();
		return result;
	}

	/** A JSON object of the given keys and values, as one argument. */
	protected static String obj(String... keysAndValues) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put(keysAndValues[i], keysAndValues[i + 1]);
		return o.toString();
	}

	/** The argument of each call of window.callback that the app evaluated in the page. */
	protected static List<JSONObject> pageCalls(String callback) throws Exception {
		List<JSONObject> calls = new ArrayList<JSONObject>();
		String prefix = "window." + callback + "(";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XWalkView")) {
			if (item.msg.startsWith(prefix)) {
				String arg = item.msg.substring(prefix.length(), item.msg.length() - 1);
				calls.add(arg.isEmpty() ? new JSONObject() : new JSONObject(arg));
			}
		}
		return calls;
	}

	/** Waits, running the main looper, for the nth call of window.callback, and gives its argument. */
	protected static JSONObject await(String callback, int nth) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			List<JSONObject> calls = pageCalls(callback);
			if (calls.size() >= nth)
				return calls.get(nth - 1);
			Thread.sleep(10);
		}
		fail("no call " + nth + " of " + callback);
		return null;
	}

	protected void touch(int viewId) {
		app.findViewById(viewId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** Answers each screen the app opened for result with resultCode, as the person would. */
	protected void answerScreens(int resultCode) {
		ShadowActivity.IntentForResult opened;
		while ((opened = shadowOf(app).getNextStartedActivityForResult()) != null)
			shadowOf(app).receiveResult(opened.intent, resultCode, null);
		idle();
	}

	protected static final int OK = Activity.RESULT_OK;
	protected static final int CANCELED = Activity.RESULT_CANCELED;
}
