package net.galnoren.android.tweecha.core.util;

import android.app.Activity;
import android.content.Context;

import net.galnoren.android.billing.BillingUtils;
import net.galnoren.android.billing.helper.IabHelper;
import net.galnoren.android.billing.helper.IabResult;
import net.galnoren.android.billing.helper.Inventory;
import net.galnoren.android.billing.helper.Purchase;
import net.galnoren.android.util.DialogUtils;

/**
 * Play billing of the Prime+ subscription.
 */
public final class TweechaBillingUtils {
	/**
	 * Set only from the billing service's inventory; false until it reports a Prime+ purchase.
	 */
	private static volatile boolean _primePlus = false;

	private TweechaBillingUtils() {
	}

	/**
	 * Whether billing has reported the Prime+ subscription. Must not ask TweechaPrimeUtils, which
	 * asks this.
	 */
	public static boolean isPrimePlus(Context context) {
		return _primePlus;
	}

	/**
	 * SKU of the Prime+ subscription.
	 */
	public static final String SKU_PRIME_PLUS = "prime_plus";
	/**
	 * Request code of the store's purchase page.
	 */
	public static final int REQUEST_CODE_PURCHASE = 10001;

	/**
	 * Binds billing with this edition's public key and reads the owned items: the Prime+ flag
	 * follows the verified subscription. listener, when it is an
	 * IabHelper.QueryInventoryFinishedListener, hears the inventory too.
	 */
	public static IabHelper setupBilling(Activity activity, final Object listener) {
		final TweechaPrimeUtils.TweechaClientType clientType = TweechaPrimeUtils.TweechaClientType.get(activity);
		final IabHelper helper = BillingUtils.getIabHelper(activity,
				clientType == null ? null : clientType._billingPublicKey, false);
		BillingUtils.startSetup(activity, helper, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isSuccess()) {
					_primePlus = inventory.hasPurchase(SKU_PRIME_PLUS);
				}
				if (listener instanceof IabHelper.QueryInventoryFinishedListener) {
					((IabHelper.QueryInventoryFinishedListener) listener).onQueryInventoryFinished(result, inventory);
				}
			}
		});
		return helper;
	}

	public static void requestSubscriptionBillingForPrimePlus(IabHelper helper, Activity activity, Object listener) {
		helper.launchSubscriptionPurchaseFlow(activity, SKU_PRIME_PLUS, REQUEST_CODE_PURCHASE,
				purchaseListener(activity, listener));
	}

	/**
	 * A one-time purchase (a donation; sku is the preference key).
	 */
	public static void requestBilling(IabHelper helper, Activity activity, String sku, Object listener) {
		helper.launchPurchaseFlow(activity, sku, IabHelper.ITEM_TYPE_INAPP, REQUEST_CODE_PURCHASE,
				purchaseListener(activity, listener), "");
	}

	/**
	 * A verified Prime+ purchase sets the flag; a failure other than a cancel is shown.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener purchaseListener(final Context context,
			final Object listener) {
		return new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isSuccess() && SKU_PRIME_PLUS.equals(purchase.getSku())) {
					_primePlus = true;
				} else if (!result.isSuccess()
						&& result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
					DialogUtils.showWarning(context, "Purchase failed: " + result);
				}
				if (listener instanceof IabHelper.OnIabPurchaseFinishedListener) {
					((IabHelper.OnIabPurchaseFinishedListener) listener).onIabPurchaseFinished(result, purchase);
				}
			}
		};
	}
}
