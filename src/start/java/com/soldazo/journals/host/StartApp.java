/*
 * The start: runs the app in Robolectric as a phone does (see README). It is no test of its own
 * and the default test run leaves it out.
 *   -Ddebug=true      the package is signed by a debug certificate (console and settings show)
 *   -Dcalls=FILE      each line, one processCall JSON, is handed to "AndroidInterface"
 *   -Dgraph=FILE      the Facebook stand-in's graph: a JSON object of path to object
 *   -Dproducts=FILE   the billing stand-in's catalog: a JSON array of product details
 */
package com.soldazo.journals.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.facebook.StandInGraph;
import com.soldazo.journals.view.JUWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		if (Boolean.getBoolean("debug"))
			Host.signAsDebug();
		if (System.getProperty("graph") != null)
			StandInGraph.load(new JSONObject(read("graph")));
		if (System.getProperty("products") != null) {
			StandInBillingService billing = new StandInBillingService();
			JSONArray products = new JSONArray(read("products"));
			for (int i = 0; i < products.length(); i++)
				billing.addProduct(products.getJSONObject(i));
			Host.installBilling(billing);
		}

		ActivityController<JUWebView> controller = Host.start();
		JUWebView app = controller.get();
		Host.settle();
		System.out.println("START loaded URL: " + shadowOf(Host.webView(app)).getLastLoadedUrl());
		System.out.println("START views shown: " + Host.shownViews(app.getWindow().getDecorView()));

		if (System.getProperty("calls") != null) {
			for (String line : read("calls").split("\n")) {
				if (line.trim().isEmpty())
					continue;
				System.out.println("START processCall " + line);
				String result = Host.call(app, line);
				Host.settle();
				answerFacebookScreens(app);
				System.out.println("START processCall returned: " + result);
			}
			System.out.println("START views shown: " + Host.shownViews(app.getWindow().getDecorView()));
		}
		controller.pause().stop().destroy();
	}

	/** Answers each Facebook screen the app opened as the person would: with OK. */
	private static void answerFacebookScreens(JUWebView app) throws InterruptedException {
		ShadowActivity shadow = shadowOf(app);
		ShadowActivity.IntentForResult opened;
		while ((opened = shadow.getNextStartedActivityForResult()) != null) {
			Intent intent = opened.intent;
			if (intent.getAction() != null && intent.getAction().startsWith("com.facebook.")) {
				System.out.println("START answers " + intent.getAction() + " with OK");
				shadow.receiveResult(intent, Activity.RESULT_OK, null);
				Host.settle();
			}
		}
	}

	private static String read(String property) throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getProperty(property))), StandardCharsets.UTF_8);
	}
}
