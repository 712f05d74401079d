package net.galnoren.android.billing.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the billing service reported it (its signature already checked).
 */
public class Purchase {
	private final String _itemType;
	private final String _sku;

	public Purchase(String itemType, String purchaseData) throws JSONException {
		_itemType = itemType;
		_sku = new JSONObject(purchaseData).getString("productId");
	}

	public String getItemType() {
		return _itemType;
	}

	public String getSku() {
		return _sku;
	}
}
