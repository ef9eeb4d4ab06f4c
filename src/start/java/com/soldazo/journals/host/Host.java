/*
 * The host's part of a start under Robolectric: what a phone gives the app and Robolectric does
 * not (an audio decoder, a debug signature, Google Play's billing service), and the launch of the
 * app as a phone does it. Used by StartApp and by the tests.
 */
package com.soldazo.journals.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;
import com.soldazo.journals.Main;
import com.soldazo.journals.view.JUWebView;
import com.soldazo.jouunknown.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Host {
	private static final Map<DataSource, Integer> DURATIONS = new HashMap<DataSource, Integer>();

	/**
	 * Stands in for the device's audio decoder: a WAV file plays for the length its header gives;
	 * any other file fails to prepare, as it would on a device without its codec.
	 */
	public static void installDecoder() {
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String key = fd + "@" + offset;
			try {
				DURATIONS.put(DataSource.toDataSource(key), wavDurationMs(fd, offset));
			} catch (IOException e) {
				ShadowMediaPlayer.addException(DataSource.toDataSource(key), e);
			}
			return key;
		});
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(DURATIONS.getOrDefault(source, 0), 0));
	}

	private static int wavDurationMs(FileDescriptor fd, long offset) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		// A positional read: the descriptor stays open and its position stays where it was.
		new FileInputStream(fd).getChannel().read(header, offset);
		if (header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157)
			throw new IOException("not a WAV file");
		int byteRate = 0;
		for (int at = 12; at + 8 <= header.position(); at += 8 + header.getInt(at + 4)) {
			if (header.getInt(at) == 0x20746d66)
				byteRate = header.getInt(at + 16);
			else if (header.getInt(at) == 0x61746164 && byteRate > 0)
				return (int) (header.getInt(at + 4) * 1000L / byteRate);
		}
		throw new IOException("no WAV data");
	}

	/** A debug install: signed by a certificate other than the release one, and debuggable. */
	public static void signAsDebug() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(pkg).signatures = new Signature[] { new Signature("0d") };
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
	}

	/** Makes service the one that answers the app's binding to Google Play's billing service. */
	public static void installBilling(StandInBillingService service) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	/** Launches Main as a phone does and follows the intent it starts into JUWebView. */
	public static ActivityController<JUWebView> start() {
		installDecoder();
		// A phone has a 64-bit ANDROID_ID of its own; Robolectric's is null.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(JUWebView.class, next).setup();
	}

	/** The WebView that the app's XWalkView hands on to. */
	public static WebView webView(JUWebView app) {
		return (WebView) ((ViewGroup) app.findViewById(R.id.xwalk_wview)).getChildAt(0);
	}

	/** Sends one processCall as the page does, to the object registered as "AndroidInterface". */
	public static String call(JUWebView app, String callInfo) throws Exception {
		Object bridge = shadowOf(webView(app)).getJavascriptInterface("AndroidInterface");
		return (String) bridge.getClass().getMethod("processCall", String.class).invoke(bridge, callInfo);
	}

	/** Runs the main looper until it and the background work it waits on have been quiet a while. */
	public static void settle() throws InterruptedException {
		for (int quiet = 0, round = 0; quiet < 25 && round < 1000; round++) {
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The entry names of the views of the app's layout that show. */
	public static String shownViews(View view) {
		String shown = "";
		if (view.isShown() && (view.getId() >>> 24) == 0x7f)
			shown += view.getResources().getResourceEntryName(view.getId()) + " ";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shown += shownViews(((ViewGroup) view).getChildAt(i));
		}
		return shown;
	}
}
