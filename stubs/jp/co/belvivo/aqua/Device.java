/*
 * Stand-in for the phone that the app runs on, for the start and the tests: Robolectric's device,
 * set up as a phone has it (normal permissions granted, a battery state, external storage mounted,
 * Google Play's stand-in installed and no Google Play services, Adjust offline so that nothing reaches its servers), and the
 * page's side of the WebView: a shadow that records every URL the app loads into it.
 */
package jp.co.belvivo.aqua;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Device {

	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The URL is recorded and passed to Robolectric's shadow, which runs no script and
			// fetches no page, unlike Android's WebView, which loads the page or evaluates a
			// javascript: URL in it.
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	/** Sets the device up before the activity is built; answers Google Play's stand-in. */
	public static GooglePlay setUp(boolean withGooglePlay) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No Google Play services: Adjust's bind for the advertising id fails, as on such a phone
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		Adjust.setOfflineMode(true);
		RecordingWebView.loaded.clear();
		return withGooglePlay ? GooglePlay.install() : null;
	}

	/** Passes one message to the app as the page does, answers a purchase screen it opens, waits until quiet. */
	public static void deliver(MainActivity activity, GooglePlay googlePlay, String message) throws Exception {
		activity.messageCallback(message);
		settle();
		if (googlePlay != null && googlePlay.answerPurchaseScreen(activity)) {
			settle();
		}
	}

	/**
	 * Runs the main looper, animations included, until the app is quiet: billing answers come
	 * from the helper's own threads.
	 */
	public static void settle() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int quiet = 0; quiet < 3; ) {
			looper.idleFor(Duration.ofSeconds(10));
			Thread.sleep(10);
			quiet = looper.isIdle() && !billingBusy() ? quiet + 1 : 0;
		}
	}

	private static boolean billingBusy() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("jp.co.belvivo.aqua.util.IabHelper")) return true;
			}
		}
		return false;
	}
}
