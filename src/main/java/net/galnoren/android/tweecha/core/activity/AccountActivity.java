/*
 * Lists the stored accounts and lets the user pick one, add one through OAuthActivity, or delete
 * one from a long-press context menu. showData reloads the accounts from the database into the
 * list and enables the add button only while fewer than _maxAccount are stored. It runs at
 * creation, after a successful sign-in and after each deletion. Picking an account, by a tap or
 * right after sign-in, goes through selectAccount, which records the login, hands user_id and
 * screen_name back to the caller and finishes.
 */
package net.galnoren.android.tweecha.core.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.adapter.AccountAdapter;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;

public class AccountActivity extends ActionBarActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Account limit, read once in onCreate; it caps both how many accounts may be added and which
	 * rows can be tapped.
	 */
	public int _maxAccount = 0;

	public static final int REQUEST_SIGN_IN = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before the layout is set, so that it
		// takes effect on the inflated views.
		TweechaCore.setTheme(this);
		super.onCreate(savedInstanceState);
		ErrorReporter.setup(this);
		AndroidUtils.setContentView(this, R.layout.activity_account, TweechaPrimeUtils.getIcon(this), true,
				TweechaPreference.isGpuRenderingForced(this));
		TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);
		TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_account);
		TweechaUtils.setBackground(this);

		((Button) findViewById(R.id.addAccountButton)).setOnClickListener(this);
		final ListView listView = (ListView) findViewById(R.id.accountListView);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		// Must be read before showData, which compares it with the account count to set the add
		// button.
		_maxAccount = TweechaPrimeUtils.getMaxAccount(this);

		showData();
	}


	protected void showData() {
		final List<AccountData> list = new ArrayList<AccountData>();
		try {
			// The helper fills the passed list in place; a null first argument is passed through
			// as is.
			TweechaSQLiteOpenHelper.getInstance(this).selectAccount(null, list);
		} catch (StreamCorruptedException e) {
			// On any of the three read failures the error is shown and the method returns, leaving
			// the previous adapter and add-button state unchanged.
			DialogUtils.showError(this, e, null);
			e.printStackTrace();
			return;
		} catch (IOException e) {
			DialogUtils.showError(this, e, null);
			e.printStackTrace();
			return;
		} catch (ClassNotFoundException e) {
			DialogUtils.showError(this, e, null);
			e.printStackTrace();
			return;
		}

		final AccountAdapter accountAdapter = new AccountAdapter(this, R.layout.row_account, list);
		final ListView accountListView		= (ListView) findViewById(R.id.accountListView);
		accountListView.setAdapter(accountAdapter);

		final Button addAccountButton = (Button) findViewById(R.id.addAccountButton);
		// For example, with a limit of 3, three stored accounts disable the button and two enable
		// it.
		if (_maxAccount <= list.size()) {
			addAccountButton.setEnabled(false);
		} else {
			addAccountButton.setEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_account, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (viewId == R.id.addAccountButton) {
			// The request code lets onActivityResult tell this result apart; only REQUEST_SIGN_IN
			// is handled there.
			this.startActivityForResult(new Intent(this, OAuthActivity.class), REQUEST_SIGN_IN);
		} else {
			DialogUtils.showNotImplementedToast(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SIGN_IN:
			if (RESULT_OK == resultCode) {
				// The list is reloaded first so that the newly signed-in account is in the adapter
				// before position 0 is read.
				showData();

				// Select the top account
				final ListView listView = (ListView) findViewById(R.id.accountListView);
				final AccountData account = (AccountData) listView.getItemAtPosition(0);
				selectAccount(account);
			}
			break;

		default:
			break;
		}
	}

	public static final int CONTEXT_ITEM_DELETE = 1;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, CONTEXT_ITEM_DELETE, Menu.NONE, getString(R.string.label_delete_account));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final ListView listView = (ListView) findViewById(R.id.accountListView);
		final AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch(item.getItemId()){
		case CONTEXT_ITEM_DELETE:
			final AccountData account = (AccountData) listView.getItemAtPosition(menuinfo.position);
			DialogUtils.showConfirm(this, getString(R.string.dialog_confirm_delete_account, account.getScreenName()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						final String nowScreenName = TweechaPreference.getScreenName(AccountActivity.this);
						// If the deleted account's key matches the stored screen name, the stored
						// user id and screen name are cleared before the row is removed.
						if (nowScreenName.equals(account.getKey())) {
							TweechaPreference.setUserId(AccountActivity.this, 0l);
							TweechaPreference.setScreenName(AccountActivity.this, null);
						}
						TweechaSQLiteOpenHelper.getInstance(AccountActivity.this).deleteAccount(account.getKey());

						// Redrawing also re-enables the add button when the count drops below the
						// limit.
						showData();
					}
				}
			});
			break;
		default:
			DialogUtils.showNotImplementedToast(this);
		}

		// Returns true for every item, so the selection counts as handled here.
		return true;
	}

	public void selectAccount(AccountData account) {
		// Records the login time for the chosen account before its id and screen name are returned
		// to the caller with RESULT_OK.
		TweechaSQLiteOpenHelper.getInstance(this).updateAccountLoggedInAt(account.getKey());
		final Intent data = new Intent();
		data.putExtra("user_id", account.getUserId());
		data.putExtra("screen_name", account.getScreenName());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ListView listView = (ListView) findViewById(R.id.accountListView);

		// Rows at or beyond the limit are ignored; with a limit of 2, tapping the third row
		// (position 2) does nothing.
		if (_maxAccount > position) {
			// OK
		} else {
			return;
		}

		// Select account
		if (0 == listView.getCount()) {
			DialogUtils.showWarning(this, "AccountActivity", "onItemClick", "No account. contact info@contact.example");
		}
		final AccountData account = (AccountData) listView.getItemAtPosition(position);
		selectAccount(account);
	}
}
