/*
 * Checks which edition this package reports and how billing setup behaves under Robolectric when
 * the in-app billing service is bound to a BillingServiceStandIn, or to nothing. Each test binds a
 * store if it needs one, starts setup, and reads the outcome from the two-slot answer array that
 * listener() fills. It then checks the setup result, the returned inventory and whether Prime+ is
 * reported.
 */
package net.galnoren.android.tweecha.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import net.galnoren.android.billing.BillingUtils;
import net.galnoren.android.billing.helper.IabHelper;
import net.galnoren.android.billing.helper.IabResult;
import net.galnoren.android.billing.helper.Inventory;
import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The edition of this package and the billing behind Prime+.
 */
@RunWith(RobolectricTestRunner.class)
public class TweechaBillingUtilsTest {
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Slot 0 holds the IabResult and slot 1 the Inventory from the latest listener call. A null
	 * slot 0 is how the tests tell that no answer has come yet, so it must be cleared before a
	 * second setup in the same test.
	 */
	private final Object[] answer = new Object[2];

	@Test
	public void thisPackageIsTheFreeJapanEditionAndTheStoreAnswersUnpaid() throws Exception {
		// The free Japan edition allows one account and has its own app name and icon. These
		// values are what the billing checks below are measured against.
		assertEquals(TweechaPrimeUtils.TweechaAppMode.Normal4jp, TweechaPrimeUtils.getAppType(context));
		assertEquals(1, TweechaPrimeUtils.getMaxAccount(context));
		assertEquals("tweecha4jp", TweechaPrimeUtils.getAppName(context));
		assertEquals(R.drawable.icon_tweecha_4jp, TweechaPrimeUtils.getIconResourceId(context));

		// An empty store still connects, so setup can succeed while owning nothing.
		bindStore(new BillingServiceStandIn());
		TweechaBillingUtils.setupBilling(Robolectric.buildActivity(Activity.class).setup().get(), listener());
		Stub.idleUntil(() -> answer[0] != null);

		assertTrue(((IabResult) answer[0]).isSuccess());
		assertFalse(((Inventory) answer[1]).hasPurchase(TweechaBillingUtils.SKU_PRIME_PLUS));
		// With no Prime+ subscription in the inventory, isPrimePlus stays false.
		assertFalse(TweechaPrimeUtils.isPrimePlus(context));
	}

	@Test
	public void aPurchaseCountsOnlyWhenItsSignatureVerifies() throws Exception {
		// A fresh RSA pair for each run. The private key signs the Prime+ purchase, and the public
		// key goes to the helper below so that this one signature can verify.
		final KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		final BillingServiceStandIn store = new BillingServiceStandIn();
		store.addPurchase(context.getPackageName(), "subs", TweechaBillingUtils.SKU_PRIME_PLUS, key.getPrivate());
		// This donation is added with no signing key, and the assertions below expect it to be
		// missing from the inventory.
		store.addPurchase(context.getPackageName(), "inapp", "donate_500_jpy", null);
		bindStore(store);

		// The helper takes the public key as Base64 of its encoded form; NO_WRAP keeps it on a
		// single line.
		final String publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
		BillingUtils.startSetup(context, BillingUtils.getIabHelper(context, publicKey, false), listener());
		Stub.idleUntil(() -> answer[0] != null);
		// One verified and one unverified purchase give an overall IABHELPER_VERIFICATION_FAILED.
		// The inventory still carries the verified purchase, so a failed result does not mean an
		// empty inventory.
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) answer[0]).getResponse());
		assertTrue(((Inventory) answer[1]).hasPurchase(TweechaBillingUtils.SKU_PRIME_PLUS));
		assertFalse("the unsigned one is left out", ((Inventory) answer[1]).hasPurchase("donate_500_jpy"));

		// Cleared so that the wait below only ends on the second setup's answer.
		answer[0] = null;
		// setupBilling uses the edition's own configuration rather than the key generated here, so
		// the same signed purchase is checked differently.
		TweechaBillingUtils.setupBilling(Robolectric.buildActivity(Activity.class).setup().get(), listener());
		Stub.idleUntil(() -> answer[0] != null);
		assertFalse("this edition has no billing key: nothing verifies", ((IabResult) answer[0]).isSuccess());
		// Because nothing verified, the signed Prime+ purchase does not switch Prime+ on, and the
		// edition stays Normal4jp.
		assertFalse(TweechaBillingUtils.isPrimePlus(context));
		assertEquals(TweechaPrimeUtils.TweechaAppMode.Normal4jp, TweechaPrimeUtils.getAppType(context));
	}

	@Test
	public void withoutTheStoreSetupFailsWithAWarning() throws Exception {
		// No store was bound here, so the bind finds no billing service and setup must fail.
		TweechaBillingUtils.setupBilling(Robolectric.buildActivity(Activity.class).setup().get(), listener());
		Stub.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Problem setting up in-app billing"));
		// A null slot 0 shows that the listener was never called once setup failed.
		assertEquals("the inventory is never asked", null, answer[0]);
		assertFalse(TweechaBillingUtils.isPrimePlus(context));
	}

	/**
	 * Copies both callback values into the shared answer array for the assertions to read.
	 */
	private IabHelper.QueryInventoryFinishedListener listener() {
		return (result, inventory) -> {
			answer[0] = result;
			answer[1] = inventory;
		};
	}

	private void bindStore(BillingServiceStandIn store) {
		// Robolectric routes a bindService call whose intent matches this action and package to
		// the given component and binder, so the billing code reaches the store without an
		// installed billing app.
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
	}
}
