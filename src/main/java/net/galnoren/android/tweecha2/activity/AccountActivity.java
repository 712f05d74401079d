/*
 * Account picker screen. It lists the stored accounts, adds new ones through OAuthActivity and
 * deletes them from a context menu. A tap on a row, or a finished OAuth login, makes that account
 * the default and returns its user id and screen name to the caller. A click on the add button
 * starts in-app OAuth and a long click opens it in the browser. A callback URI carrying an OAuth
 * verifier, arriving at launch or through onNewIntent, is turned into an access token on a
 * background task.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.task.ProgressTask;
import net.galnoren.android.model.Account;
import net.galnoren.android.model.TwitterSession;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha.core.adapter.AccountAdapter;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.helper.TweetUiUtils;
import net.galnoren.util.StringUtils;

import twitter4j.TwitterException;

/**
 * <p>TITLE :アカウント処理画面
 */
public class AccountActivity extends android.support.v7.app.AppCompatActivity
	implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

	/**
	 * Highest number of accounts allowed, set from TweetUiUtils.getAccountLimit in onCreate. It is
	 * compared with both the account count and the tapped row position.
	 */
	public int accountCount = 0;
	
	/**
	 * Filled by loadAccounts. startOAuth reads its size, so it must be loaded before the add
	 * button can be used.
	 */
	public List<Account> accounts = null;
	
	/**
	 * Ｔｗｉｔｔｅｒコールバック
	 */
	public static String CALLBACK_URL = "tweecha://twitterlogin";
	//TwitterSession
	private static TwitterSession twitterSession = null;
	
	/**
	 * 起動時処理
	 */
	@Override
	public void onResume() {
		
		// Theme refresh runs before super.onResume so the resumed screen reflects the current
		// theme.
		AccountManager.refreshTheme(this);
		
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before super.onCreate, which is when Android takes it into account
		// for the window.
		AccountManager.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		
		AccountManager.setupLayout(
			this
			, R.layout.activity_account
			, R.string.title_activity_account
		);
		
		//アカウントボタン
		((Button)findViewById(R.id.addAccountButton))
			.setOnClickListener(this);
		((Button)findViewById(R.id.addAccountButton))
			.setOnLongClickListener(this);
		
		ListView listView = (ListView)findViewById(R.id.accountListView);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		
		// The limit is read before loadAccounts so later limit checks have a value.
		accountCount = TweetUiUtils.getAccountLimit(this);
		loadAccounts();
		
		//インテント
		Intent intent = getIntent();
		if(intent != null) {
			// Sends the launching intent through the same path as later intents, so a callback URI
			// that starts this screen is handled too.
			onNewIntent(intent);
		}
	}
	
	/**
	 * アカウント一覧を読み込む
	 */
	protected void loadAccounts() {
		
		//ロード
		accounts = new ArrayList<Account>();
		try {
			DataStore.getInstance(this).loadAccounts(
				null
				, accounts
			);
		}catch(StreamCorruptedException e) {
			// Any load error is shown in a dialog and the method returns before an adapter is set,
			// so the list keeps its previous contents.
			DialogHelper.handleException(this, e, null);
			e.printStackTrace();
			return;
		}catch(IOException e) {
			DialogHelper.handleException(this, e, null);
			e.printStackTrace();
			return;
		}catch(ClassNotFoundException e) {
			DialogHelper.handleException(this, e, null);
			e.printStackTrace();
			return;
		}
		//ＵＩ
		AccountAdapter adapter = new AccountAdapter(
			this, R.layout.row_account, accounts
		);
		((ListView)findViewById(R.id.accountListView)).setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.activity_account, menu);
		
		return true;
	}
	
	/**
	 * アカウント数の上限チェック
	 */
	public void checkAccountLimit() {
		
		// At the hard maximum a fixed message is shown. Otherwise a dialog is shown that includes
		// the maximum count from TweetUiUtils.
		if(TweetUiUtils.isAtMaxLimit(this)) {
			DialogHelper.showMessage(this,  "The maximum amount of usable accounts is 5. You have reached the limit.");
		} else {
			TweetUiUtils.showLimitDialog(this, R.string.you_can_use_up_to_5_accounts
				, new Object[] { TweetUiUtils.getMaxAccountCount(this) }
			);
		}
	}
	
	/**
	 * OAuth開始
	 * 
	 * @param openOnBrowser ブラウザで開くか
	 */
	public void startOAuth(boolean openOnBrowser) {
		
		//アカウント数チェック
		if(accountCount <= accounts.size()) {
			checkAccountLimit();
			return;
		}
		
		//開始
		Intent intent = new Intent(this, OAuthActivity.class);
		intent.putExtra(
			OAuthActivity.openOnBrowserExtra
			, openOnBrowser
		);
		// Request code 0 is the case onActivityResult handles to reload and select.
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		final Uri callbackUri = intent.getData();
		// Both a data URI and a pending session are needed; otherwise the intent is ignored.
		if (callbackUri != null && twitterSession != null) {
			/**
			 * Twitterからのコールバックを処理します
			 */
			new ProgressTask(this, "Wait...") {
				boolean loggedIn = false;
				Account account = null;
				@Override
				protected Void doInBackground(Void... params) {
					
					String verifier = callbackUri
						.getQueryParameter("oauth_verifier");
					
					// With no verifier, for example when the user declined, nothing is stored and
					// account stays null.
					if (!StringUtils.isNullOrEmpty(verifier)) {
						// ユーザー認証完了処理
						try {
							// Exchanges the request token and verifier for an access token kept in
							// the shared session.
							twitterSession.accessToken = twitterSession.twitter
								.getOAuthAccessToken(
									twitterSession.requestToken
									, verifier
								);
							account = OAuthActivity.verifyAndStoreAccount(
									context
									, true
									, null
									, twitterSession.accessToken
											.getToken()
									, twitterSession.accessToken
											.getTokenSecret()
							);

							// Each of the three failures is only logged, so loggedIn stays false
							// and account stays null.
							loggedIn = true;// ログイン成功
						} catch (TwitterException e) {
							Log.e("login", e.getMessage());
							e.printStackTrace();// ログイン失敗
						}catch (IOException e) {
							Log.e("login", e.getMessage());
							e.printStackTrace();// ログイン失敗
						} catch (URISyntaxException e) {
							Log.e("login", e.getMessage());
							e.printStackTrace();// ログイン失敗
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					
					// Only a stored account closes the screen. After a failed login the user stays
					// on the list.
					if(account != null) {
						AccountActivity.this
							.selectAccount(account);
					}
					
					super.onPostExecute(result);
				}
			}.start();
		}
	}

	@Override
	public void onClick(View view) {
		
		if(view.getId() == R.id.addAccountButton) {
			startOAuth(false);
		}else {
			DialogHelper.showNotImplemented(this);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		
		if(view.getId() == R.id.addAccountButton) {
			startOAuth(true);
		}
		// Returning true consumes the long press, so onClick does not also fire and start a second
		// OAuth flow.
		return true;
	}
	
	/**
	 * 自動選択
	 */
	public void reloadAndSelectFirst() {
		
		loadAccounts();
		
		ListView listView = (ListView)findViewById(R.id.accountListView);
		// After reload, the first row in the order loadAccounts returns becomes the selected
		// account.
		selectAccount(
			(Account)listView.getItemAtPosition(0)
		);
	}
	
	@Override
	protected void onActivityResult(
		int requestCode
		, int resultCode
		, Intent data
	) {
		
		super.onActivityResult(
			requestCode
			, resultCode
			, data
		);
		
		switch(requestCode) {
			//ＯＡｕｔｈ
			case 0:
				if(RESULT_OK == resultCode) {
					// Only a successful OAuth result reloads the list and picks its first account.
					reloadAndSelectFirst();
				}
				break;
				
			default:
				break;
		}
		
	}
	
	@Override
	public void onCreateContextMenu(
		ContextMenu menu
		, View v
		, ContextMenu.ContextMenuInfo menuInfo
	) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 1 is the one onContextItemSelected treats as delete.
		menu.add(
			Menu.NONE
			, 1
			, Menu.NONE
			, getString(R.string.label_delete_account)
		);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		ListView listView = (ListView)findViewById(R.id.accountListView);
		AdapterView.AdapterContextMenuInfo info
			= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch(item.getItemId()) {
			//アカウント削除
			case 1:
				// info.position is the row that was long-pressed to open the menu.
				final Account account = (Account)listView
					.getItemAtPosition(info.position);
				DialogHelper.showConfirm(
					this
					, getString(R.string.dialog_confirm_delete_account
							, account.getScreenName()
						)
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog
								, int which
							) {
								dialog.dismiss();
								// Only the positive button deletes. Any other button just closes
								// the dialog.
								if(DialogInterface.BUTTON_POSITIVE == which) {
									// If the deleted account is the current one, the current user
									// id is reset to 0 and the key to null before the account is
									// removed.
									if(Preferences
										.getCurrentAccountKey(AccountActivity.this)
										.equals(account.getKey())
									) {
										Preferences.setCurrentUserId(
											AccountActivity.this
											, 0L
										);
										Preferences.setCurrentAccountKey(
											AccountActivity.this
											, null
										);
									}
									DataStore
										.getInstance(AccountActivity.this)
										.deleteAccount(account.getKey())
									;
									// Reloads so the deleted row disappears from the list.
									loadAccounts();
								}
							}
						}
				);
				break;
				
			default:
				DialogHelper.showNotImplemented(this);
				break;
		}
		
		return true;
	}
	
	/**
	 * アカウントを選択し選択画面を終了
	 */
	public void selectAccount(Account account) {
		
		//デフォルトアカウント設定
		DataStore
			.getInstance(this)
			.setDefaultAccount(account.getKey())
		;
		//アカウント選択画面終了
		Intent intent = new Intent();
		intent.putExtra("user_id"
			, account.getUserId()
		);
		intent.putExtra("screen_name"
			, account.getScreenName()
		);
		setResult(
			RESULT_OK
			, intent
		);
		// The caller receives RESULT_OK with the user_id and screen_name extras set above.
		finish();
	}
	
	@Override
	public void onItemClick(
		AdapterView<?> parent
		, View view
		, int position
		, long id
	) {
		
		ListView listView = (ListView)findViewById(R.id.accountListView);
		// Rows at or past the limit cannot be chosen. Example: accountCount 2 and a tap on
		// position 2 shows the limit dialog.
		if(accountCount <= position) {
			checkAccountLimit();
		}else {
			if(listView.getCount() == 0) {
				DialogHelper.reportIssue(this
					, "AccountActivity"
					, "onItemClick"
					, "No account. contact info@support.example"
				);
			}
			selectAccount(
				(Account)listView.getItemAtPosition(
						position
				)
			);
		}
	}
}
