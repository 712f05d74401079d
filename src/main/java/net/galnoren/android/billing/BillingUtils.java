/*
 * Manages an in-app billing helper's lifecycle: getIabHelper builds one with debug logging
 * switched as asked, and startSetup runs its asynchronous setup, then queries inventory with the
 * caller's listener once setup succeeds. tearDown disposes the helper. A failed setup shows a
 * warning dialog and returns, so the inventory listener is never called.
 */
package net.galnoren.android.billing;

import android.content.Context;
import android.util.Log;

import net.galnoren.android.billing.helper.IabHelper;
import net.galnoren.android.billing.helper.IabResult;
import net.galnoren.android.util.DialogUtils;

public final class BillingUtils {

  static final String TAG = "BillingUtils";

  private BillingUtils() {
    // Private constructor for utility class.
  }

  public static IabHelper getIabHelper(Context context, String base64EncodedPublicKey, boolean debugMode) {
    IabHelper mHelper = new IabHelper(context, base64EncodedPublicKey);
    mHelper.enableDebugLogging(debugMode);    
    return mHelper;
  }

  public static void startSetup(final Context context, final IabHelper mHelper, final IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener) {
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "Setup finished.");

        if (!result.isSuccess()) {
          DialogUtils.showWarning(context, "Problem setting up in-app billing: " + result);
          return;
        }

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        Log.d(TAG, "Setup successful. Querying inventory.");
        mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
      }
    });
  }

  public static void tearDown(IabHelper mHelper) {
    // A null helper is skipped, so teardown can run even when setup never did.
    if (mHelper != null) mHelper.dispose();
  }

}
