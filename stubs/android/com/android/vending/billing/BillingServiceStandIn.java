package com.android.vending.billing;

import android.os.Bundle;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service: it answers unpaid. Nothing is owned and nothing
 * can be bought (every buy request answers ITEM_UNAVAILABLE). Only a test's own call to
 * addPurchase makes it report a purchase, signed with the key the test gives (or unsigned).
 * Tests bind it in place of the store's service.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;

	/**
	 * Each owned purchase as {type, sku, purchase data, signature}.
	 */
	private final List<String[]> purchases = new ArrayList<String[]>();

	/**
	 * For tests: reports sku of type ("inapp" or "subs") as owned by packageName; the data is
	 * signed (SHA1withRSA) with signingKey, or left unsigned when it is null.
	 */
	public synchronized void addPurchase(String packageName, String type, String sku, PrivateKey signingKey)
			throws Exception {
		final String data = new JSONObject()
				.put("orderId", "order." + (purchases.size() + 1))
				.put("packageName", packageName)
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("purchaseToken", "token." + sku)
				.toString();
		String signature = "";
		if (signingKey != null) {
			final Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(signingKey);
			signer.update(data.getBytes("UTF-8"));
			signature = android.util.Base64.encodeToString(signer.sign(), android.util.Base64.NO_WRAP);
		}
		purchases.add(new String[] { type, sku, data, signature });
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK
				: RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		final ArrayList<String> skus = new ArrayList<String>();
		final ArrayList<String> data = new ArrayList<String>();
		final ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : purchases) {
			try {
				if (purchase[0].equals(type) && packageName.equals(new JSONObject(purchase[2]).getString("packageName"))) {
					skus.add(purchase[1]);
					data.add(purchase[2]);
					signatures.add(purchase[3]);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		final Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		final Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		return answer;
	}
}
