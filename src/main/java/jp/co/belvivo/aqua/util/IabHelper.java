/*
 * Binds Google Play's billing service and answers the app's billing calls. startSetup must succeed
 * first, because it is the only place that sets mSetupDone, and service() refuses every later call
 * until it is set. Inventory queries and consumption each run on a new thread and hand their
 * answer to the main thread through post, which drops it once dispose has run. A purchase spans
 * two calls: launchPurchaseFlow stores mRequestCode and mPurchaseListener, and
 * handleActivityResult matches the result by that code and hands it to the stored listener.
 * verifyPurchase decides which purchases are taken into the Inventory or reported as bought.
 */
package jp.co.belvivo.aqua.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Google Play's In-app Billing protocol, version 3, for the app: binds the billing service,
 * queries products and owned items, starts the purchase screen, reads its result and consumes
 * items. A purchase is taken only when its signature verifies against the app's public key.
 * Queries and consumption run off the main thread; every answer comes on the main thread.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	// Google Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes, for failures that Google Play does not answer
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Together with -1001 above, these codes count down by one to -1005 with no gaps.
	 * getResponseDesc names them by that order, so a new code belongs at -1006, with its name
	 * added at the end of getResponseDesc's local list.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Passed on every service call. startSetup accepts the service only if it answers OK for this
	 * version and the inapp type.
	 */
	static final int API_VERSION = 3;
	/**
	 * Only this type is checked at setup and queried for owned items and details.
	 * launchPurchaseFlow takes its item type from the caller instead.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	// Google Play answers the details of at most 20 skus a call
	static final int SKU_DETAILS_BATCH = 20;

	/**
	 * The application context, so the helper holds no Activity, and bind and unbind go through the
	 * same context.
	 */
	private final Context mContext;
	/**
	 * Decoded again on every verifyPurchase call. A value that is not valid base64 makes every
	 * verification fail.
	 */
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Written on the main thread by setup, disconnect and dispose, and read by service() on the
	 * worker threads, hence volatile.
	 */
	private volatile boolean mSetupDone = false;
	/**
	 * Set once by dispose and never cleared. From then on onServiceConnected does nothing and post
	 * drops every answer, so a later startSetup on this helper never calls its listener.
	 */
	private volatile boolean mDisposed = false;
	/**
	 * True only when bindService succeeded; dispose unbinds only then.
	 */
	private boolean mBound = false;
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set only just before a buy screen is started; handleActivityResult claims only results that
	 * carry this code.
	 */
	private int mRequestCode;
	/**
	 * Held from launchPurchaseFlow until handleActivityResult or a failed launch clears it, so one
	 * purchase result reaches a listener at most once.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The listener is called on the main thread. It runs synchronously before this method returns
	 * when Play's service is missing or will not bind; otherwise onServiceConnected calls it, and
	 * calls it again on each later reconnection.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, service() refuses every call until onServiceConnected runs
				// again and re-checks support.
				mService = null;
				mSetupDone = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, and the listener is not
				// called.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any other code, including -1001 from a failed call, leaves setup undone, so
				// every later call fails in service().
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone
						? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, so only the app with that package can answer the
		// bind.
		intent.setPackage("com.android.vending");
		// When no service matches, bindService is never tried. If either check fails, mBound stays
		// false, so dispose will not unbind.
		if (!mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				&& mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mBound = true;
			return;
		}
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable on device."));
	}

	public void dispose() {
		logDebug("Disposing.");
		// Set first, so that answers already queued by post are dropped from here on.
		mDisposed = true;
		mSetupDone = false;
		if (mBound) {
			mContext.unbindService(mServiceConn);
			mBound = false;
		}
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	/**
	 * Owned items are queried first. Details are queried only if that succeeded and
	 * querySkuDetails is true; moreSkus is read only then and must then be non-null. The listener
	 * always receives the Inventory, holding whatever was added before any failure.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
									final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(inv, moreSkus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory: " + e.getMessage());
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult answer = result;
				post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(answer, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread, and getBuyIntent is a blocking call to the service. On success
	 * the answer comes later through handleActivityResult. On any failure the listener is called
	 * before this method returns, with a null Purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
								   OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen starts, because its result can only be matched against
				// them.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
				// An empty fill-in intent and zero flag values, so the PendingIntent is sent as
				// Google Play built it.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item.");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow: " + e.getMessage());
		}
		// Cleared so that a later result with the same request code finds no listener waiting.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Reads the result of the purchase screen. Returns false for a request that the helper did not start.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		// A null Intent counts as a bad response. Otherwise the code is read from its extras,
		// where a missing code means OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		logDebug("Purchase result: " + resultCode + ", response: " + getResponseDesc(response));
		Purchase purchase = null;
		IabResult result;
		// The checks run in this order, and the first one that fails decides the code. For
		// example, Play answers OK but resultCode is not RESULT_OK gives -1005. OK and RESULT_OK
		// with data whose signature does not verify gives -1003.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
		} else if (purchaseData == null || dataSignature == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature.");
		} else if (!verifyPurchase(purchaseData, dataSignature)) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		} else {
			try {
				purchase = new Purchase(purchaseData, dataSignature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		// Taken and cleared before the call, so a listener that starts a new flow keeps the new
		// listener it stored.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		// True even when no listener was waiting, because the request code matched.
		return true;
	}

	/**
	 * Consumes by the purchase's token. The Inventory is not touched; a caller removes the item
	 * itself with Inventory.erasePurchase.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e.getMessage());
				}
				final IabResult answer = result;
				post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, answer);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads owned inapp items page by page into inv. A non-OK code or a malformed bundle ends the
	 * query with that result, but the items already added stay in inv.
	 */
	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Both lists are required and must pair up index by index; a mismatch fails the whole
			// query.
			if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			for (int i = 0; i < dataList.size(); i++) {
				// An item that fails verification is logged and left out, but the query still
				// succeeds.
				if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification FAILED, not taken: " + dataList.get(i));
				}
			}
			// A missing or empty token ends the loop; a non-empty one fetches the next page with
			// it.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Asks in batches of SKU_DETAILS_BATCH. For 45 skus: indexes 0–19, 20–39 and 40–44, so three
	 * calls. An empty list makes no call and succeeds.
	 */
	private IabResult querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
			Bundle query = new Bundle();
			// The subList view is copied into a new ArrayList, because putStringArrayList takes an
			// ArrayList.
			query.putStringArrayList("ITEM_ID_LIST",
					new ArrayList<String>(skus.subList(from, Math.min(from + SKU_DETAILS_BATCH, skus.size()))));
			Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = getResponseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			}
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			// Skus that Play does not know are absent from the list, so hasDetails is how a caller
			// tells them apart.
			if (list == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
			}
			for (String json : list) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Reads mService once into a local, so a disconnect or dispose between the check and the
	 * return cannot hand back null. Failing as a RemoteException lets each caller's existing catch
	 * report it as -1001.
	 */
	private IInAppBillingService service() throws RemoteException {
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			throw new RemoteException("Billing is not set up.");
		}
		return service;
	}

	/** Checks purchase data against its signature (SHA1withRSA) with the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		// An empty or null signature fails without any crypto work.
		if (TextUtils.isEmpty(signature)) return false;
		try {
			// Any failure, such as a key or signature that is not valid base64 or a key that is
			// not RSA, is caught below and counts as not verified.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers these exact bytes, so the data must be the string exactly as
			// Play sent it.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	/** Hands an answer to the main thread, unless the helper is disposed by then. */
	private void post(final Runnable answer) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Checked when the answer runs, not when it is queued, so an answer queued just
				// before dispose is still dropped.
				if (!mDisposed) answer.run();
			}
		});
	}

	private static int getResponseCode(Bundle b) {
		if (b == null) return IABHELPER_BAD_RESPONSE;
		// Google Play may leave the code out, or send it as a long
		Object o = b.get("RESPONSE_CODE");
		// A missing code counts as OK. A Long such as 7L gives 7. Any non-number value, such as a
		// String, gives -1002.
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	static String getResponseDesc(int code) {
		String[] play = ("OK/User canceled/Service unavailable/Billing unavailable/Item unavailable/"
				+ "Developer error/Error/Item already owned/Item not owned").split("/");
		String[] local = ("Remote exception/Bad response/Verification failed/Send intent failed/"
				+ "User cancelled").split("/");
		if (code >= 0 && code < play.length) return code + ":" + play[code];
		// Accepts -1001 through -1005. For example, -1003 gives index -1001 − (−1003) = 2, so
		// "-1003:Verification failed". Play's code 7 gives "7:Item already owned". Anything else,
		// such as 9 or -1006, gives ":Unknown".
		if (code <= IABHELPER_REMOTE_EXCEPTION && code > IABHELPER_REMOTE_EXCEPTION - local.length) {
			return code + ":" + local[IABHELPER_REMOTE_EXCEPTION - code];
		}
		return code + ":Unknown";
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
