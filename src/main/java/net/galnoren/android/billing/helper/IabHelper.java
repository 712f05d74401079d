/*
 * Binds the store's in-app billing service and uses it for setup, owned-item queries and
 * purchases. startSetup must come first: until its connection callback sets _service, queries and
 * purchases answer IABHELPER_NOT_SET_UP. A purchase spans two calls: launchPurchaseFlow stores the
 * request code and listener, and the activity's result must then be passed to
 * handleActivityResult, which clears the listener before reporting. Owned items and bought items
 * both pass through verify before they reach a listener, and dispose unbinds and clears the shared
 * state.
 */
package net.galnoren.android.billing.helper;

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
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import com.android.vending.billing.IInAppBillingService;

/**
 * In-app billing (version 3) through the store's billing service: setup, the owned items and
 * purchases. Every purchase is accepted only when its signature verifies with the app's public
 * key; without a key nothing verifies. No method declares a checked exception: failures come back
 * as an IabResult.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes come from this helper itself and stay below zero so they never collide with
	 * the service's response codes.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_NOT_SET_UP = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Passed to every service call, so the service answers by the rules of billing API version 3.
	 */
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context _context;
	private final String _publicKey;
	private boolean _debug = false;
	private IInAppBillingService _service = null;
	private ServiceConnection _connection = null;
	/**
	 * Together with _purchaseListener, this marks the single pending purchase; a second launch
	 * before the first result overwrites both.
	 */
	private int _purchaseRequestCode = -1;
	private OnIabPurchaseFinishedListener _purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey) {
		// The application context ties the binding to the application rather than to the caller's
		// activity.
		_context = context.getApplicationContext();
		_publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		_debug = enable;
	}

	/**
	 * Binds the store's billing service; the listener hears whether in-app billing is available.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Making the intent explicit means only the store's package can answer the bind.
		intent.setPackage("com.android.vending");
		_connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface gives null for a null binder, which is reported as unavailable.
				_service = IInAppBillingService.Stub.asInterface(binder);
				if (_service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Only in-app support is checked; any non-zero code is passed on unchanged as
					// the result's response.
					final int response = _service.isBillingSupported(API_VERSION, _context.getPackageName(),
							ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing is not supported."));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service error: " + e));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				_service = null;
			}
		};
		boolean bound = false;
		try {
			bound = _context.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			debug("bindService: " + e);
		}
		// When the bind fails or throws, the listener is told at once, on the caller's thread.
		// Clearing _connection keeps dispose from unbinding a service that was never bound.
		if (!bound) {
			_connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Reads the owned items (in-app and subscriptions) on a worker thread; the listener is called
	 * on the main thread. Items whose signature does not verify are left out and the result is
	 * then a failure.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Tied to the main looper, so the listener runs on the main thread whichever thread calls
		// this.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				if (_service == null) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
				} else {
					// Both item types fill the same inventory. An in-app failure wins; otherwise
					// the subscription result decides. For example, in-app OK and subs
					// VERIFICATION_FAILED gives a failure while the inventory still holds every
					// verified item of both types.
					result = queryPurchases(inventory, ITEM_TYPE_INAPP);
					final IabResult subs = queryPurchases(inventory, ITEM_TYPE_SUBS);
					if (result.isSuccess()) {
						result = subs;
					}
				}
				final IabResult finalResult = result;
				main.post(new Runnable() {
					@Override
					public void run() {
						// The inventory is handed over even on failure, holding whatever verified
						// items were added.
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory, String itemType) {
		try {
			final Bundle answer = _service.getPurchases(API_VERSION, _context.getPackageName(), itemType, null);
			// A bundle without RESPONSE_CODE counts as IABHELPER_BAD_RESPONSE.
			final int response = answer.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Could not read the owned items.");
			}
			final ArrayList<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			final ArrayList<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are paired by index, so unequal sizes are rejected before any item is
			// added.
			if (data == null || signatures == null || data.size() != signatures.size()) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bad list of owned items.");
			}
			boolean verified = true;
			// A failed signature skips only that item; the loop goes on, so valid items are still
			// added while the result reports failure.
			for (int i = 0; i < data.size(); i++) {
				if (verify(data.get(i), signatures.get(i))) {
					// A JSONException from Purchase falls into the catch below as
					// IABHELPER_REMOTE_EXCEPTION; items added earlier stay in the inventory.
					inventory.addPurchase(new Purchase(data.get(i)));
				} else {
					debug("signature check failed: " + data.get(i));
					verified = false;
				}
			}
			return verified ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory read.")
					: new IabResult(IABHELPER_VERIFICATION_FAILED, "A purchase failed its signature check.");
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service error: " + e);
		}
	}

	/**
	 * Asks the store to sell sku; the listener hears the outcome (through handleActivityResult
	 * when the store's page was shown).
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (_service == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
			return;
		}
		try {
			final Bundle answer = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, itemType,
					extraData);
			final int response = answer.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null);
				return;
			}
			// A missing BUY_INTENT throws at getIntentSender and is reported through the generic
			// catch.
			final PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
			// Stored before the store page opens so that handleActivityResult can match its
			// answer.
			_purchaseRequestCode = requestCode;
			_purchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Could not open the store."), null);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service error: " + e),
					null);
		}
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, "");
	}

	/**
	 * The store page's answer to a purchase; false when requestCode is not the pending purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False lets the caller handle its other activity results itself.
		if (_purchaseListener == null || requestCode != _purchaseRequestCode) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = _purchaseListener;
		// Cleared before the listener runs, so a repeated result is ignored and a listener that
		// starts a new purchase keeps its own registration.
		_purchaseListener = null;
		// Every resultCode other than RESULT_OK, including cancellation, is reported as
		// USER_CANCELED.
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled."),
					null);
			return true;
		}
		// Unlike queryPurchases, a missing RESPONSE_CODE counts as OK here; the data and signature
		// then decide.
		final int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
		} else if (purchaseData == null || !verify(purchaseData, signature)) {
			listener.onIabPurchaseFinished(
					new IabResult(IABHELPER_VERIFICATION_FAILED, "The purchase failed its signature check."), null);
		} else {
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase done."),
						new Purchase(purchaseData));
			} catch (Exception e) {
				// Purchase data that parses badly is reported as IABHELPER_BAD_RESPONSE.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * Unbinds the billing service.
	 */
	public void dispose() {
		if (_connection != null) {
			try {
				_context.unbindService(_connection);
			} catch (IllegalArgumentException e) {
				debug("unbindService: " + e);
			}
		}
		_connection = null;
		_service = null;
		// Dropping the pending listener makes a late result return false.
		_purchaseListener = null;
	}

	/**
	 * Whether signature is the SHA1withRSA signature of data under the app's public key.
	 */
	private boolean verify(String data, String signature) {
		// With no key or no signature, nothing verifies, so every purchase is refused.
		if (_publicKey == null || _publicKey.length() == 0 || signature == null || signature.length() == 0) {
			return false;
		}
		try {
			// The key is a Base64 X.509 public key, decoded again on each call.
			final PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT)));
			final Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the JSON exactly as received, so the string
			// must not be reformatted before checking.
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Bad Base64, a bad key or any other error counts as unverified.
			debug("verify: " + e);
			return false;
		}
	}

	private void debug(String message) {
		// Output appears only after enableDebugLogging(true).
		if (_debug) {
			Log.d(TAG, message);
		}
	}
}
