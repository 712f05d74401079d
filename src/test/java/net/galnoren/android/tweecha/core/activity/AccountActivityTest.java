/*
 * Tests account management. A user signs in by PIN through OAuthActivity and the result is handed
 * back to AccountActivity. The stored accounts are listed by the core AccountActivity and also by
 * the tweecha2 one. Other tests check that the add button is disabled once two accounts are stored
 * and that deleting the current account clears it. Accounts are either created by the full PIN
 * flow against the stub server or seeded directly with OAuthActivity.addAccountDataToDB.
 */
package net.galnoren.android.tweecha.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.twitter.AccountData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startStub() throws Exception {
		// The server is started only for its side effects; no test here needs the returned object.
		Stub.server();
	}

	@Test
	public void signInByPinIsListedByBothVersionsAndPickedWithItsResult() throws Exception {
		final AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
		accounts.findViewById(R.id.addAccountButton).performClick();
		// The add button starts OAuthActivity for a result. This intent is passed back in later
		// with receiveResult.
		final Intent signIn = shadowOf(accounts).getNextStartedActivityForResult().intent;
		assertEquals(OAuthActivity.class.getName(), signIn.getComponent().getClassName());

		final OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, signIn).setup().get();
		final WebView webView = (WebView) oauth.findViewById(R.id.oauthWebView);
		// The web view loads the authorization URL asynchronously. Once it is loaded, Stub.approve
		// turns it into a PIN for "bob".
		Stub.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
		((EditText) oauth.findViewById(R.id.oauthPinEditText))
				.setText(Stub.approve(shadowOf(webView).getLastLoadedUrl(), "bob"));
		oauth.findViewById(R.id.oauthOkButton).performClick();
		// Checking the PIN is asynchronous, so the test waits until OAuthActivity finishes.
		Stub.idleUntil(oauth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());

		final net.galnoren.android.tweecha2.activity.AccountActivity other = Robolectric
				.buildActivity(net.galnoren.android.tweecha2.activity.AccountActivity.class).setup().get();
		// The tweecha2 list reads the same storage, so it shows the single account just signed in.
		assertEquals(1, list(other).getCount());

		// The OAuth result is delivered to the waiting list screen. The screen then finishes and
		// passes on user_id 2 and screen_name "bob".
		shadowOf(accounts).receiveResult(signIn, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
		assertTrue(accounts.isFinishing());
		assertEquals(2L, shadowOf(accounts).getResultIntent().getLongExtra("user_id", 0));
		assertEquals("bob", shadowOf(accounts).getResultIntent().getStringExtra("screen_name"));
	}

	@Test
	public void addIsDisabledAtTheLimitAndRowsPastItAreIgnored() throws Exception {
		// Two seeded accounts are what disable the add button in this test.
		OAuthActivity.addAccountDataToDB(context, true, null, "1-seedtoken", "seedsecret");
		OAuthActivity.addAccountDataToDB(context, true, null, "2-seedtoken", "seedsecret2");
		final AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();

		assertFalse(accounts.findViewById(R.id.addAccountButton).isEnabled());
		// Tapping row 1 leaves the screen open, while tapping row 0 returns "bob".
		list(accounts).performItemClick(null, 1, 1);
		assertFalse(accounts.isFinishing());
		list(accounts).performItemClick(null, 0, 0);
		assertEquals("alice", ((AccountData) list(accounts).getItemAtPosition(1)).getScreenName());
		assertEquals("bob", shadowOf(accounts).getResultIntent().getStringExtra("screen_name"));
	}

	@Test
	public void deletingTheCurrentAccountClearsItAndEnablesAdd() throws Exception {
		OAuthActivity.addAccountDataToDB(context, true, null, "1-seedtoken", "seedsecret");
		// The deleted account is made the current one so the test can check that the preference is
		// cleared.
		TweechaPreference.setScreenName(context, "alice");
		final AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertFalse(accounts.findViewById(R.id.addAccountButton).isEnabled());

		// Selects the delete item for row 0; the deletion waits for the confirmation button below.
		accounts.onContextItemSelected(Stub.contextItem(AccountActivity.CONTEXT_ITEM_DELETE, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, list(accounts).getCount());
		// The current screen name falls back to an empty string.
		assertEquals("", TweechaPreference.getScreenName(context));
		// With no accounts left, the add button is enabled again.
		assertTrue(accounts.findViewById(R.id.addAccountButton).isEnabled());
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.accountListView);
	}
}
