package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing service interface (version 3), which is not part
 * of this build: the members IabHelper calls. A service object in the same process is reached
 * through its binder, as for any local AIDL service.
 */
public interface IInAppBillingService extends IInterface {
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	/**
	 * 0 when the billing version and type ("inapp", "subs") are supported.
	 */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST.
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/**
	 * RESPONSE_CODE and, when it is 0, BUY_INTENT (a PendingIntent of the store's purchase page).
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	/**
	 * A local service: asInterface hands back the object behind the binder.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * null when binder is null or is not a billing service.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
