/*
 * Robolectric tests that launch the main activity and drive it the way the page does. Each call
 * sends a named function and its arguments to the JavaScript interface and returns that function's
 * answer as a string, or null for a name it does not know. Together they check which URL the
 * WebView loads in release and debug builds, the debug console and settings screen, and the splash
 * loader's progress bar. They also check app and user values, and how audio players follow both
 * page calls and the activity's pause and resume.
 */
package com.soldazo.journals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldazo.journals.controller.JSInterface;
import com.soldazo.journals.host.Host;
import com.soldazo.journals.model.AppProperties;
import com.soldazo.journals.view.preferences.SettingsActivity;
import com.soldazo.jouunknown.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

public class AppJobsTest extends AppHarness {

	@Test
	public void launchLoadsMainUrl_andReleaseHidesDebugUi() throws Exception {
		launch();
		WebView page = Host.webView(app);
		// The release build loads the bundled game page with query flags that mark it as running
		// on Android; the debug settings test below shows a saved debug URL replacing it.
		assertEquals("file:///android_asset/www/mystery-game/index.html?mobile=true&mobilePlatform=android",
				shadowOf(page).getLastLoadedUrl());
		// The page reaches native code under the name AndroidInterface, and the object bound there
		// is the JSInterface singleton that every call in these tests goes through.
		assertSame(JSInterface.getInstance(), shadowOf(page).getJavascriptInterface("AndroidInterface"));
		// In a release build the splash background and all three debug views start hidden.
		for (int id : new int[] { R.id.splash_bckg, R.id.debug_scroll, R.id.btn_toggle_console, R.id.btn_toggle_preferences })
			assertEquals(View.GONE, app.findViewById(id).getVisibility());
		// A function name the interface does not know answers null rather than throwing.
		assertNull(call("andNoSuchCall"));
	}

	@Test
	public void debugConsoleShowsPageLogs_andItsButtonTogglesIt() throws Exception {
		// Marked as debug before launch, so the activity starts with the debug tracker id and a
		// visible console.
		Host.signAsDebug();
		launch();
		assertEquals("UA-00000000-2", AppProperties.getInstance().getGATrackerId());
		View console = app.findViewById(R.id.debug_scroll);
		assertEquals(View.VISIBLE, console.getVisibility());
		// Each page log line is appended to the console text, followed by a newline.
		call("ConsoleLog", "page says hi");
		assertEquals("page says hi\n", ((TextView) app.findViewById(R.id.debug_text)).getText().toString());
		// The console button flips the console between gone and visible on each touch.
		touch(R.id.btn_toggle_console);
		assertEquals(View.GONE, console.getVisibility());
		touch(R.id.btn_toggle_console);
		assertEquals(View.VISIBLE, console.getVisibility());
	}

	@Test
	public void debugSettings_onReturnRestartLoadsTheDebugUrl() throws Exception {
		Host.signAsDebug();
		launch();
		touch(R.id.btn_toggle_preferences);
		// Robolectric records the started intent instead of opening the screen, so the test builds
		// SettingsActivity itself from that intent.
		ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
		// Pausing and stopping the main activity mirrors what Android does when the settings
		// screen covers it, so the restart below has a stopped activity to restart.
		controller.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
		assertNotNull(settings.findPreference("pref_debug_enable_url"));
		// commit writes both preferences synchronously, so they are stored before the main
		// activity comes back.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("pref_debug_enable_url", true)
				.putString("pref_debug_url", "http://localhost:8080/dev.html").commit();

		// Back from settings, as Android orders it: restart, the result, resume.
		controller.restart();
		// Settings returns CANCELED with no data, so the new URL can only come from the stored
		// preferences, not from the result.
		shadowOf(app).receiveResult(opened.intent, CANCELED, null);
		controller.resume();
		// Lets work posted during the return finish before the loaded URL is read.
		idle();
		app = controller.get();
		assertEquals("http://localhost:8080/dev.html", shadowOf(Host.webView(app)).getLastLoadedUrl());
		// After the debug reload the interface still answers: the short asset reports a duration
		// of two seconds as JSON.
		assertEquals("{\"duration\":\"2\"}", call("andLoadAudio", "bgm,sfx/tone.wav,1"));
	}

	@Test
	public void splashLoaderShows_movesToTheProgressGiven_andHides() throws Exception {
		launch();
		ProgressBar bar = (ProgressBar) app.findViewById(R.id.splash_progress_bar);
		// Sent as a raw JSON message so that a success callback name can be given; the bar is
		// checked only after onShown arrives.
		Host.call(app, "{\"functionname\":\"andShowSplashScreenLoader\",\"args\":[],\"success\":\"onShown\"}");
		await("onShown", 1);
		assertTrue(bar.isShown());
		// Progress is a fraction of one: 0.3 shows as 30, and 0.75 below as 75, so the bar's scale
		// runs to 100.
		call("andSetSplashScreenLoaderProgress", obj("progress", "0.3"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(30, bar.getProgress());
		// Moves the bar to 0.75 over one second. At 80 ms it must lie strictly between 30 and 75,
		// which shows the change is animated rather than set at once.
		call("andSetSplashProgressWithTime", obj("progress", "0.75", "time", "1"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
		assertTrue(bar.getProgress() > 30 && bar.getProgress() < 75);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(75, bar.getProgress());
		// Hiding the loader hides the whole splash background, not only the bar.
		call("andHideSplashScreenLoader");
		assertEquals(View.GONE, app.findViewById(R.id.splash_bckg).getVisibility());
	}

	@Test
	public void appInfoAnswersThePage() throws Exception {
		launch();
		String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		String appId = call("andGetAppId");
		// The app id is and_ followed by the device's ANDROID_ID and exactly four digits. The
		// second call returns the same id, so it is kept, not made again on each call.
		assertTrue(appId, appId.matches("and_" + androidId + "\\d{4}"));
		assertEquals(appId, call("andGetAppId"));
		assertEquals(Locale.getDefault().getLanguage(), call("andGetLanguage"));
		assertTrue(Long.parseLong(call("andGetTimeStart")) <= System.currentTimeMillis());
		// Version and build both answer 16; the version check test relies on a store version above
		// this.
		assertEquals("16", call("andGetAppVersion"));
		assertEquals("16", call("andGetAppBuild"));
		// The first-launch flag reads true only the first time, then false within the same run.
		assertEquals("true", call("andAppFirstLaunch"));
		assertEquals("false", call("andAppFirstLaunch"));
		assertEquals("", call("andGetAPNsId"));
		assertEquals("http://localhost:8766/", call("andGetURLNode"));
	}

	@Test
	public void storedValuesComeBack_andValuesNeverSetReadAsDefaults() throws Exception {
		launch();
		call("andSetUserBoolValue", obj("key", "sound", "value", "true"));
		call("andSetUserStringValue", obj("key", "name", "value", "Ana"));
		assertEquals("true", call("andGetUserBoolValue", obj("key", "sound")));
		assertEquals("Ana", call("andGetUserStringValue", obj("key", "name")));
		// A key never set reads as false for a bool and as an empty string for a string, not as
		// null.
		assertEquals("false", call("andGetUserBoolValue", obj("key", "never")));
		assertEquals("", call("andGetUserStringValue", obj("key", "never")));
	}

	@Test
	public void audioPlaysAndFollowsThePageAndTheActivity_aMissingFileLastsZero() throws Exception {
		launch();
		// Players are collected in creation order, so index 0 is the first player the app makes.
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// As on a device, a call in a state that does not allow it puts the player in its error state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(player);
		});
		assertEquals("{\"duration\":\"2\"}", call("andLoadAudio", "music,sfx/tone.wav,1"));
		// A missing asset answers a duration of zero and makes no player, which is why the player
		// for fx is at index 1.
		assertEquals("{\"duration\":\"0\"}", call("andLoadAudio", "gone,sfx/none.wav,0"));
		call("andLoadAudio", "fx,sfx/tone.wav,0");
		MediaPlayer music = players.get(0);
		MediaPlayer fx = players.get(1);

		// The third argument asks for looping, so music both plays and loops.
		call("andPlayAudio", "music,sfx/tone.wav,true,1");
		assertTrue(music.isPlaying() && music.isLooping());
		call("andSetVolumeAudio", "music,0.5,1");
		assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);
		call("andPauseAudio", "music,1");
		assertFalse(music.isPlaying());
		call("andResumeAudio", "music,1");
		assertTrue(music.isPlaying());

		// Pausing the activity pauses playing audio, and resuming restarts the same player without
		// any page call.
		controller.pause();
		assertFalse(music.isPlaying());
		controller.resume();
		assertTrue(music.isPlaying());
		call("andPlayAudio", "fx,sfx/tone.wav,false,0");
		assertTrue(fx.isPlaying());
		call("andStopAudio", "music,1");
		assertFalse(music.isPlaying());
		// A stopped player has to be prepared again before start, or the emulated player enters
		// its error state; playing music again after this stop checks that.
		controller.pause().resume();
		call("andPlayAudio", "music,sfx/tone.wav,true,1");
		assertTrue(music.isPlaying());
	}
}
