/*
 * Wraps Google Play's bound billing interface in callback-style calls. startSetup binds the
 * service and sets _setupDone only when in-app items are supported at version 3. Every other
 * public call checks that flag and fails with IABHELPER_NOT_SET_UP when it is false. Inventory
 * queries and consumes each run on a new thread and post their listener to the main looper.
 * Failures found before that thread starts are posted the same way. A purchase takes two steps:
 * launchPurchaseFlow stores the request code and listener, and the activity must hand its
 * onActivityResult to handleActivityResult, which verifies the signed data before building a
 * Purchase.
 */
package com.soldazo.journals.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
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

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3). Every purchase the store gives is
 * checked against the app's public key before it is handed on. Listeners are called on the main
 * thread; inventory queries and consumes run on a background thread.
 */
public class IabHelper {
	/**
	 * The negative IABHELPER_ codes below come from this class's own checks, not from the service.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_NOT_SET_UP = -1007;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	/**
	 * Only in-app items are handled, and every service call passes this type.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Kept as the application context so the helper holds no caller's Activity; bindService and
	 * unbindService both go through it.
	 */
	private Context _context;
	private String _publicKey;
	/**
	 * Every posted listener call lands on the main looper, whichever thread built the helper.
	 */
	private Handler _mainHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection _connection;
	/**
	 * Volatile because the background threads of queryInventoryAsync and consumeAsync read these
	 * while the main thread's connection callbacks write them.
	 */
	private volatile IInAppBillingService _service;
	private volatile boolean _setupDone = false;

	/**
	 * Set together by a successful launchPurchaseFlow; a non-null listener marks a purchase screen
	 * in flight.
	 */
	private int _purchaseRequestCode;
	private OnIabPurchaseFinishedListener _purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		_context = context.getApplicationContext();
		_publicKey = base64PublicKey;
	}

	/** Binds the billing service and checks that it supports in-app items at API version 3. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection callbacks run on the main thread, so setup normally finishes after
		// startSetup has returned; only a failed bind calls the listener from startSetup itself.
		_connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				_service = IInAppBillingService.Stub.asInterface(binder);
				// A null interface is reported the same way as a failed bind.
				if (_service == null) {
					listener.onIabSetupFinished(unavailable());
					return;
				}
				try {
					int response = _service.isBillingSupported(API_VERSION, _context.getPackageName(),
							ITEM_TYPE_INAPP);
					// Only RESULT_OK marks setup done; any other code, such as 3 for billing
					// unavailable, reaches the listener as the service gave it.
					_setupDone = response == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(response,
							_setupDone ? "Setup successful." : "In-app billing v3 is not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, every call fails with IABHELPER_NOT_SET_UP until startSetup
				// runs again.
				_setupDone = false;
				_service = null;
			}
		};

		// Setting the package limits the bind to the Play Store's own service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!_context.bindService(intent, _connection, Context.BIND_AUTO_CREATE)) {
			// Nulled so that dispose does not unbind a connection that was never bound.
			_connection = null;
			listener.onIabSetupFinished(unavailable());
		}
	}

	public void dispose() {
		_setupDone = false;
		// The null check lets dispose run more than once, or after a failed bind, without
		// unbinding.
		if (_connection != null)
			_context.unbindService(_connection);
		_connection = null;
		_service = null;
		// With the listener gone, a late handleActivityResult returns false.
		_purchaseListener = null;
	}

	/**
	 * Gives the owned purchases and, when querySkuDetails is true, the details of moreSkus that
	 * the store has.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The failure is posted rather than delivered at once, so this listener always runs on the
		// main thread after queryInventoryAsync has returned.
		if (!_setupDone) {
			final IabResult result = notSetUp();
			post(new Runnable() {
				public void run() {
					listener.onQueryInventoryFinished(result, null);
				}
			});
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				// The inventory reaches the listener even on failure, holding whatever was added
				// before the failure.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					// Product details are asked for only after the owned purchases were read
					// without error.
					if (result.isSuccess() && querySkuDetails)
						result = querySkuDetails(inv, moreSkus);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while querying the inventory.");
				} catch (JSONException e) {
					// Thrown by Purchase or SkuDetails when a JSON string does not parse or lacks
					// productId.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON in the inventory.");
				}
				final IabResult finalResult = result;
				post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// Paging: a null token asks for the first page, each reply may carry a token for the next,
		// and the loop stops when the token is null or empty.
		String continuationToken = null;
		do {
			Bundle owned = _service.getPurchases(API_VERSION, _context.getPackageName(),
					ITEM_TYPE_INAPP, continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing the owned items.");
			ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
			// The data and signature lists are paired by index, so lists of different lengths are
			// rejected.
			if (data == null || signatures == null || data.size() != signatures.size())
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bad list of owned items.");
			for (int i = 0; i < data.size(); i++) {
				// One bad signature fails the whole query, but purchases already added, including
				// those from earlier pages, stay in inv.
				if (!verifyPurchase(data.get(i), signatures.get(i)))
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
				// addPurchase keys by sku, so a later purchase of the same sku replaces an earlier
				// one.
				inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			}
			continuationToken = owned.getString(IInAppBillingService.INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continuationToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
	}

	private IabResult querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		// A null or empty list counts as success without calling the service.
		if (skus == null || skus.isEmpty())
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "No details asked.");
		Bundle query = new Bundle();
		// Copied because putStringArrayList takes only an ArrayList.
		query.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, new ArrayList<String>(skus));
		Bundle details = _service.getSkuDetails(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error querying product details.");
		ArrayList<String> list = details.getStringArrayList(IInAppBillingService.DETAILS_LIST);
		if (list == null)
			return new IabResult(IABHELPER_BAD_RESPONSE, "No product details list.");
		for (String json : list)
			inv.addSkuDetails(new SkuDetails(json));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details queried.");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				// Unlike queryInventoryAsync, this check runs on the background thread, and the
				// result is still posted to the main looper.
				if (!_setupDone) {
					result = notSetUp();
				} else {
					try {
						// The token comes from the purchase's JSON; if it is absent, optString
						// makes it an empty string.
						int response = _service.consumePurchase(API_VERSION, _context.getPackageName(),
								purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming.");
					}
				}
				final IabResult finalResult = result;
				post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the store for the buy screen of sku and starts it for result with requestCode; the
	 * answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult failure;
		if (!_setupDone) {
			failure = notSetUp();
		} else {
			try {
				Bundle buy = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku,
						ITEM_TYPE_INAPP, extraData);
				int response = getResponseCode(buy);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent buyIntent = buy.getParcelable(IInAppBillingService.BUY_INTENT);
					// Stored only once the buy intent came back OK, just before the screen starts;
					// if starting it throws, the catch below clears the listener again.
					_purchaseRequestCode = requestCode;
					_purchaseListener = listener;
					// Flags are 0 and no fill-in extras are added; the store's screen answers
					// through the activity's onActivityResult with this requestCode.
					act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				failure = new IabResult(response, "Unable to buy " + sku + ".");
			} catch (SendIntentException e) {
				_purchaseListener = null;
				failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
			} catch (RemoteException e) {
				failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while asking to buy.");
			}
		}
		final IabResult result = failure;
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	/**
	 * Answers false for any request code but the pending purchase's. Otherwise turns the result
	 * into an IabResult and Purchase for the purchase listener and answers true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes pass through, so the caller's onActivityResult can
		// handle them itself.
		if (_purchaseListener == null || requestCode != _purchaseRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = _purchaseListener;
		// Cleared before any listener call, so each purchase flow is answered once and a repeated
		// result with the same code returns false.
		_purchaseListener = null;

		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
			return true;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
			return true;
		}
		// A missing code is read as OK, so a reply that lacks one goes on to signature checking.
		int response = getResponseCode(data.getExtras());
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing the item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);
		// Verified before parsing, so data whose signature does not match never becomes a
		// Purchase.
		if (!verifyPurchase(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed."), null);
			return true;
		}
		// If the data is validly signed but does not parse, the listener gets
		// IABHELPER_BAD_RESPONSE instead.
		try {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."),
					new Purchase(purchaseData, signature));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
		}
		return true;
	}

	/** True only when signature is the SHA1withRSA signature of data by the app's key. */
	private boolean verifyPurchase(String data, String signature) {
		// An empty key, data string or signature fails at once, without any crypto work.
		if (TextUtils.isEmpty(_publicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature))
			return false;
		// The key is decoded and rebuilt on every call, and any decode or crypto exception counts
		// as not verified.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the exact string received, so data must be
			// passed as the store sent it, not re-serialized.
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature not verified [" + e.getMessage() + "]");
			return false;
		}
	}

	/** The store leaves the code out when it is OK, and may give it as an int or a long. */
	private static int getResponseCode(Bundle bundle) {
		// A null bundle or an absent key gives OK; for example, Integer 7 and Long 7L both give 7,
		// while a value that is not a Number also gives OK.
		Object code = bundle == null ? null : bundle.get(IInAppBillingService.RESPONSE_CODE);
		return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private static IabResult unavailable() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
	}

	private static IabResult notSetUp() {
		return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
	}

	/**
	 * All listener calls from background threads, and the early failures, reach the main looper
	 * through here.
	 */
	private void post(Runnable runnable) {
		_mainHandler.post(runnable);
	}
}
