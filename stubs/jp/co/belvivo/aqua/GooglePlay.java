/*
 * Stand-in for Google Play's In-app Billing service (version 3) and its purchase screen, which are
 * a billing service and not rebuilt. It keeps the small catalogue of stubs/catalogue.json and the
 * items owned, and answers each call from them. Its purchase screen answers unpaid (cancelled);
 * only a test's own call to payNextPurchase() makes it answer paid, and then without a valid
 * signature, as it holds no Google key.
 */
package jp.co.belvivo.aqua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GooglePlay extends IInAppBillingService.Stub {
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
	// Not a signature by any key: the stand-in holds none
	static final String NO_SIGNATURE = Base64.encodeToString("no Google key".getBytes(), Base64.NO_WRAP);

	private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
	private final Map<String, JSONObject> owned = new LinkedHashMap<>();
	private boolean payNext;
	private int orders;
	private ShadowActivity.IntentSenderRequest answered;

	/** Installs the stand-in into the Robolectric device, where the billing bind intent reaches it. */
	public static GooglePlay install() throws Exception {
		GooglePlay play = new GooglePlay();
		JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8));
		for (int i = 0; i < items.length(); i++) {
			play.catalogue.put(items.getJSONObject(i).getString("productId"), items.getJSONObject(i));
		}
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), name, play);
		return play;
	}

	/** A test's own call: the next purchase screen answers paid. */
	public synchronized void payNextPurchase() {
		payNext = true;
	}

	/** Answers the purchase screen that the activity opened last, if not answered yet. */
	public boolean answerPurchaseScreen(Activity activity) throws JSONException {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == answered) return false;
		answered = request;
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		Intent result = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		synchronized (this) {
			if (payNext) {
				payNext = false;
				orders++;
				String sku = screen.getStringExtra("sku");
				JSONObject purchase = new JSONObject()
						.put("orderId", "GPA.0000-" + orders)
						.put("packageName", screen.getStringExtra("packageName"))
						.put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0)
						.put("developerPayload", screen.getStringExtra("developerPayload"))
						.put("purchaseToken", "token-" + orders);
				owned.put(sku, purchase);
				resultCode = Activity.RESULT_OK;
				result.putExtra("RESPONSE_CODE", OK)
						.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
						.putExtra("INAPP_DATA_SIGNATURE", NO_SIGNATURE);
			} else {
				result.putExtra("RESPONSE_CODE", USER_CANCELED);
			}
		}
		shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, result);
		return true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" answers OK, so asking about "subs" gives BILLING_UNAVAILABLE in this stub,
		// unlike Google Play, which supports subscriptions from version 3 of the billing API.
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) details.add(catalogue.get(sku).toString());
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) return response(ITEM_UNAVAILABLE);
		if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	/**
	 * The type and continuationToken arguments are ignored in this stub: every owned item comes
	 * back in one bundle with no INAPP_CONTINUATION_TOKEN, unlike Google Play, which lists only
	 * purchases of the type asked and can split a long list over several calls.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (Map.Entry<String, JSONObject> item : owned.entrySet()) {
			skus.add(item.getKey());
			data.add(item.getValue().toString());
			signatures.add(NO_SIGNATURE);
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> item : owned.entrySet()) {
			if (item.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(item.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
