/*
 * Lets the user authorize the app with a Twitter account through OAuth and saves the resulting
 * account. onCreate shows one of two panels, depending on the open_on_browser extra: an embedded
 * login page in a WebView, or instructions for logging in through an external browser.
 * RequestTokenTask fetches the authorization URL in the background and opens it in the WebView or
 * outside the app. PinVerifyTask reads the typed PIN, gets the access token and passes the token
 * pair to verifyAndStoreAccount, which loads the user and icon and stores the account. Both tasks
 * work on the one oAuthHelper created in onCreate, and a successful PIN check closes the screen
 * with RESULT_OK.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

import net.galnoren.android.image.ImageLoader;
import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.model.Account;
import net.galnoren.android.twitter.OAuthHelper;
import net.galnoren.android.twitter.TwitterFactoryHelper;
import net.galnoren.android.util.DeviceUtils;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.util.Logger;
import net.galnoren.android.util.PreferenceUtils;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.TweechaWebViewClient;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.helper.TweetUiUtils;
import net.galnoren.web.UserAgentArranger;
import net.galnoren.util.DateUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class OAuthActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Built in onCreate from the app's consumer key and secret; the URL request and the later PIN
	 * exchange both go through this single instance.
	 */
	private OAuthHelper oAuthHelper = null;
	/**
	 * Intent extra key read by shouldOpenOnBrowser; when the extra is true, the screen starts on
	 * the external-browser instructions instead of the embedded login page.
	 */
	public static String openOnBrowserExtra = "open_on_browser";

	@Override
	public void onResume() {
		// The theme is refreshed on resume only when TweetUiUtils.isReady reports false.
		if (!TweetUiUtils.isReady(this)) {
			AccountManager.refreshTheme(this);
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in place when setupLayout builds
		// the views.
		AccountManager.applyTheme(this);
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the window opens, so it does not cover the login
		// page.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		AccountManager.setupLayout(this, R.layout.activity_oauth, R.string.title_activity_oauth2);

		this.oAuthHelper = new OAuthHelper(AccountManager.getConsumerKey(this),	AccountManager.getConsumerSecret(this));

		((Button)findViewById(R.id.oauthOkButton)).setOnClickListener(new View.OnClickListener() {
			// The view passed to the task is not stored; the task reads the PIN field of this
			// activity itself.
			@Override
			public void onClick(View v) {
				( new PinVerifyTask(v.getContext(), v) ).start(new Void[0]);
			}
		});
		findViewById(R.id.open_chrome_button).setOnClickListener(new View.OnClickListener() {
			// Passing no WebView makes openAuthUrl hand the fetched URL to DeviceUtils.openUrl, so
			// the login opens outside the app.
			@Override
			public void onClick(View v) {
				( new RequestTokenTask( OAuthActivity.this, null ) ).start(new Void[0]);
			}
		});

		//すべてのistenerの登録が終わった後で実行
		if(shouldOpenOnBrowser()){
			showExternalInformation();
		} else {
			showOAuthWebView();
		}
	}

	/**
	 * Shows only the embedded login panel, wipes cookies and the WebView cache, applies the
	 * arranged user agent, and starts the URL request last, once the WebView is fully set up.
	 */
	public void showOAuthWebView(){
		findViewById(R.id.oauth_relativelayout).setVisibility(View.VISIBLE);
		findViewById(R.id.external_information_scroll_view).setVisibility(View.GONE);
		findViewById(R.id.fabric_layout).setVisibility(View.GONE);

		findViewById(R.id.if_you_cannot_authorize_app_textview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View sendScreenShotRelativeLayout = findViewById(R.id.send_the_screenshot_relativelayout);
				// Each tap on the help text flips the screenshot section between visible and gone.
				int newVisibility = sendScreenShotRelativeLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
				sendScreenShotRelativeLayout.setVisibility(newVisibility);
			}
		});

		// The cookie wipe is synced before anything loads, so the login page starts without a
		// stored session.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();

		final WebView wv = (WebView)findViewById(R.id.oauthWebView);
		wv.setWebViewClient(new TweechaWebViewClient());
		wv.clearCache(true);
		// The WebView is told not to save form data or passwords typed into the login page.
		wv.getSettings().setSaveFormData(false);
		wv.getSettings().setSavePassword(false);

        // The arranged user agent is shown on screen and applied to the WebView, so the displayed
        // value matches what the login page receives.
        TextView userAgentTextView = (TextView)findViewById(R.id.user_agent_textview);
        String originalUserAgent = wv.getSettings().getUserAgentString();
        String arrangedUserAgent = UserAgentArranger.arrange(originalUserAgent);
        userAgentTextView.setText(arrangedUserAgent);

        Logger.log("Original User Agent: " + originalUserAgent + ", Arranged User Agent: " + arrangedUserAgent);
		wv.getSettings().setUserAgentString(arrangedUserAgent);

		( new RequestTokenTask( this, wv ) ).start(new Void[0]);


	}

	/**
	 * Shows only the external-browser instructions and hides the login panel and fabric_layout.
	 */
	public void showExternalInformation(){
		findViewById(R.id.oauth_relativelayout).setVisibility(View.GONE);
		findViewById(R.id.external_information_scroll_view).setVisibility(View.VISIBLE);
		findViewById(R.id.fabric_layout).setVisibility(View.GONE);
	}

	/**
	 * False when there is no intent or the extra is missing.
	 */
	public boolean shouldOpenOnBrowser(){
		Intent i = getIntent();
		if (i != null) {
			return i.getBooleanExtra(openOnBrowserExtra, false);
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_oauth, menu);
		return true;
	}

	/**
	 * Fetches the authorization URL off the main thread behind a progress dialog. With a WebView
	 * it loads the URL there; with null it opens the URL outside the app.
	 */
	private class RequestTokenTask extends BackgroundTask {

		private ProgressDialog progressDialog = null;
		private Exception exception = null;
		private Activity activity = null;
		private WebView webView = null;
		private String authUrl = null;

		public RequestTokenTask(Activity activity, WebView webView) {
			this.activity = activity;
			this.webView = webView;
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = DialogHelper.showProgress(activity, activity.getString(R.string.info_connecting));
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.fetchAuthUrl((Void[]) params);
		}

		/**
		 * Returns false and keeps the exception for the UI thread when retrieveAuthorizationUrl
		 * throws; authUrl is only set on success.
		 */
		protected Boolean fetchAuthUrl(Void... params) {
			try {
				this.authUrl = oAuthHelper.retrieveAuthorizationUrl(this.activity);
			} catch (Exception e) {
				this.exception = e;
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			this.openAuthUrl((Boolean) result);
		}

		/**
		 * The dialog is dismissed first and any stored error is shown. The URL is opened only when
		 * the fetch returned true, and the WebView then gets focus.
		 */
		protected void openAuthUrl(Boolean result) {
			DialogHelper.dismiss(this.progressDialog);

			if (this.exception != null)
				DialogHelper.showErrorDialog(this.activity, this.exception, null);

			if (result) {
				if (this.webView != null) {
					this.webView.loadUrl(this.authUrl);
					this.webView.requestFocus(View.FOCUS_DOWN);
				} else {
					DeviceUtils.openUrl(this.activity, this.authUrl);
				}
			}
		}


	}

	/**
	 * Exchanges the typed PIN for an access token and saves the account, then closes the screen.
	 */
	private class PinVerifyTask extends BackgroundTask {

		private ProgressDialog progressDialog = null;
		private Exception exception = null;
		private Context context = null;

		public PinVerifyTask(Context context, View v) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = DialogHelper.showProgress(this.context, this.context.getString(R.string.info_connecting));
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.verifyPin((Void[]) params);
		}

		/**
		 * An empty PIN returns false without storing an exception, so handleVerifyResult shows
		 * nothing and the screen stays open. Otherwise the PIN is set on oAuthHelper, the token
		 * and secret are read from its access token, and verifyAndStoreAccount stores a new
		 * account (no old account given). Any exception turns into false.
		 */
		protected Boolean verifyPin(Void... params) {
			try {
				EditText et =  (EditText)findViewById(R.id.oauthPinEditText);
				if("".equals(et.getText().toString()))
					return false;

				oAuthHelper.setPin(et.getText().toString());
				String token = oAuthHelper.getAccessToken().getToken();
				String tokenSecret = oAuthHelper.getAccessToken().getTokenSecret();
				verifyAndStoreAccount(this.context, true, null, token, tokenSecret);
			} catch (Exception e) {
				this.exception = e;
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			this.handleVerifyResult((Boolean) result);
		}

		protected void handleVerifyResult(Boolean success) {
			DialogHelper.dismiss(this.progressDialog);

			// A NullPointerException is replaced by one carrying the filtering-service message, so
			// that text is what showError displays.
			if (this.exception != null) {
				if (this.exception instanceof NullPointerException) {
					this.exception = new NullPointerException(this.context.getString(R.string.error_due_to_filtering_service));
				}
				AccountManager.showError(this.context, exception, null);
			}

			// On success the caller receives RESULT_OK with an empty intent.
			if (success) {
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
		}

	}

    /**
     * Builds a client for the token pair, loads the user, downloads the profile icon, saves
     * through DataStore and returns the saved account. addNewAccount is not read here. An existing
     * oldAccount is updated in place and returned; otherwise a new Account is built.
     */
    public static Account verifyAndStoreAccount(Context context, Boolean addNewAccount, Account oldAccount, String token, String tokenSecret) throws TwitterException, IOException, URISyntaxException {
        Twitter tw = getTwitterInstance(context, token, tokenSecret);
        boolean needVerify = true;

        // For an existing account, verifyCredentials is skipped when the stored verify:<userId>
        // time parses and DateUtils.compareWithin with Calendar.MINUTE and 60 gives zero or more.
        // A missing or unparsable time leaves needVerify true.
        if(oldAccount != null) {
            String verifiedDateStr = PreferenceUtils.getString(context, "verify:" + String.valueOf(oldAccount.getUserId()), null);
            Date verifiedDate = DateUtils.parse("yyyy-MM-dd HH:mm:ss", verifiedDateStr);
            if(verifiedDate != null){
                long diffMin = DateUtils.compareWithin(verifiedDate, Calendar.MINUTE, 60);
                if(0 <= diffMin)
                    needVerify = false;
            }
        }

        User user = null;
        if(needVerify) {
            user = tw.verifyCredentials();
            // The time of this check is stored under verify:<id> in the same yyyy-MM-dd HH:mm:ss
            // pattern that the check above parses.
            PreferenceUtils.putString(context, "verify:" + String.valueOf(user.getId()), DateUtils.format("yyyy-MM-dd HH:mm:ss", new Date()));
            Log.e("verifyCredentials", "verifyCredentials");
        } else {
            // Without verification, the user is looked up by the old account's screen name
            // instead.
            user = tw.showUser(oldAccount.getScreenName());
        }

		String imageUrl = user.getProfileImageURL().toString();
		Bitmap icon = ImageLoader.loadBitmap(context, imageUrl);

		Account account;

		if(oldAccount == null) {
			account = new Account(token, tokenSecret, user, icon);
		} else {
			account = oldAccount;
            account.update(token, tokenSecret, user, icon);
		}

		DataStore.getInstance(context).saveAccount(account);

		return account;
	}

	/**
	 * Combines the app's consumer key and secret with the given user token pair.
	 */
	public static Twitter getTwitterInstance(Context context, String accessToken, String accessTokenSecret) {
		return TwitterFactoryHelper.create(context, AccountManager.getConsumerKey(context), AccountManager.getConsumerSecret(context), new AccessToken(accessToken, accessTokenSecret));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
