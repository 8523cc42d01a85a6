/*
 * Drives MainActivity in Robolectric by feeding it the page's JSON messages and reading back the
 * javascript: URLs it loads into the WebView. Device prepares the phone and records those URLs.
 * send turns each new URL into a JSONObject, and answer expects exactly one. Each test starts a
 * fresh activity, with or without Google Play's billing service, and checks the page interface,
 * splash, billing, storage, preferences, device state and lifecycle.
 */
package jp.co.belvivo.aqua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingWebView.class)
public class MainActivityTest {
	static final String GEM = "jp.co.belvivo.aqua.gem100";
	/**
	 * Asks about three skus; the third is expected back among the invalids.
	 */
	static final String LIST = "{\"code\":100,\"hash\":\"p\",\"skuList\":[\"" + GEM + "\",\"jp.co.belvivo.aqua.gem500\",\"no.such.sku\"]}";
	static final String BUY = "{\"code\":101,\"hash\":\"q\",\"sku\":\"" + GEM + "\",\"count\":1,\"userId\":\"u1\"}";
	static final String STANDBY = "{\"code\":2,\"hash\":\"s\",\"appId\":\"1\",\"appName\":\"aqua\",\"appVersion\":\"1.0.4\",\"userId\":\"u1\"}";

	/**
	 * Null when started without Google Play; Device.deliver then answers no purchase screen.
	 */
	GooglePlay googlePlay;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	private void start(boolean withGooglePlay) throws Exception {
		googlePlay = Device.setUp(withGooglePlay);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Device.settle();
	}

	/** Sends one message as the page does; answers the page's calls that followed, parsed. */
	private List<JSONObject> send(String message) throws Exception {
		List<String> loaded = Device.RecordingWebView.loaded;
		// Only URLs loaded after this point belong to the message being sent.
		int from = loaded.size();
		Device.deliver(activity, googlePlay, message);
		List<JSONObject> calls = new ArrayList<>();
		for (String url : loaded.subList(from, loaded.size())) {
			// Takes the quoted argument and strips one backslash from each escaped pair. For
			// example, javascript:native.x('{"message":"it\'s"}') gives {"message":"it's"} with
			// call "javascript:native.x".
			String body = url.substring(url.indexOf("('") + 2, url.lastIndexOf("')"));
			// read as the page's JS string literal: each backslash escapes the character after it
			calls.add(new JSONObject(body.replaceAll("\\\\(.)", "$1")).put("call", url.substring(0, url.indexOf('('))));
		}
		return calls;
	}

	private JSONObject answer(String message) throws Exception {
		List<JSONObject> calls = send(message);
		assertEquals(1, calls.size());
		return calls.get(0);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private WebView webView() {
		return activity.findViewById(R.id.screen_main);
	}

	@Test
	public void startLoadsThePageServesTheInterfaceAndSetsUpBilling() throws Exception {
		start(true);
		// The first URL the activity loads is the game page, carrying the app version.
		assertEquals("https://app.game-client.example/iolite/client/native.html?v=1.0.4", Device.RecordingWebView.loaded.get(0));
		assertSame(activity, shadowOf(webView()).getJavascriptInterface("android"));
		// No alert at start with Google Play present, unlike the test started without it.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void splashLiftsTheBackgroundOnceCautionEndedAndGameIsStandingBy() throws Exception {
		start(true);
		// After start has settled, the logo and caution are gone, but the background stays until
		// the game reports standby.
		assertEquals(View.GONE, visibility(R.id.logo_image));
		assertEquals(View.GONE, visibility(R.id.caution_image));
		assertEquals(View.VISIBLE, visibility(R.id.logo_background));
		assertEquals(0, answer(STANDBY).getInt("status"));
		assertEquals(View.GONE, visibility(R.id.logo_background));

		// standby before the caution has ended: the background lifts when it ends
		googlePlay = Device.setUp(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Called directly without settling, so the caution has not ended yet; the answer is not
		// read.
		activity.messageCallback(STANDBY);
		assertEquals(View.VISIBLE, visibility(R.id.logo_background));
		Device.settle();
		assertEquals(View.GONE, visibility(R.id.logo_background));
	}

	@Test
	public void linkFilterOpensNoPageOfAnotherHost() throws Exception {
		start(true);
		WebViewClient client = shadowOf(webView()).getWebViewClient();
		// False lets the WebView load the URL; true stops it. Both another host and plain http on
		// the same host are stopped.
		assertFalse(client.shouldOverrideUrlLoading(webView(), "https://app.game-client.example/iolite/client/top.html"));
		assertTrue(client.shouldOverrideUrlLoading(webView(), "https://elsewhere.example/iolite/client/native.html"));
		assertTrue(client.shouldOverrideUrlLoading(webView(), "http://app.game-client.example/"));
	}

	@Test
	public void messageTestEchoesTheMessage() throws Exception {
		start(true);
		JSONObject answer = answer("{\"code\":1,\"hash\":\"a\",\"message\":\"it's\"}");
		assertEquals("a", answer.getString("hash"));
		assertEquals(0, answer.getInt("status"));
		assertEquals("it's", answer.getJSONObject("result").getString("message"));
		// Quotes, a backslash and a newline must survive the app's escaping and send's unescaping
		// unchanged.
		String quoted = "say \"hi\" to C:\\dir\nbye";
		answer = answer(new JSONObject().put("code", 1).put("hash", "q").put("message", quoted).toString());
		assertEquals(quoted, answer.getJSONObject("result").getString("message"));
	}

	@Test
	public void screenshotIsSavedAndRegisteredOrAlertsWhenStorageIsNotWritable() throws Exception {
		start(true);
		// registerPhotoAlbum is expected to add the saved file to the media store, as checked
		// below.
		String shot = "{\"code\":3,\"hash\":\"h\",\"saveImage\":true,\"registerPhotoAlbum\":true,\"image\":"
				+ "\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\"}";
		assertEquals(0, answer(shot).getInt("status"));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "jp.co.belvivo.aqua").listFiles();
		assertEquals(1, saved.length);
		// The file name is screenshot_ followed by 14 digits.
		assertTrue(saved[0].getName().matches("screenshot_\\d{14}\\.png") && saved[0].length() > 0);
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		assertEquals(saved[0].getAbsolutePath(), inserts.get(0).getContentValues().getAsString("_data"));

		// With storage unmounted the answer is still status 0, but an alert naming the app is
		// shown.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(0, answer(shot).getInt("status"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains("Aqua"));
	}

	@Test
	public void resetWebViewClearsEverythingReloadsAndReplaysTheSplash() throws Exception {
		start(true);
		answer(STANDBY);
		CookieManager.getInstance().setCookie("https://app.game-client.example", "session=1");
		// A reset loads no answer, clears the disk cache and cookies, reloads once and shows the
		// splash background again.
		assertEquals(0, send("{\"code\":7,\"hash\":\"r\",\"clear\":3}").size());
		assertTrue(shadowOf(webView()).didClearCacheIncludeDiskFiles());
		assertNull(CookieManager.getInstance().getCookie("https://app.game-client.example"));
		assertEquals(1, shadowOf(webView()).getReloadInvocations());
		assertEquals(View.VISIBLE, visibility(R.id.logo_background));
	}

	@Test
	public void productListAnswersProductsAndInvalids() throws Exception {
		start(true);
		JSONObject result = answer(LIST).getJSONObject("result");
		// Two of the three skus are known, so two products come back and the third is listed as
		// invalid.
		assertEquals(2, result.getJSONArray("products").length());
		JSONObject gem = result.getJSONArray("products").getJSONObject(0);
		assertEquals(GEM + "|100 Gems|inapp|A pouch of 100 gems.|¥120", gem.getString("sku") + "|" + gem.getString("title")
				+ "|" + gem.getString("type") + "|" + gem.getString("description") + "|" + gem.getString("price"));
		assertEquals("[\"no.such.sku\"]", result.getJSONArray("invalids").toString());
	}

	@Test
	public void buyOpensThePurchaseScreenAndUnpaidFails() throws Exception {
		start(true);
		answer(LIST);
		List<JSONObject> calls = send(BUY);
		// Three calls: the buy message's own answer with 0, the purchase result 1003, and then a
		// payment status change with status 2.
		assertEquals(3, calls.size());
		assertEquals(0, calls.get(0).getInt("status"));
		assertEquals(1003, calls.get(1).getInt("status"));
		assertEquals("javascript:native.didChangePaymentStatus", calls.get(2).getString("call"));
		assertEquals(2, calls.get(2).getInt("status"));
	}

	@Test
	public void buyIsRefusedBeforeTheListAndWhenPaidWithoutValidSignature() throws Exception {
		start(true);
		// Buying before any product list is refused with 1000.
		assertEquals(1000, answer(BUY).getInt("status"));

		answer(LIST);
		// Even after payNextPurchase, the purchase fails signature verification, so the result is
		// still 1003.
		googlePlay.payNextPurchase();
		List<JSONObject> calls = send(BUY);
		assertEquals(1003, calls.get(1).getInt("status"));
		assertTrue(calls.get(1).getString("message").contains("Signature verification failed"));
		assertEquals(2, calls.get(2).getInt("status"));
		// the store reports the item owned; its purchase does not verify, so it is not taken
		answer(LIST);
		assertNull(activity.productList.getPurchase(GEM));
	}

	@Test
	public void withoutBillingServiceStartAlertsAndListFails() throws Exception {
		start(false);
		// Without the billing service, start shows an alert, and the product list answers 1002.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: アプリ内課金"));
		assertEquals(1002, answer(LIST).getInt("status"));
	}

	@Test
	public void transactionsAreListedAndClosed() throws Exception {
		start(true);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// Both sets start with t1 and t2. Closing t1 with code 102 removes it from the list that
		// code 103 answers, while the receipt from code 104 still has two entries.
		sp.edit().putStringSet("finalizingTransaction", new HashSet<>(Arrays.asList("t1", "t2")))
				.putStringSet("purchasedTransaction", new HashSet<>(Arrays.asList("t1", "t2"))).apply();
		assertEquals(2, answer("{\"code\":103,\"hash\":\"f\"}").getJSONObject("result").getJSONArray("list").length());
		assertEquals(0, answer("{\"code\":102,\"hash\":\"c\",\"transactionId\":\"t1\",\"token\":\"abc123\",\"revenue\":1.2,\"currency\":\"JPY\"}").getInt("status"));
		assertEquals("[\"t2\"]", answer("{\"code\":103,\"hash\":\"f\"}").getJSONObject("result").getJSONArray("list").toString());
		assertEquals(2, answer("{\"code\":104,\"hash\":\"r\"}").getJSONObject("result").getJSONArray("receipt").length());
	}

	@Test
	public void userNoticesAreSavedAndDeleted() throws Exception {
		start(true);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(0, answer("{\"code\":200,\"hash\":\"a\",\"noticeCode\":\"n1\"}").getInt("status"));
		assertEquals(0, answer("{\"code\":200,\"hash\":\"b\",\"noticeCode\":\"n2\"}").getInt("status"));
		assertEquals(0, answer("{\"code\":201,\"hash\":\"c\",\"noticeCode\":\"n1\"}").getInt("status"));
		// Saving n1 and n2 and then deleting n1 leaves only n2. Code 202 empties the set, and a
		// save without noticeCode answers 3.
		assertEquals(new HashSet<>(Arrays.asList("n2")), sp.getStringSet("userNotice", null));
		assertEquals(0, answer("{\"code\":202,\"hash\":\"d\"}").getInt("status"));
		assertTrue(sp.getStringSet("userNotice", null).isEmpty());
		assertEquals(3, answer("{\"code\":200,\"hash\":\"e\"}").getInt("status"));
	}

	@Test
	public void batteryAndNetworkStateAreAnswered() throws Exception {
		start(true);
		// Device.setUp's battery of level 40 on scale 50 gives 80 and "charging". The broadcast
		// below, 10 on 50 discharging, gives 20 and "unplugged".
		assertEquals("{\"value\":80,\"status\":\"charging\"}", answer("{\"code\":900,\"hash\":\"b\"}").getJSONObject("result").toString());
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals("{\"value\":20,\"status\":\"unplugged\"}", answer("{\"code\":900,\"hash\":\"b\"}").getJSONObject("result").toString());
		// Robolectric's default active network is answered as wwan, no network as disconnect, and
		// an ethernet network with status 99.
		assertEquals("wwan", answer("{\"code\":901,\"hash\":\"n\"}").getJSONObject("result").getString("status"));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("disconnect", answer("{\"code\":901,\"hash\":\"n\"}").getJSONObject("result").getString("status"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(99, answer("{\"code\":901,\"hash\":\"n\"}").getInt("status"));
	}

	@Test
	public void adjustEventsAreTracked() throws Exception {
		start(true);
		assertEquals(0, answer("{\"code\":1000,\"hash\":\"e\",\"token\":\"abc123\",\"type\":0,\"params\":{}}").getInt("status"));
		// Type 1 carries revenue, currency and transactionId in params; type 0 carries none. Both
		// are expected to answer 0.
		assertEquals(0, answer("{\"code\":1000,\"hash\":\"e\",\"token\":\"abc123\",\"type\":1,"
				+ "\"params\":{\"revenue\":1.5,\"currency\":\"JPY\",\"transactionId\":\"t1\"}}").getInt("status"));
	}

	@Test
	public void errorsAnswerMissingParameterUnknownCodeAndLowMemory() throws Exception {
		start(true);
		// A missing code or a missing required parameter answers 3; an unknown code such as 5
		// answers 4.
		assertEquals(3, answer("{\"hash\":\"x\"}").getInt("status"));
		assertEquals(3, answer("{\"code\":1,\"hash\":\"x\"}").getInt("status"));
		assertEquals(4, answer("{\"code\":5,\"hash\":\"x\"}").getInt("status"));
		// Low memory pushes an unsolicited call with status 98, found as the last loaded URL.
		activity.onLowMemory();
		Device.settle();
		List<String> loaded = Device.RecordingWebView.loaded;
		assertTrue(loaded.get(loaded.size() - 1).contains("\"status\":98"));
	}

	@Test
	public void lifecycleKeepsTheScreenOnWhileShownAndDisposesBilling() throws Exception {
		start(true);
		int flags = activity.getWindow().getAttributes().flags;
		// The keep-screen-on flag is set while resumed and cleared by pause. Destroy clears
		// mHelper and leaves exactly one unbound service connection.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		controller.pause();
		flags = activity.getWindow().getAttributes().flags;
		assertFalse((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		controller.stop().destroy();
		assertNull(activity.mHelper);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
