/*
 * Tests the accounts screen and the PIN sign-in flow against the Twitter stub server. The sign-in
 * tests chain two activities by hand. The intent that AccountActivity starts is built into a real
 * OAuthActivity, the stub approves the loaded authorize URL for a user and returns a PIN, and the
 * OAuth result is fed back to AccountActivity with receiveResult. Other tests seed accounts
 * through OAuthActivity.verifyAndStoreAccount or Stub.signInTweecha2. They then check the list,
 * the one-account limit and deletion against what DataStore and the preferences hold.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.model.Account;
import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startStub() throws Exception {
		// Every test talks to the stub server, either through sign-in or through account
		// verification.
		Stub.server();
	}

	@Test
	public void launcherOpensWithItsTitleAndNoAccountOnFirstStart() {
		// The package's launcher entry must resolve to AccountActivity.
		final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(AccountActivity.class.getName(), launch.getComponent().getClassName());

		final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, launch).setup().get();

		assertEquals("Accounts", activity.getSupportActionBar().getTitle());
		assertTrue(activity.getSupportActionBar().isShowing());
		// On a first start the account list is empty.
		assertEquals(0, list(activity).getCount());
	}

	@Test
	public void signInByPinStoresTheAccountAndMakesItTheCurrentOne() throws Exception {
		final AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
		accounts.findViewById(R.id.addAccountButton).performClick();
		final Intent signIn = shadowOf(accounts).getNextStartedActivityForResult().intent;
		// A plain click asks for in-app sign-in. The default of true means a missing extra would
		// fail this check.
		assertFalse(signIn.getBooleanExtra(OAuthActivity.openOnBrowserExtra, true));

		final OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, signIn).setup().get();
		final WebView webView = (WebView) oauth.findViewById(R.id.oauthWebView);
		// The authorize page loads asynchronously, so the test waits until the WebView has a URL
		// to approve.
		Stub.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
		enterPinAndOk(oauth, Stub.approve(shadowOf(webView).getLastLoadedUrl(), "alice"));
		Stub.idleUntil(oauth::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		assertEquals("alice", stored().get(0).getScreenName());
		// alice is stored as user id 1, and a "verify:1" preference key is written for her.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).contains("verify:1"));

		// The OAuth result is handed back as if it came from startActivityForResult.
		// AccountActivity then finishes with the new account's user_id and screen_name.
		shadowOf(accounts).receiveResult(signIn, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());

		assertTrue(accounts.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());
		assertEquals(1L, shadowOf(accounts).getResultIntent().getLongExtra("user_id", 0));
		assertEquals("alice", shadowOf(accounts).getResultIntent().getStringExtra("screen_name"));
		// EditProfileActivity, opened without extras, shows @alice, which confirms the new account
		// became the current one.
		final Activity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		assertEquals("@alice", ((TextView) profile.findViewById(R.id.usernameTextView)).getText().toString());
	}

	@Test
	public void longPressSignsInThroughTheBrowser() throws Exception {
		final AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// performLongClick returns true only if the long press was handled.
		assertTrue(accounts.findViewById(R.id.addAccountButton).performLongClick());
		final Intent signIn = shadowOf(accounts).getNextStartedActivityForResult().intent;
		assertTrue(signIn.getBooleanExtra(OAuthActivity.openOnBrowserExtra, false));

		final OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, signIn).setup().get();
		// In browser mode the explanation and the browser button are shown, and the WebView layout
		// is hidden.
		assertEquals(View.VISIBLE, oauth.findViewById(R.id.external_information_scroll_view).getVisibility());
		assertEquals(View.GONE, oauth.findViewById(R.id.oauth_relativelayout).getVisibility());
		oauth.findViewById(R.id.open_chrome_button).performClick();
		// A one-slot array lets the lambda keep the VIEW intent. Each poll consumes one started
		// intent, and any other intent started along the way is skipped until the browser one
		// appears.
		final Intent[] browser = new Intent[1];
		Stub.idleUntil(() -> {
			final Intent started = shadowOf(oauth).getNextStartedActivity();
			if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
				browser[0] = started;
			}
			return browser[0] != null;
		});

		// The browser intent's data is the authorize URL, which the stub approves for bob.
		enterPinAndOk(oauth, Stub.approve(browser[0].getDataString(), "bob"));
		Stub.idleUntil(oauth::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		assertEquals("bob", stored().get(0).getScreenName());
	}

	@Test
	public void anEmptyPinDoesNothingAndAWrongPinIsRefused() throws Exception {
		final OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class).setup().get();
		final WebView webView = (WebView) oauth.findViewById(R.id.oauthWebView);
		Stub.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
		Stub.approve(shadowOf(webView).getLastLoadedUrl(), "alice");

		// For an empty PIN, the test waits for the progress dialog to close and expects it to
		// still be the latest dialog. That means no error dialog followed, and the screen stays
		// open.
		enterPinAndOk(oauth, "");
		Stub.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue("no error shown", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(oauth.isFinishing());

		// A PIN the stub does not accept makes an error dialog replace the progress dialog as the
		// latest one. The screen stays open and nothing is stored.
		enterPinAndOk(oauth, "0000000");
		Stub.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(oauth.isFinishing());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void theFreeEditionHoldsOneAccount() throws Exception {
		// One account is stored directly, so the free edition is already at its one-account limit
		// before the screen opens.
		OAuthActivity.verifyAndStoreAccount(context, true, null, "1-seedtoken", "seedsecret");
		final AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();

		accounts.findViewById(R.id.addAccountButton).performClick();

		// No sign-in is started. Instead, a dialog shows the limit message, formatted with 5.
		assertNull(shadowOf(accounts).getNextStartedActivity());
		assertEquals(context.getString(R.string.you_can_use_up_to_5_accounts, 5),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void rowsPastTheLimitCannotBeChosen() throws Exception {
		// Two accounts are seeded although the edition allows one, so the list holds a row past
		// the limit.
		OAuthActivity.verifyAndStoreAccount(context, true, null, "1-seedtoken", "seedsecret");
		OAuthActivity.verifyAndStoreAccount(context, true, null, "2-seedtoken", "seedsecret2");
		final AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
		final ListView list = list(accounts);
		// bob was stored second and is listed first.
		assertEquals("the newest account comes first", "bob", ((Account) list.getItemAtPosition(0)).getScreenName());

		// Row 1 lies past the one-account limit, so tapping it shows a dialog and keeps the screen
		// open.
		list.performItemClick(null, 1, 1);
		assertFalse(accounts.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Row 0 is within the limit, so tapping it finishes the screen with bob as the result.
		list.performItemClick(null, 0, 0);
		assertTrue(accounts.isFinishing());
		assertEquals("bob", shadowOf(accounts).getResultIntent().getStringExtra("screen_name"));
	}

	@Test
	public void deletingTheCurrentAccountClearsIt() throws Exception {
		Stub.signInTweecha2(context);
		final AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();

		// Choosing delete from the row's context menu first asks for confirmation, naming @alice.
		accounts.onContextItemSelected(Stub.contextItem(1, 0));
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete @alice?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled so the deletion and the list refresh have run before checking.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(stored().isEmpty());
		assertEquals(0, list(accounts).getCount());
		// Deleting the current account also clears the current account key to "" and resets
		// user_id to 0.
		assertEquals("", Preferences.getCurrentAccountKey(context));
		assertEquals(0L, PreferenceManager.getDefaultSharedPreferences(context).getLong("user_id", -1));
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.accountListView);
	}

	private static void enterPinAndOk(Activity oauth, String pin) {
		((EditText) oauth.findViewById(R.id.oauthPinEditText)).setText(pin);
		oauth.findViewById(R.id.oauthOkButton).performClick();
	}

	/**
	 * Reads the stored accounts straight from DataStore into a new list, independent of any
	 * screen.
	 */
	private List<Account> stored() throws Exception {
		final List<Account> accounts = new ArrayList<Account>();
		DataStore.getInstance(context).loadAccounts(null, accounts);
		return accounts;
	}
}
