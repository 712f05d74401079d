package net.galnoren.android.tweecha.core.util;

import android.content.Context;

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
}
