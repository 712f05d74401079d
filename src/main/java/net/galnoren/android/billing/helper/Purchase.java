package net.galnoren.android.billing.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the billing service reported it (its signature already checked).
 */
public class Purchase {
	private final String _sku;

	public Purchase(String purchaseData) throws JSONException {
		_sku = new JSONObject(purchaseData).getString("productId");
	}

	public String getSku() {
		return _sku;
	}
}
