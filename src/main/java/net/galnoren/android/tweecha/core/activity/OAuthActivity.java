/*
 * Runs a PIN-based Twitter sign-in and stores the resulting account. On create it clears cookies
 * and the WebView cache, then UrlLoadTask fetches the authorization URL off the UI thread and
 * loads it into the WebView. When the user types the PIN and presses OK, AccessTokenGetTask
 * exchanges it for an access token, saves the account through addAccountDataToDB and finishes with
 * RESULT_OK. Both tasks share the single _twitterAuthorization created in onCreate, so the PIN
 * exchange relies on the request made when the URL was fetched. addAccountDataToDB is static, so
 * other screens can also register or refresh an account with tokens they already hold.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

import net.galnoren.android.support.v4.graphics.ProfileImageLruCache;
import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.WebViewClientLinkSet;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TwitterAuthorization;
import net.galnoren.android.twitter.TwitterInfo;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.android.util.PreferenceUtils;
import net.galnoren.util.DateUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * OAuth activity.
 */
public class OAuthActivity extends ActionBarActivity {
		
	/**
	 * Created once in onCreate and shared by both inner tasks, so the request that produced the
	 * authorization URL is the one the PIN is later applied to.
	 */
	private TwitterAuthorization _twitterAuthorization = null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		ErrorReporter.setup(this);
		
		AndroidUtils.setContentView(this, R.layout.activity_oauth, TweechaPrimeUtils.getIcon(this), true, TweechaPreference.isGpuRenderingForced(this));
		// the shared layout's "Cannot authorize the app?" answers only on the tweecha2 screen
		findViewById(R.id.if_you_cannot_authorize_app_textview).setVisibility(View.GONE);
		
		TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);
		TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_oauth);
		TweechaUtils.setBackground(this);
		
		// The app's consumer key and secret identify the client; the user's access token is
		// obtained later from the PIN.
		_twitterAuthorization = new TwitterAuthorization(TweechaUtils.getConsumerKey(this), TweechaUtils.getConsumerSecret(this));
		
        // Initialize cookies.
		CookieSyncManager.createInstance(this);
		// CookieSyncManager.createInstance must run before getInstance. Removing all cookies and
		// syncing means the sign-in page opens without any earlier web session, so the user signs
		// in afresh.
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
		
		final WebView webView = (WebView) findViewById(R.id.oauthWebView);
		
		webView.setWebViewClient(new WebViewClientLinkSet());
		// Clearing the cache and turning off saved form data and passwords keeps credentials typed
		// into the page from being kept by the WebView.
		webView.clearCache(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		
        final Button btn = (Button) findViewById(R.id.oauthOkButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each press starts a new task that reads the PIN field and exchanges it; the
                // activity closes only when one of them succeeds.
                new AccessTokenGetTask(v.getContext(), v).execute2();
            }
        });
        
        // The authorization URL is requested once per onCreate; if that fails an error is shown
        // and the WebView stays blank.
        new UrlLoadTask(this, webView).execute2();
       
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.activity_oauth, menu);
		
		return true;
	}
	
    /**
     * Builds a client for one account from the app's consumer credentials plus that account's
     * token pair.
     */
    public static Twitter createTwitter(Context context, String accessToken, String accessTokenSecret) {
    	return TwitterInfo.createTwitter(TweechaUtils.getConsumerKey(context), TweechaUtils.getConsumerSecret(context), new AccessToken(accessToken, accessTokenSecret));
    }

	/**
	 * Loads the user's profile and image for a token pair and inserts or replaces the matching
	 * account row, returning the new AccountData. When value is null, as in the PIN flow,
	 * credentials are always verified; for a known account, verifyCredentials is skipped when the
	 * "verify:<userId>" preference holds a parseable timestamp and DateUtils.compareWithin over a
	 * 60-minute window returns zero or more. Network and image errors are thrown to the caller.
	 */
	public static AccountData addAccountDataToDB(Context context, Boolean isNewAccount, AccountData value, String accessToken, String accessTokenSecret) throws TwitterException, IOException, URISyntaxException {
		
		final Twitter twitter = createTwitter(context, accessToken, accessTokenSecret);
	    
	    boolean needsVerify = true;
	    
	    if (null != value) {

	        // Timestamps are stored per user id in "yyyy-MM-dd HH:mm:ss" form; a missing or
	        // unparseable value leaves needsVerify true.
	        final String lastVerifiedString = PreferenceUtils.getString(context, "verify:" + String.valueOf(value.getUserId()), null);
	        
	        final Date lastVerified = DateUtils.parse("yyyy-MM-dd HH:mm:ss", lastVerifiedString);
	        
	        // Does it need to verify credential?
	        if (null != lastVerified) {
	            
	            if (0 > DateUtils.compareWithin(lastVerified, Calendar.MINUTE, 60)) {
	                needsVerify = true;
	            } else {
	                needsVerify = false;
	            }
	            
	        }
	    
	    }
	    
	    User user = null;
	    
	    if (needsVerify) {
	        
	        user = twitter.verifyCredentials();
			
			// Recording the time under the verified user's own id lets later calls for the same
			// account skip verification within the window.
			PreferenceUtils.putString(context, "verify:" + String.valueOf(user.getId()), DateUtils.format("yyyy-MM-dd HH:mm:ss", new Date()));
			
			Log.e("addAccountDataToDB", "verifyCredentials");
			
	    } else {
	        // Without a fresh verification the profile is loaded by the stored screen name
	        // instead.
	        user = twitter.showUser(value.getScreenName());
	    }
		
		final Bitmap bitmap = ProfileImageLruCache.getWithRequest(context, user.getProfileImageURL().toString());
        
		final AccountData account = new AccountData(accessToken, accessTokenSecret, user, bitmap);
		
        // Insert-or-replace means adding an account that is already stored updates its row rather
        // than duplicating it.
        TweechaSQLiteOpenHelper.getInstance(context).insertOrReplaceAccount(account);
		
		return account;
	}
	
    @Override
    protected void onDestroy() {
        
    	super.onDestroy();
    }
    
	/**
	 * AccessTokenGetTask.
	 */
	private class AccessTokenGetTask  extends AsyncTaskOnExecutor<Void, Void, Boolean> {
		
	    /**
	     * Shown in onPreExecute and dismissed in onPostExecute on the UI thread.
	     */
	    private ProgressDialog _dialog = null;
	    /**
	     * Any failure in doInBackground is kept here so onPostExecute can report it on the UI
	     * thread.
	     */
	    private Exception _e = null;
	    private Context _context = null;
	    
	    public AccessTokenGetTask(Context context, View view) {
	        
	        this._context = context;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        this._dialog = DialogUtils.showProgress(this._context, this._context.getString(R.string.info_connecting));
	    }
		
		@Override
	    protected Boolean doInBackground(Void... params) {
			try {
	            final EditText pinCode = (EditText)findViewById(R.id.oauthPinEditText);
	            // An empty PIN ends the task with false and no stored exception, so nothing is
	            // reported and the activity stays open.
	            if("".equals(pinCode.getText().toString())){
	            	return false;
	            }

	            _twitterAuthorization.setOAuthAccessToken(pinCode.getText().toString());
				
	            final String accessToken = _twitterAuthorization.getAccessToken().getToken();
	        	final String accessTokenSecret = _twitterAuthorization.getAccessToken().getTokenSecret();
	        	
	        	// null as the existing account forces verifyCredentials, which also confirms the
	        	// new token works.
	        	addAccountDataToDB(this._context, true, null, accessToken, accessTokenSecret);
	            
	        } catch (Exception e) {
	            this._e = e;
	            return false;
	        }
			
			return true;
	    }

		@Override
		protected void onPostExecute(Boolean result) {
            
            DialogUtils.dismiss(this._dialog);
            
            if (null != this._e) {
                // A NullPointerException is replaced by one whose message explains the failure as
                // interference from a filtering service before it is shown.
                if (this._e instanceof NullPointerException) {
                    this._e = new NullPointerException(this._context.getString(R.string.error_due_to_filtering_service));
                }
                TweechaUtils.showError(this._context, this._e, null);
            }
            
    		// Only success closes the screen; the caller receives RESULT_OK with an empty Intent
    		// and must read the new account from the database.
    		if(result){

                final Intent intent = new Intent();
                OAuthActivity.this.setResult(Activity.RESULT_OK,intent);
                OAuthActivity.this.finish();
                
    		}

		}
	}
	
	/**
	 * UrlLoadTask.
	 */
	private class UrlLoadTask  extends AsyncTaskOnExecutor<Void, Void, Boolean> {
	    
	    private ProgressDialog _dialog = null;
	    private Exception _e = null;
	    private Context _context = null;
	    private WebView _view = null;
	    private String _authorizationURL = null;
	    
	    public UrlLoadTask(Context context, WebView view) {
	        
	        this._context = context;
	        this._view = view;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        this._dialog = DialogUtils.showProgress(this._context, this._context.getString(R.string.info_connecting));
	    }
	    
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                    
                // Fetching the URL needs the network, so it runs in the background; the value is
                // read back in onPostExecute.
                _authorizationURL = _twitterAuthorization.getAuthorizationURL();
                
            } catch (Exception e) {
                this._e = e;
                return false;
            }
            
			return true;
        }
        
		@Override
		protected void onPostExecute(Boolean result) {
            
            DialogUtils.dismiss(this._dialog);
            
            // On failure result is false as well, so the error is shown and no page is loaded.
            if (null != this._e) {
                DialogUtils.showError(this._context, this._e, null);
            }
    		
            if(result){
            
                this._view.loadUrl(_authorizationURL);
                // Moves focus into the loaded page so the user can start typing in it.
                this._view.requestFocus(View.FOCUS_DOWN);
                
    		}

		}
	}

}
