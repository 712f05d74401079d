/*
 * Maps each SKU to its verified purchase, filled through the package-private addPurchase; a later
 * purchase of the same SKU replaces the earlier one.
 */
package net.galnoren.android.billing.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * The items owned, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> _purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return _purchases.containsKey(sku);
	}

	void addPurchase(Purchase purchase) {
		_purchases.put(purchase.getSku(), purchase);
	}
}
