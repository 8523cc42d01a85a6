/*
 * Runs a full-screen WebView game page and answers its JavaScript requests with native services:
 * billing, screenshots, cache reset, stored lists, battery, network and attribution events. The
 * page sends JSON to messageCallback; receiveRequest checks its "code", maps it through
 * MESSAGE_CODE and dispatches to a request method, which usually ends in a response method that
 * returns an envelope through sendMessageFromNativeToWebView to native.receiveMessage. Billing
 * runs through IabHelper and three listener fields, with the pending request JSON held in the
 * running*RequestOrder fields; payment outcomes go separately to native.didChangePaymentStatus.
 * Transaction ids and notice codes persist as string sets in the default SharedPreferences. A
 * splash chain of logo and caution fades covers the page, and its white background lifts only
 * after both the caution fade has ended and GAME_STANDBY has arrived.
 */
package jp.co.belvivo.aqua;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.belvivo.aqua.util.IabHelper;
import jp.co.belvivo.aqua.util.IabResult;
import jp.co.belvivo.aqua.util.Inventory;
import jp.co.belvivo.aqua.util.Purchase;
import jp.co.belvivo.aqua.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	// Debug tag, for logging
	static final String TAG = "Aqua";

	// インゲーム課金用定数
	static final int RC_PURCHASE = 10000;

	// Game Service用定数
	static final int RC_GAME_LOGIN = 10001;
	static final int RC_LEADERBOARD_UI = 10002;
	static final int RC_ACHIEVEMENT_UI = 10003;

	// url document
	static int clearLevel = 0;
	/**
	 * Base page URL; buildWebView loads it with a query string appended, and its scheme and host
	 * decide which navigations isAppUrl keeps inside the WebView.
	 */
	private String url = "https://app.game-client.example/iolite/client/native.html";
	/**
	 * These four are copied from the GAME_STANDBY request and stay empty strings until one
	 * arrives.
	 */
	private String appId = "";
	private String appName = "";
	private String appVersion = "";
	private String userId = "";

	// Interface items
	IabHelper mHelper = null;
	/**
	 * Inventory from the last successful product query; paymentRequest refuses to buy while it is
	 * null, and the consume listener erases purchases from it.
	 */
	Inventory productList = null;
	/**
	 * Sticky battery intent, read once in onCreate and read again on every getBatteryInfo call.
	 */
	Intent batteryStatus = null;
	ConnectivityManager networkStatus = null;

	// View items
	private WebView myWebView = null;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it touch views on the UI
	 * thread; JavaScript bridge calls arrive on a separate thread and must not touch views
	 * directly.
	 */
	private Handler mainThreadHandler = null;
	/**
	 * Together with endShowCaution, these are the two conditions for lifting the splash
	 * background; whichever side sets its flag second calls hideLogoBackground, and both sides do
	 * this under the activity's lock.
	 */
	private boolean gameStandby = false;
	private boolean endShowCaution = false;

	// Running JSONObject Items
	JSONObject runningProductsRequestOrder = null;
	/**
	 * One slot per kind of store call: the async listener replies to whichever request was stored
	 * here last, then clears it.
	 */
	JSONObject runningPurchaseRequestOrder = null;

	/**
	 * Modal message with a single OK button; used for billing setup failure and the storage
	 * permission hint.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initStorage runs before any request handler can read the preference sets, and
		// buildWebView must exist before showLogo's background covers it.
		super.onCreate(savedInstanceState);

		// Adjustの計測準備
		launchAdjust();

		// レイアウトを設定
		setContentView(R.layout.activity_main);

		// Bound to the looper of the thread running onCreate, which is the main thread.
		mainThreadHandler = new Handler();

		initStorage();
		buildWebView();

		// ロゴとキャプションを表示する
		showLogo();
		// Throws a RuntimeException when the package name has neither prefix, which ends activity
		// creation.
		startStoreService();

		IntentFilter intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver, registerReceiver subscribes nothing and returns the last sticky
		// battery broadcast.
		batteryStatus = registerReceiver(null, intentfilter);
		networkStatus = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	}

	/**
	 * Starts the attribution SDK with the token from resources, in production mode with verbose
	 * logging; it must run before onResume calls Adjust.onResume.
	 */
	private void launchAdjust() {
		String appToken = getString(R.string.adjust_token);
		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(this, appToken, environment);
		config.setLogLevel(LogLevel.VERBOSE);

		Adjust.onCreate(config);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//アプリ起動時間の計測
		Adjust.onResume();

		// No title bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Applied again on every resume because leaving and returning to the activity can
			// reset the system UI flags set in buildWebView.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			);
			// Puts key and touch focus back on the game page.
			myWebView.requestFocus(View.FOCUS_DOWN);
		}

		// Keeps the screen on only while in the foreground; onPause clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	//アプリ終了時間の計測
	@Override
	protected void onPause() {
		// サスペンド認証を解除
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onPause();
		Adjust.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing nulls mHelper, which is what the billing listeners check in order to ignore
		// callbacks that arrive late.
		stopStoreService();
	}

	@Override
	public void onLowMemory() {
		try {
			// A null request gives the envelope the hash "unknown", so the page gets it as an
			// unsolicited warning; a JSONException here is ignored.
			sendErrorFromNativeToWebView(null, ERROR_CODE.MEMORY_WARNING, "メモリ警告発生");
		} catch (JSONException e) {
		}
		super.onLowMemory();
	}


	/**
	 * First step of the splash chain; each step posts to the main handler and starts the next one
	 * from onAnimationEnd. With the fixed times, the logo fades in for 900 ms, holds 800 and fades
	 * out 900, then the caution waits 1000, fades in 900, holds 1400 and fades out 900, so
	 * endShowCaution is set about 6800 ms after this call.
	 */
	private void showLogo() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// backgroundはWebViewの表示をブロックする
				ImageView background = findViewById(R.id.logo_background);
				// Opaque white background is what hides the WebView while the page loads; only
				// hideLogoBackground removes it.
				background.setVisibility(View.VISIBLE);
				background.setBackgroundColor(Color.WHITE);

				// ロゴ画像を付け替えてフェードインアニメーションをする
				ImageView logoImage = findViewById(R.id.logo_image);
				logoImage.setVisibility(View.INVISIBLE);
				logoImage.setImageResource(R.drawable.bg_top_hexa);

				// フェードインアニメーション適用
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(logoImage, "alpha", 0, 1);
				fadeIn.setDuration(900);
				fadeIn.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						hideLogo();
					}
				});
				fadeIn.start();
				logoImage.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Holds the logo for 800 ms, fades it out over 900 ms, then removes it from layout with GONE
	 * before starting the caution step.
	 */
	private void hideLogo() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageView logoImage = findViewById(R.id.logo_image);
				// フェードアウトアニメーション適用
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(logoImage, "alpha", 1, 0);
				fadeOut.setDuration(900);
				fadeOut.setStartDelay(800);
				fadeOut.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						findViewById(R.id.logo_image).setVisibility(View.GONE);
						showCaution();
					}
				});
				fadeOut.start();
			}
		});
	}

	/**
	 * The caution image stays INVISIBLE through the 1000 ms start delay, and onAnimationStart
	 * shows it once alpha is being driven from 0, so it does not flash at full opacity during the
	 * delay.
	 */
	private void showCaution() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageView cautionImage = findViewById(R.id.caution_image);
				cautionImage.setVisibility(View.INVISIBLE);
				cautionImage.setImageResource(R.drawable.bg_top_caution);

				// フェードインアニメーション適用
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(cautionImage, "alpha", 0, 1);
				fadeIn.setDuration(900);
				fadeIn.setStartDelay(1000);
				fadeIn.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						hideCaution();
					}

					@Override
					public void onAnimationStart(Animator animation) {
						findViewById(R.id.caution_image).setVisibility(View.VISIBLE);
					}
				});
				fadeIn.start();
			}
		});
	}

	/**
	 * Last splash step; its end callback closes the handshake with requestGameStandby.
	 */
	private void hideCaution() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageView cautionImage = findViewById(R.id.caution_image);
				// フェードアウトアニメーション適用
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(cautionImage, "alpha", 1, 0);
				fadeOut.setDuration(900);
				fadeOut.setStartDelay(1400);
				fadeOut.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						findViewById(R.id.caution_image).setVisibility(View.GONE);
						// Same lock as requestGameStandby: if standby came first the background
						// lifts here; otherwise endShowCaution tells requestGameStandby to lift it
						// when it arrives.
						synchronized (MainActivity.this) {
							if (gameStandby) {
								hideLogoBackground();
							}
							endShowCaution = true;
						}
					}
				});
				fadeOut.start();
			}
		});
	}

	/**
	 * Used only by resetWebView to cover the reloading page again; the background is made VISIBLE
	 * first because hideLogoBackground left it GONE, then fades from transparent to opaque after
	 * 700 ms.
	 */
	private void showLogoBackground() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// backgroundはWebViewの表示をブロックする
				ImageView background = findViewById(R.id.logo_background);
				background.setVisibility(View.VISIBLE);

				// フェードインアニメーション適用
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(background, "alpha", 0, 1);
				fadeIn.setDuration(500);
				fadeIn.setStartDelay(700);
				fadeIn.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
					}
				});
				fadeIn.start();
			}
		});
	}

	/**
	 * Fades the background out over 500 ms after a 700 ms delay, then sets it GONE so it no longer
	 * lies over the WebView.
	 */
	private void hideLogoBackground() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// backgroundはWebViewの表示をブロックする
				ImageView background = findViewById(R.id.logo_background);
				// フェードアウトアニメーション適用
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(background, "alpha", 1, 0);
				fadeOut.setDuration(500);
				fadeOut.setStartDelay(700);
				fadeOut.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						findViewById(R.id.logo_background).setVisibility(View.GONE);
					}
				});
				fadeOut.start();
			}
		});
	}

	/**
	 * Store service related methods.
	 */
	private void initStorage() {
		// 共有変数が保存されているかチェック
		Boolean save = false;
		// Seeds each of the four string sets as empty when absent. addFinalizingTransactionList
		// and removeFinalizingTransactionList read with a null default and skip all work on null,
		// so without this seeding a finished purchase would not be recorded.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		Set set = sp.getStringSet("finalizingTransaction", null);
		if (set == null) {
			set = new HashSet<String>();
			editor.putStringSet("finalizingTransaction", set);
			save = true;
		}
		set = sp.getStringSet("deferredTransaction", null);
		if (set == null) {
			set = new HashSet<String>();
			editor.putStringSet("deferredTransaction", set);
			save = true;
		}
		set = sp.getStringSet("purchasedTransaction", null);
		if (set == null) {
			set = new HashSet<String>();
			editor.putStringSet("purchasedTransaction", set);
			save = true;
		}
		set = sp.getStringSet("userNotice", null);
		if (set == null) {
			set = new HashSet<String>();
			editor.putStringSet("userNotice", set);
			save = true;
		}
		// Writes only when at least one set was missing; apply updates memory at once and writes
		// to disk in the background.
		if (save) {
			editor.apply();
		}
	}

	private void startStoreService() {
		// Some sanity checks to see if they've updated the sample code with the real public key.
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmHhYbiuMGR1B8Jhr3FHTEcF2xCPmhx+57lJik2lhHqJZsIU11GRCs7bGUYDI3b/2ZwNQBcVRQ+B6bU3twmy+DhRtaQPXMKOqAWg27FdDPTSLanSmklyoHXvV2/u8Y4RPFEZ1cp2NS8CA9vFouYmms+3mcIzl8NOq29La2zNv9YQuV9cCaMDdt4wMBu9a5ifIzwRFR+/PeoU4h2iuSNbByfAEIAgapmu6Yg8DamRQQZLqO7gNh0l7mYGuBzeqHhE8alJgdlKUVWVWhnVYuRy8GXj6JXwx0rgzlk4wxcPiZ9Mjl/Z5QTB4nevYtgMegjUy0hy6m6iK8biPqjzfVP4UqwIDAQAB";
		if (base64EncodedPublicKey.contains("GOOGLE")) {
			throw new RuntimeException(
					"Please put your app's public key in MainActivity.java. " +
							"See README.");
		}
		// The billing helper is created only for package names with one of these two prefixes; any
		// other package throws below.
		if (getPackageName().startsWith("net.oratta") || getPackageName().startsWith("jp.co.belvivo")) {
			// /////////////////////////////////////////////////////
			// StoreService用の処理
			// 初回起動時の処理に必要
			// /////////////////////////////////////////////////////
			// compute your public key and store it in base64EncodedPublicKey
			mHelper = new IabHelper(this, base64EncodedPublicKey);

			// Helper debug logging stays on in every build.
			mHelper.enableDebugLogging(true);

			// Ask the Google Play app on the device about the various supported features.
			// Do this only once in your app; if you are using several instances of IabHelper,
			// calling startSetup() multiple times may cause bugs in some devices.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// Failure shows a dialog and success only logs; nothing is sent to the page in
					// either case.
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						alert("Error: アプリ内課金のサービス開始に失敗しました: " + result);
					} else {
						// Hooray, IAB is fully set up!
						if (mHelper != null) {
							Log.d(TAG, "アプリ内課金のサービス開始");
						}
					}
				}
			});
		} else {
			throw new RuntimeException("パッケージ名が不正です。");
		}
	}

	/**
	 * Called from onDestroy; safe to call twice because mHelper is nulled after dispose.
	 */
	private void stopStoreService() {
		// /////////////////////////////////////////////////////
		// StoreService用の処理
		// サービスのdestroy
		// /////////////////////////////////////////////////////
		// およびサービスが処理終了になる際に呼び出される処理
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * WebView related methods.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void buildWebView() {
		// Guard so the page is built and loaded once per activity instance. The layout is inflated
		// again inside, replacing the hierarchy set in onCreate before the WebView is looked up.
		if (myWebView == null) {


			// Immersive sticky full screen on KitKat and later; older versions get only the
			// window's full-screen flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().getDecorView().setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} else {
				getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// レイアウトを設定
			setContentView(R.layout.activity_main);

			// ウェブビューのセットアップ
			myWebView = findViewById(R.id.screen_main);

			// Both overloads route to isAppUrl: returning true cancels the navigation, so links to
			// another scheme or host are dropped, not handed to another app. The
			// WebResourceRequest form is used from API 24 and the String form before it.
			myWebView.setWebViewClient(new WebViewClient() {
				@TargetApi(Build.VERSION_CODES.N)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					// 外部サイトを開かないようにする
					return !isAppUrl(request.getUrl());
				}

				@SuppressWarnings("deprecation")
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// 外部サイトを開かないようにする
					return !isAppUrl(Uri.parse(url));
				}
			});

			myWebView.setWebChromeClient(new WebChromeClient() {
			});

			// Exposes this activity to page scripts as the object android; on API 17 and later
			// only methods annotated with JavascriptInterface, here messageCallback, can be
			// called.
			myWebView.addJavascriptInterface(this, "android");
			WebSettings webSettings = myWebView.getSettings();
			// JavaScript, DOM storage, the database API and the app cache are all on for the game
			// page, and media may start playing without a user gesture.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setAppCacheEnabled(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setMediaPlaybackRequiresUserGesture(false);

			myWebView.loadUrl(url + "?v=1.0.4");

			// フォーカスをウェブビューに持ってく
			myWebView.requestFocus(View.FOCUS_DOWN);
		}
	}

	/**
	 * True only when scheme and host match the base URL, ignoring case; port, path and query are
	 * not compared. For example, the same host over http is rejected, and a URI with no host is
	 * rejected because equalsIgnoreCase(null) is false.
	 */
	private boolean isAppUrl(Uri target) {
		Uri base = Uri.parse(url);
		return target != null
				&& base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost());
	}

	/**
	 * Level 1 clears only the in-memory cache, 2 also deletes cache files on disk, and 3 also
	 * deletes web storage and all cookies; any other value, such as 0 or 5, only reloads.
	 * Afterwards the splash restarts with both handshake flags cleared, so the background waits
	 * for a new GAME_STANDBY.
	 */
	private void resetWebView(int clear) {
		clearLevel = clear;
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (clearLevel) {
					case 1: {
						myWebView.clearCache(false);
						break;
					}
					case 2: {
						myWebView.clearCache(true);
						break;
					}
					case 3: {
						myWebView.clearCache(true);
						WebStorage.getInstance().deleteAllData();
						// Strictly after Lollipop, so API 22 and up use the async removeAllCookies
						// with flush, while API 21 and older go through CookieSyncManager.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
							CookieManager.getInstance().removeAllCookies(null);
							CookieManager.getInstance().flush();
						} else {
							CookieSyncManager syncManager = CookieSyncManager.createInstance(
									getApplicationContext());
							syncManager.startSync();
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							cookieManager.removeSessionCookie(); // remove session Cookies
							syncManager.stopSync();
							syncManager.sync();
						}
						break;
					}
					default: {
						break;
					}
				}

				// Any load in progress is stopped before reloading so the page starts over from
				// the cleared state.
				myWebView.stopLoading();
				myWebView.reload();

				endShowCaution = false;
				gameStandby = false;
				// ロゴとキャプションを表示する
				showLogo();
				showLogoBackground();
			}
		});
	}

	/**
	 * Only the purchase request code is handled; the helper parses the result and reports through
	 * mPurchaseFinishedListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// super
		super.onActivityResult(requestCode, resultCode, data);

		// 実行中のHelperがnullでなければ
		switch (requestCode) {
			case RC_PURCHASE: {
				if (mHelper != null) {
					// Pass on the activity result to the helper for handling
					if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
						// not handled, so handle it ourselves (here's where you'd
						// perform any handling of activity results not related to in-app
						// billing...
						super.onActivityResult(requestCode, resultCode, data);
					} else {
						Log.d(TAG, "onActivityResult handled by IABUtil.");
					}
					// The pending purchase request is dropped once the helper has returned,
					// whether or not it handled the result.
					runningPurchaseRequestOrder = null;
				}
				break;
			}
		}
	}


	/**
	 * JavaScript communications ----------------------------------------------------------- *
	 * 受信処理
	 * WebViewの生成、破棄
	 * 処理の受け取り及び返答
	 */
	@JavascriptInterface
	public void messageCallback(String body) {
		// Runs on the WebView's bridge thread. Malformed JSON is only printed and gets no reply,
		// so the page never learns of that message.
		try {
			JSONObject message = new JSONObject(body);
			receiveRequest(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the reply envelope {hash, status, request, message, result}; echoing the request's
	 * hash lets the page match the reply to its call. If building fails, the preset body with
	 * status "2", equal to JSON_ERROR, is sent instead.
	 */
	private void sendMessageFromNativeToWebView(JSONObject request, final ERROR_CODE status, JSONObject data, String desc) {
		// データ付きでメッセージを返す
		String body = "{\"hash\":\"unknown\",\"status\":\"2\",\"message\":\"レスポンスの生成に失敗しました\",\"request\":null,\"result\":null}";
		String origin = "unknown";
		try {
			// 呼び出し元を格納
			if (request != null && request.has("hash")) {
				origin = request.getString("hash");
			}
			// JSONObjectの生成
			JSONObject json = new JSONObject();
			json.put("hash", origin);
			json.put("status", status.getInt());
			json.put("request", request);
			// org.json's put with a null value removes the key, so a null desc or data leaves
			// "message" or "result" out of the envelope instead of sending null.
			json.put("message", desc);
			json.put("result", data);
			body = json.toString();
		} catch (JSONException e) {
			// body remains
		}
		// シングルクォートで囲んだJS文字列から抜け出さず、JSONのエスケープも残るようにエスケープする
		final String response = body.replace("\\", "\\\\").replace("'", "\\'");
		// loadUrl must run on the UI thread, while callers run on the bridge thread or in billing
		// callbacks.
		runOnUiThread(new Runnable() {
			public void run() {
				myWebView.loadUrl("javascript:native.receiveMessage('" + response + "');");
			}
		});
	}

	/**
	 * Error reply with no result key, since data is null.
	 */
	private void sendErrorFromNativeToWebView(JSONObject request, final ERROR_CODE status, String desc) throws JSONException {
		// データなしでメッセージを返す
		sendMessageFromNativeToWebView(request, status, null, desc);
	}

	/**
	 * Checks only that each key is present, not its type, and stops at the first missing one,
	 * sending a single PARAM_ERROR that names it. With ("sku","count") and sku missing, only sku
	 * is reported; callers return on false without replying again.
	 */
	private boolean validateRequest(JSONObject request, String ...params) throws JSONException {
		for (int loop = 0; loop < params.length; loop++) {
			if (!request.has(params[loop])) {
				sendErrorFromNativeToWebView(request, ERROR_CODE.PARAM_ERROR, "パラメータが存在しません: " + params[loop]);
				return false;
			}
		}
		return true;
	}

	/**
	 * Decodes base64 image bytes to a bitmap and, if save is set, writes it as PNG to a folder
	 * named after the package on external storage; capture also adds the file to the media store
	 * by its path. Returns null only when writing fails; when storage is unavailable it shows a
	 * hint and still returns the bitmap.
	 */
	private Bitmap screenshot(String base64, boolean save, boolean capture) {
		byte[] decodedByte = Base64.decode(base64, Base64.DEFAULT);
		final Bitmap screenshot = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		if (save) {
			if (isExternalStorageWritable() && isExternalStorageReadable()) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				File mediaStorage = null;
				try {
					// A failed mkdir is not checked here; opening the stream below then fails and
					// the method returns null.
					mediaStorage = new File(path + "/" + getPackageName());
					if (!mediaStorage.exists()) {
						mediaStorage.mkdir();
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				FileOutputStream fos = null;
				try {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					// Names are stamped to the second with yyyyMMddHHmmss, so two saves within the
					// same second share a name and the later one overwrites the earlier.
					File filePath = new File(mediaStorage, "screenshot_" + dateFormat.format(new Date()) + ".png");
					fos = new FileOutputStream(filePath);
					screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
					if (capture) {
						// ContentValues設定
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
						values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
						// The raw "_data" column carries the absolute file path, which is how the
						// media store row points at the written file.
						values.put("_data", filePath.getAbsolutePath());
						// コンテントリゾルバに登録
						getApplicationContext().getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 保存できなかった
					return null;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				alert("「設定」→「インストールアプリ」→" + getString(R.string.app_name) + "の「権限」でストレージを有効にしてください。");
			}
		}
		return screenshot;
	}

	/**
	 * Writable only when state is MEDIA_MOUNTED; the readable check below also accepts read-only
	 * mounts.
	 */
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the request for mGotInventoryListener and copies its skuList into a Java list; the
	 * query runs asynchronously with details requested, and the reply comes from the listener.
	 */
	private void validateProductIdentifiers(JSONObject request) throws JSONException {
		runningProductsRequestOrder = request;
		JSONArray productIds = request.getJSONArray("skuList");
		List<String> skuList = new ArrayList<String>();
		for (int i = 0; i < productIds.length(); i++) {
			skuList.add(productIds.getString(i));
		}
		mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
	}

	/**
	 * Requires a product list loaded first. If the inventory already holds an unconsumed purchase
	 * for the sku, it is consumed instead of bought, and only didChangePaymentStatus reports the
	 * outcome. Otherwise the purchase flow starts with userId as the last argument, and a success
	 * reply is sent at once; the purchase outcome arrives later through the listeners.
	 */
	private void paymentRequest(JSONObject request, String sku, String userId) throws JSONException {
		if (productList == null) {
			// 商品リストがまだ初期化されていない場合
			sendErrorFromNativeToWebView(request, ERROR_CODE.PRODUCT_LIST_UNLOAD, "商品リストが取得されていません");
		} else {
			Purchase purchase = productList.getPurchase(sku);
			if (purchase != null) {
				// 商品IDが既存の場合
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else {
				// 新規の購入を受け付ける
				runningPurchaseRequestOrder = request;
				mHelper.launchPurchaseFlow(this, sku, "inapp", RC_PURCHASE, mPurchaseFinishedListener, userId);
				responseBuyProductItem(request);
			}
		}
	}
	boolean verifyDeveloperPayload(Purchase p) {
//		TODO:不正ハッキング対策のために API の実装が必要
		return true;
	}

	/**
	 * Payment outcomes go to native.didChangePaymentStatus, not receiveMessage; callers pass 1
	 * after a successful consume and 2 on any failure. count is always 1 and errorCode always 0.
	 * With a null purchase only those three keys are sent, and "receipt" carries the purchase
	 * signature.
	 */
	private void pushPaymentStatus(Purchase purchase, int status) throws JSONException {
		String body = "{\"hash\":\"unknown\",\"status\":\"2\",\"message\":\"レスポンスの生成に失敗しました\",\"request\":null,\"result\":null}";
		try {
			JSONObject json = new JSONObject();
			json.put("status", status);
			json.put("count", 1);
			json.put("errorCode", 0);
			if (purchase != null) {
				json.put("sku", purchase.getSku());
				json.put("transactionId", purchase.getOrderId());
				json.put("transactionDate", purchase.getPurchaseTime());
				json.put("receipt", purchase.getSignature());
				json.put("developerPayload", purchase.getDeveloperPayload());
				json.put("paymentData", purchase.getOriginalJson());
				json.put("purchaseState", purchase.getPurchaseState());
				json.put("purchaseToken", purchase.getToken());
			}
			body = json.toString();
		} catch (JSONException e) {
			// body remains.
		}
		// シングルクォートで囲んだJS文字列から抜け出さず、JSONのエスケープも残るようにエスケープする
		final String response = body.replace("\\", "\\\\").replace("'", "\\'");
		runOnUiThread(new Runnable() {
			public void run() {
				myWebView.loadUrl("javascript:native.didChangePaymentStatus('" + response + "');");
			}
		});
	}

	/**
	 * An id that is not in the finalizing set is ignored, and the page still gets a success reply.
	 */
	private void closePaymentTransaction(JSONObject request, String transactionId) throws JSONException {
		// 未完了の取引から除去
		removeFinalizingTransactionList(transactionId);
		responseClosePurchase(request);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null) return;
			// Is it a failure?
			if (result.isFailure()) {
				try {
					sendErrorFromNativeToWebView(runningProductsRequestOrder, ERROR_CODE.PRODUCT_LIST_GET_FAILURE, "商品リストが取得されていません");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				runningProductsRequestOrder = null;
				return;
			} else {
				try {
					JSONArray products = new JSONArray();
					JSONArray invalids = new JSONArray();
					JSONArray skuList = runningProductsRequestOrder.getJSONArray("skuList");
					for (int i = 0; i < skuList.length(); i++) {
						String sku = skuList.getString(i);
						if (inventory.hasDetails(sku)) {
							SkuDetails product = inventory.getSkuDetails(sku);
							JSONObject object = new JSONObject();
							object.put("sku", product.getSku());
							object.put("title", product.getTitle());
							object.put("type", product.getType());
							object.put("description", product.getDescription());
							object.put("price", product.getPrice());
							products.put(object);
						} else {
							invalids.put(sku);
						}
					}
					productList = inventory;
					responseGetProductItemList(runningProductsRequestOrder, products, invalids);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			runningProductsRequestOrder = null;
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failure or a rejected payload sends an error reply to the stored purchase request plus
		// status 2; purchase may be null here, which pushPaymentStatus accepts. Every other
		// purchase is consumed at once, so each item can be bought again.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			try {
				if (result.isFailure()) {
					sendErrorFromNativeToWebView(runningPurchaseRequestOrder, ERROR_CODE.PURCHASE_FAILURE, "決済中にエラーが発生しました: " + result.getMessage());
					runningPurchaseRequestOrder = null;
					pushPaymentStatus(purchase, 2);
					return;
				}
				if (!verifyDeveloperPayload(purchase)) {
					sendErrorFromNativeToWebView(runningPurchaseRequestOrder, ERROR_CODE.ILLEGAL_PURCHASE, "決済時の割符が一致しません: " + purchase.getSku());
					runningPurchaseRequestOrder = null;
					pushPaymentStatus(purchase, 2);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 消費アイテムの場合は……
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Called for both the new-purchase and the already-owned paths. On success the order id is
		// recorded as finalizing and purchased before status 1 is pushed; the finalizing entry
		// stays until CLOSE_PAYMENT_TRANSACTION removes it.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			//　商品リストから商品を除去
			productList.erasePurchase(purchase.getSku());

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				// 未完了の取引を保存
				addFinalizingTransactionList(purchase.getOrderId());
				// JavaScriptを介してwebViewに通知
				try {
					pushPaymentStatus(purchase, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Handle error
				try {
					pushPaymentStatus(purchase, 2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Copies the stored set into a list; element order follows the hash set and is not stable.
	 */
	private ArrayList<String> getFinalizingTransactionList() {
		// 取引中の商品リストを返す
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Set<String> list = sp.getStringSet("finalizingTransaction", new HashSet<String>());
		return new ArrayList<String>(list);
	}

	private ArrayList<String> getPurchasedTransactionList() {
		// 購入済の商品リストを返す
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Set<String> list = sp.getStringSet("purchasedTransaction", new HashSet<String>());
		return new ArrayList<String>(list);
	}

	/**
	 * Adds the order id to the finalizing set and, if missing, to the purchased set. An id already
	 * finalizing returns at once without touching either set, and a missing finalizing set means
	 * nothing is written. Copies are written back because the platform forbids changing the set
	 * that getStringSet returns.
	 */
	private void addFinalizingTransactionList(String transactionId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Set<String> list = sp.getStringSet("finalizingTransaction", null);
		Set<String> purchased = sp.getStringSet("purchasedTransaction", null);
		if (list != null) {
			for (String item : list) {
				if (item.equals(transactionId)) {
					// 既に保存されている商品なのでキャンセルする
					return;
				}
			}
			// getStringSetの戻り値は直接変更せず、コピーを保存する
			list = new HashSet<String>(list);
			// 未処理の取引リストに追加
			list.add(transactionId);
			if (purchased != null) {
				purchased = new HashSet<String>(purchased);
				boolean add = true;
				for (String item : purchased) {
					if (item.equals(transactionId)) {
						add = false;
						break;
					}
				}
				if (add) {
					purchased.add(transactionId);
				}
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putStringSet("finalizingTransaction", list);
			editor.putStringSet("purchasedTransaction", purchased);
			editor.apply();
		}
	}

	/**
	 * Collects at most the one matching id and writes only when it was found, so removing an
	 * absent id does not write to storage.
	 */
	private void removeFinalizingTransactionList(String transactionId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Set<String> list = sp.getStringSet("finalizingTransaction", null);
		if (list != null) {
			Set<String> removes = new HashSet<String>();
			for (String item : list) {
				if (item.equals(transactionId)) {
					// トランザクションを削除する
					removes.add(transactionId);
				}
			}
			if (removes.size() > 0) {
				// 未処理の取引リストから除去
				Set<String> remaining = new HashSet<String>(list);
				remaining.removeAll(removes);
				SharedPreferences.Editor editor = sp.edit();
				editor.putStringSet("finalizingTransaction", remaining);
				editor.apply();
			}
		}
	}

	/**
	 * Adding a code that is already stored, or removing one that is absent, still rewrites the
	 * same set.
	 */
	private void updateUserNoticeList(String noticeCode, boolean add) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// getStringSetの戻り値は直接変更せず、コピーを保存する
		Set<String> list = new HashSet<String>(sp.getStringSet("userNotice", new HashSet<String>()));
		if (add) {
			list.add(noticeCode);
		} else {
			list.remove(noticeCode);
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putStringSet("userNotice", list);
		editor.apply();
	}

	/**
	 * Replaces the notice set with an empty one instead of removing the key, so later reads still
	 * find a set.
	 */
	private void removeAllUserNoticeList() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putStringSet("userNotice", new HashSet<String>());
		editor.apply();
	}

	/**
	 * Reads the sticky battery intent again on each call. Value is an integer percentage,
	 * level*100/scale, so level 45 of scale 50 gives 90. Both discharging and not charging map to
	 * "unplugged"; any other status gives "unknown", which the caller reports as SYSTEM_ERROR.
	 */
	private JSONObject getBatteryInfo() {
		JSONObject result = new JSONObject();
		batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		try {
			result.put("value", level * 100 / scale);
			switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					result.put("status", "charging");
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					result.put("status", "unplugged");
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					result.put("status", "full");
					break;
				default:
					result.put("status", "unknown");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * No active network, or one that is not connected, gives "disconnect"; Wi-Fi gives "wifi",
	 * mobile gives "wwan", and other types such as Ethernet give "unknown", which the caller
	 * reports as SYSTEM_ERROR.
	 */
	private JSONObject getNetworkInfo() {
		JSONObject result = new JSONObject();
		NetworkInfo activeInfo = networkStatus.getActiveNetworkInfo();
		try {
			if (activeInfo == null || !activeInfo.isConnected()) {
				result.put("status", "disconnect");
			} else {
				switch (activeInfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						result.put("status", "wifi");
						break;
					case ConnectivityManager.TYPE_MOBILE:
						result.put("status", "wwan");
						break;
					default:
						result.put("status", "unknown");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Type 1 sends a revenue event using revenue, currency and transactionId from params; any
	 * other type sends a plain event with the token. A missing param is only printed, and the
	 * caller still replies success.
	 */
	private void adjustEventTracker(String token, Integer type, JSONObject params) {
		if (type == 1) {
			try {
				adjustPaymentTracker(token, params.getDouble("revenue"), params.getString("currency"), params.getString("transactionId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Adjust.trackEvent(createEvent(token));
		}
	}

	/**
	 * The event carries revenue in the given currency, plus the order id taken from the
	 * transaction id.
	 */
	private void adjustPaymentTracker(String token, double revenue, String currency, String order) {
		AdjustEvent adjustEvent = createEvent(token);
		adjustEvent.setRevenue(revenue, currency);
		adjustEvent.setOrderId(order);
		Adjust.trackEvent(adjustEvent);
	}

	private AdjustEvent createEvent(String token) {
		return new AdjustEvent(token);
	}

	/* "JavaScript > [メッセージ送信] > Java" Handle-Receive-Massage-Flow
	 * 受け取った処理コードに基づいて処理を分けてリクエストを送信します。
	 * 下記の処理コード以外のリクエストに関しては、全て無効な通信要求として処理はエラーメッセージを返します。
	 *
	 * */
	private void receiveRequest(JSONObject request) {
		// A code with no matching enum, and the code 0 itself, become DEFAULT and fall into the
		// default branch, so the page gets CODE_ERROR naming DEFAULT; code 5, for example, is
		// reported that way. A JSONException from any handler is only printed and gets no reply.
		try {
			if (validateRequest(request, "code")) {
				// org.json's getInt also accepts a numeric string, so "code":"1" dispatches the
				// same as 1.
				MESSAGE_CODE msgCode = MESSAGE_CODE.getType(request.getInt("code"));
				if (msgCode == null) {
					msgCode = MESSAGE_CODE.DEFAULT;
				}
				switch (msgCode) {
					case MESSAGE_TEST: {
						requestMessageTest(request);
						break;
					}
					case GAME_STANDBY: {
						requestGameStandby(request);
						break;
					}
					case GET_SCREEN_SHOT: {
						requestScreenShot(request);
						break;
					}
					case RESET_WEBVIEW: {
						requestResetWebView(request);
						break;
					}
					case GET_PRODUCT_ITEM_DATA: {
						requestGetProductItemList(request);
						break;
					}
					case BUY_PRODUCT_ITEM:
						requestBuyProductItem(request);
						break;
					case CLOSE_PAYMENT_TRANSACTION: {
						requestClosePurchase(request);
						break;
					}
					case GET_RECEIPT: {
						requestGetReceipt(request);
						break;
					}
					case GET_FINALIZING_TRANSACTION_LIST: {
						requestGetFinalizingTransactionList(request);
						break;
					}
					case ADD_USER_NOTICE: {
						requestAddUserNotice(request);
						break;
					}
					case REMOVE_USER_NOTICE: {
						requestRemoveUserNotice(request);
						break;
					}
					case REMOVE_ALL_USER_NOTICE: {
						requestRemoveAllUserNotice(request);
						break;
					}
					case GET_BATTERY_INFO: {
						requestGetBatteryInfo(request);
						break;
					}
					case GET_NETWORK_INFO: {
						requestGetNetworkInfo(request);
						break;
					}
					case ADJUST_EVENT: {
						requestAdjustEvent(request);
						break;
					}
					default: {
						sendErrorFromNativeToWebView(request, ERROR_CODE.CODE_ERROR, "リクエストコードが存在しません: " + msgCode.toString());
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Echo check: replies with the message string the page sent.
	 */
	private void requestMessageTest (JSONObject request) throws JSONException {
		if (validateRequest(request, "message")) {
			responseMessageTest(request, request.getString("message"));
		}
	}

	private void responseMessageTest (JSONObject request, String message) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("message", message);
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, null);
	}

	/**
	 * Saves the page's identity fields, then under the activity lock lifts the background if the
	 * caution has already ended, replies, and marks standby so a later caution end lifts it
	 * instead.
	 */
	private void requestGameStandby (JSONObject request) throws JSONException {
		if (validateRequest(request, "appId", "appName", "appVersion", "userId")) {
			appId = request.getString("appId");
			appName = request.getString("appName");
			appVersion = request.getString("appVersion");
			userId = request.getString("userId");
			synchronized (this) {
				if (endShowCaution) {
					hideLogoBackground();
				}
				responseGameStandby(request);
				gameStandby = true;
			}
		}
	}

	private void responseGameStandby(JSONObject request) throws JSONException {
		JSONObject result = new JSONObject();
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, null);
	}

	/**
	 * Failure is reported only when saving was requested and screenshot returned null; when
	 * storage is unavailable the hint dialog appears, but the page still gets success.
	 */
	private void requestScreenShot (JSONObject request) throws JSONException {
		if (validateRequest(request, "image", "saveImage", "registerPhotoAlbum")) {
			if (screenshot(request.getString("image"), request.getBoolean("saveImage"), request.getBoolean("registerPhotoAlbum")) == null
					&& request.getBoolean("saveImage")) {
				sendErrorFromNativeToWebView(request, ERROR_CODE.SYSTEM_ERROR, "スクリーンショットの保存に失敗しました");
				return;
			}
			responseScreenShot(request);
		}
	}

	private void responseScreenShot(JSONObject request) throws JSONException {
		JSONObject result = new JSONObject();
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, null);
	}

	/**
	 * No reply is sent for a reset; the page reloads and begins again with GAME_STANDBY.
	 */
	private void requestResetWebView(JSONObject request) throws JSONException {
		if (validateRequest(request, "clear")) {
			resetWebView(request.getInt("clear"));
		}
	}

	private void requestGetProductItemList(JSONObject request) throws JSONException {
		if (validateRequest(request, "skuList")) {
			// Storeからプロダクトリストを取得する
			validateProductIdentifiers(request);
		}
	}

	private void responseGetProductItemList(JSONObject request, JSONArray productList, JSONArray invalidList) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("products", productList);
		result.put("invalids", invalidList);
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, null);
	}

	private void requestBuyProductItem(JSONObject request) throws JSONException {
		if (validateRequest(request, "sku", "count")) {
			// インゲーム決済を実行
			paymentRequest(request, request.getString("sku"), request.getString("userId"));
		}
	}

	private void responseBuyProductItem(JSONObject request) throws JSONException {
		JSONObject result = new JSONObject();
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, null);
	}

	/**
	 * Revenue is tracked only when token, revenue and currency are all present; the transaction
	 * then leaves the finalizing set either way.
	 */
	private void requestClosePurchase(JSONObject request) throws JSONException {
		if (validateRequest(request, "transactionId")) {
			if (request.has("token") && request.has("revenue") && request.has("currency")) {
				// adjust計測
				adjustPaymentTracker(request.getString("token"), request.getDouble("revenue"), request.getString("currency"), request.getString("transactionId"));
			}
			closePaymentTransaction(request, request.getString("transactionId"));
		}
	}

	private void responseClosePurchase(JSONObject request) throws JSONException {
		JSONObject result = new JSONObject();
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, null);
	}

	/**
	 * No parameters needed; replies with the current finalizing ids under "list".
	 */
	private void requestGetFinalizingTransactionList(JSONObject request) throws JSONException {
		responseGetFinalizingTransactionList(request, getFinalizingTransactionList());
	}

	private void responseGetFinalizingTransactionList(JSONObject request, ArrayList<String> transactionList) throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray list = new JSONArray(transactionList);
		result.put("list", list);
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, "");
	}

	/**
	 * Replies with the purchased set under "receipt"; nothing in this class removes entries from
	 * that set.
	 */
	private void requestGetReceipt(JSONObject request) throws JSONException {
		// 購入済みの商品リストを返す
		responseGetReceipt(request, getPurchasedTransactionList());
	}

	private void responseGetReceipt(JSONObject request, ArrayList<String> transactionList) throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray list = new JSONArray(transactionList);
		result.put("receipt", list);
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, "");
	}

	private void requestAddUserNotice(JSONObject request) throws JSONException {
		if (validateRequest(request, "noticeCode")) {
			// ユーザー通知コードの保存
			updateUserNoticeList(request.getString("noticeCode"), true);
			responseAddUserNotice(request);
		}
	}

	private void responseAddUserNotice(JSONObject request) throws JSONException {
		JSONObject result = new JSONObject();
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, "");
	}

	private void requestRemoveUserNotice(JSONObject request) throws JSONException {
		if (validateRequest(request, "noticeCode")) {
			// ユーザー通知コードの削除
			updateUserNoticeList(request.getString("noticeCode"), false);
			responseRemoveUserNotice(request);
		}
	}

	private void responseRemoveUserNotice(JSONObject request) throws JSONException {
		JSONObject result = new JSONObject();
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, "");
	}

	private void requestRemoveAllUserNotice(JSONObject request) throws JSONException {
		// ユーザー通知コードの全削除
		removeAllUserNoticeList();
		responseRemoveAllUserNotice(request);
	}

	private void responseRemoveAllUserNotice(JSONObject request) throws JSONException {
		JSONObject result = new JSONObject();
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, "");
	}

	private void requestGetBatteryInfo(JSONObject request) throws JSONException {
		JSONObject data = getBatteryInfo();
		ERROR_CODE code = ERROR_CODE.SUCCESS;
		// A status of "unknown" still sends the data, but under SYSTEM_ERROR instead of SUCCESS.
		if (data == null || data.getString("status").equals("unknown")) {
			code = ERROR_CODE.SYSTEM_ERROR;
		}
		responseGetBatteryInfo(request, code, data);
	}

	private void responseGetBatteryInfo(JSONObject request, ERROR_CODE code, JSONObject data) throws JSONException {
		sendMessageFromNativeToWebView(request, code, data, "");
	}

	private void requestGetNetworkInfo(JSONObject request) throws JSONException {
		JSONObject data = getNetworkInfo();
		ERROR_CODE code = ERROR_CODE.SUCCESS;
		if (data == null || data.getString("status").equals("unknown")) {
			code = ERROR_CODE.SYSTEM_ERROR;
		}
		responseGetNetworkInfo(request, code, data);
	}

	private void responseGetNetworkInfo(JSONObject request, ERROR_CODE code, JSONObject data) throws JSONException {
		sendMessageFromNativeToWebView(request, code, data, "");
	}


	/**
	 * The reply is sent after tracking even when tracking failed inside adjustEventTracker.
	 */
	private void requestAdjustEvent(JSONObject request) throws JSONException {
		if (validateRequest(request, "token", "type", "params")) {
			adjustEventTracker(request.getString("token"), request.getInt("type"), request.getJSONObject("params"));
			responseAdjustEvent(request);
		}
	}

	private void responseAdjustEvent(JSONObject request) throws JSONException {
		JSONObject result = new JSONObject();
		sendMessageFromNativeToWebView(request, ERROR_CODE.SUCCESS, result, "");
	}

	// Enums
	protected enum ERROR_CODE {
		/**
		 * These numbers go out as the envelope's status; values between groups, such as 5 to 97,
		 * are unassigned.
		 */
		SUCCESS(0),
		UNKNOWN_ERROR(1),
		JSON_ERROR(2),
		PARAM_ERROR(3),
		CODE_ERROR(4),
		MEMORY_WARNING(98),
		SYSTEM_ERROR(99),
		PRODUCT_LIST_UNLOAD(1000),
		PRODUCT_NOT_FOUND(1001),
		PRODUCT_LIST_GET_FAILURE(1002),
		PURCHASE_FAILURE(1003),
		ILLEGAL_PURCHASE(1004),
		LOGIN_FAILED(2000),
		NO_SAVE_DATA(3000);

		private final int id;

		ERROR_CODE(int id) {
			this.id = id;
		}

		public int getInt() {
			return id;
		}

		/**
		 * Linear search over all constants; returns null for a number not listed, such as 5.
		 */
		public static ERROR_CODE getType(int p) {
			for (ERROR_CODE t : values()) {
				if (t.getInt() == p) {
					return t;
				}
			}
			return null;
		}
	}

	protected enum MESSAGE_CODE {
		/**
		 * Numbers the page sends as "code"; the shown gaps, such as 4 to 6, have no handler and so
		 * end in CODE_ERROR.
		 */
		DEFAULT(0),
		MESSAGE_TEST(1),
		GAME_STANDBY(2),
		GET_SCREEN_SHOT(3),
		RESET_WEBVIEW(7),
		GET_PRODUCT_ITEM_DATA(100),
		BUY_PRODUCT_ITEM(101),
		CLOSE_PAYMENT_TRANSACTION(102),
		GET_FINALIZING_TRANSACTION_LIST(103),
		GET_RECEIPT(104),
		ADD_USER_NOTICE(200),
		REMOVE_USER_NOTICE(201),
		REMOVE_ALL_USER_NOTICE(202),
		GET_BATTERY_INFO(900),
		GET_NETWORK_INFO(901),
		ADJUST_EVENT(1000);

		private final int id;

		MESSAGE_CODE(int id) {
			this.id = id;
		}

		public int getInt() {
			return id;
		}

		/**
		 * Returns null for an unlisted number, which receiveRequest maps to DEFAULT.
		 */
		public static MESSAGE_CODE getType(int p) {
			for (MESSAGE_CODE t : values()) {
				if (t.getInt() == p) {
					return t;
				}
			}
			return null;
		}
	}
}
