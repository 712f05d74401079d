/*
 * Adds one user, given by the member_id extra, to one of the current account's own Twitter lists,
 * or lets the user create a new list first. onCreate loads the account, shows the stored lists it
 * owns, and wires the list taps and the two buttons. A tap packs the list slug and member id into
 * a bundle and restarts loader 0. onCreateLoader shows a progress dialog and starts
 * AddToListAsyncTaskLoader, whose background call adds the member, and onLoadFinished dismisses
 * the dialog and either reports the error or confirms and finishes. A list created in
 * EditListActivity is put at the front of the stored lists and flagged in the result intent.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.log.LogUtilsAndroid;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.data.TaskLoaderResult;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.tweecha2.activity.EditListActivity;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TwitterUserList;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;

public class AddToListActivity extends ActionBarActivity
		implements LoaderManager.LoaderCallbacks<TaskLoaderResult<Void>>,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Progress dialog shared by onCreateLoader and onLoadFinished; at most one request shows it at
	 * a time.
	 */
	private ProgressDialog _progressDialog = null;

	/**
	 * User to add; stays 0 when the activity starts with neither extras nor a saved state.
	 */
	private long _memberId = 0l;
	private AccountData _accountData = null;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtilsAndroid.s_instance.outputStopwatchTotalBegin(true);

		TweechaCore.setTheme(this);
		super.onCreate(savedInstanceState);

		// Account data
		_accountData = TweechaCore.getAccountDataWithShowError(this);
		// Without an account nothing below runs: no layout, listeners or lists are set up.
		if (null == _accountData) {
			return;
		}

		ErrorReporter.setup(this);
		AndroidUtils.setContentView(this, R.layout.activity_add_to_list, TweechaPrimeUtils.getIcon(this), true,
				TweechaPreference.isGpuRenderingForced(this));
		TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);
		TweechaPrimeUtils.setAppTitle(this, R.string.label_add_to_list);
		TweechaUtils.setBackground(this);

		// Extra
		final Bundle extras = getIntent().getExtras();
		// Launch extras take priority; with no extras but a saved state the activity closes rather
		// than continue without a member id.
		if (extras != null) {
			_memberId = extras.getLong(KEY_MEMBER_ID);
		} else if (savedInstanceState != null) {
			finish();
			return;
		}

		final ListView listView = (ListView)findViewById(R.id.mainListView);
		listView.setOnItemClickListener(this);

		final Button createNewListButton = (Button) findViewById(R.id.createNewListButton);
		final Button cancelButton = (Button) findViewById(R.id.cancelButton);
		createNewListButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The stored lists are then narrowed to those whose owner id equals this account's user
		// id, so lists the account does not own are not offered.
		final List<TwitterUserList> allItems = TweechaPreference.getTwitterUserLists(this, _accountData.getUserId());
		final List<TwitterUserList> items = new ArrayList<TwitterUserList>();

		// List by account data
		for (final TwitterUserList l : allItems) {
			if (_accountData.getUserId() == l._ownerId) {
				items.add(l);
			}
		}

		showData(items);

		LogUtilsAndroid.s_instance.outputStopwatchTotalEnd();
	}

	public void showData(List<TwitterUserList> items) {
		final TwitterListAdapter adapter = new TwitterListAdapter(this, R.layout.row_twitter_list, items);
		final ListView listView = (ListView)findViewById(R.id.mainListView);
		listView.setAdapter(adapter);
	}



	 //--------------------------------------------------------------
	 //	Action bar
	 //--------------------------------------------------------------
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 return true;
	 }




	//--------------------------------------------------------------
	//	Events
	//--------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ListView listView = (ListView)parent;
		final TwitterUserList list = (TwitterUserList) listView.getAdapter().getItem(position);

		final Bundle bundle = new Bundle();
		bundle.putString(KEY_LIST_SLUG, list._slug);
		bundle.putLong(KEY_MEMBER_ID, _memberId);

		// restartLoader discards any earlier loader with id 0, so each tap starts a new request
		// with the tapped list's slug rather than reusing a finished result.
		getSupportLoaderManager().restartLoader(0, bundle, this);
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (viewId == R.id.cancelButton) {
			finish();
		} else if (viewId == R.id.createNewListButton) {
			final Intent intent = new Intent(this, EditListActivity.class);
			// The outcome comes back in onActivityResult under REQUEST_EDIT_LIST.
			startActivityForResult(intent, REQUEST_EDIT_LIST);
		} else {
			DialogUtils.showNotImplementedToast(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_EDIT_LIST:
			if (RESULT_OK == resultCode) {
				final List<TwitterUserList> items = TweechaPreference.getTwitterUserLists(this, _accountData.getUserId());
				// The returned list is inserted at index 0 of the stored lists and saved back, so
				// it appears first from now on.
				final TwitterUserList list = (TwitterUserList) data.getSerializableExtra("user_list");
				items.add(0, list);
				TweechaPreference.setTwitterUserLists(this, _accountData.getUserId(), items);

				// The launching intent, with its original extras, is reused as the result and
				// carries the new-list flag; a later successful add finishes without calling
				// setResult again, so this RESULT_OK result still stands.
				getIntent().putExtra(KEY_IS_NEW_LIST_CREATED, true);
				setResult(RESULT_OK, getIntent());

				// Lists by account data, as in onCreate
				final List<TwitterUserList> ownItems = new ArrayList<TwitterUserList>();
				for (final TwitterUserList l : items) {
					if (_accountData.getUserId() == l._ownerId) {
						ownItems.add(l);
					}
				}
				showData(ownItems);
			}
			break;

		default:
			break;
		}
	}





	//--------------------------------------------------------------
	//	Asynchronous
	//--------------------------------------------------------------

	public static final String KEY_LIST_NAME = "list_name";
	public static final String KEY_LIST_SLUG = "list_slug";
	public static final String KEY_MEMBER_ID = "member_id";
	public static final String KEY_IS_NEW_LIST_CREATED = "is_new_list_created";
	/**
	 * Adds the member to the list in the background; the slug and member id come from the bundle
	 * built in onItemClick, and any failure is stored in the result rather than thrown.
	 */
	public static class AddToListAsyncTaskLoader extends AsyncTaskLoader<TaskLoaderResult<Void>> {

		private final String _slug;
		private final long _memberId;

		public AddToListAsyncTaskLoader(Context context, Bundle bundle) {
			super(context);

			_slug = bundle.getString(KEY_LIST_SLUG);
			_memberId = bundle.getLong(KEY_MEMBER_ID);
		}

		@Override
		public TaskLoaderResult<Void> loadInBackground() {
			final TaskLoaderResult<Void> result = new TaskLoaderResult<Void>();
			// If the account lookup fails, the failure is returned at once, for onLoadFinished to
			// report on the UI thread, and no list member is added.
			long userId = 0l;
			try {
				userId = TweechaCore.getAccount(getContext()).getUserId();
			} catch (Exception e) {
				result._throwable = e;
				return result;
			}

			try {
				// The list is addressed by the current account's user id together with the slug.
				TweechaCore.getTwitterInfo(getContext()).getTwitter().createUserListMember(userId, _slug, _memberId);
			} catch (Exception e) {
				result._throwable = e;
			}

			return result;
		}

	}//--- AddToListAsyncTaskLoader ---

	/**
	 * Request code for EditListActivity, matched in onActivityResult.
	 */
	public static final int REQUEST_EDIT_LIST = 1;
	@Override
	public Loader<TaskLoaderResult<Void>> onCreateLoader(int id, Bundle args) {
		// Shown each time a loader is created and dismissed in onLoadFinished; a second tap
		// replaces the loader, so the first tap's dialog is dismissed here.
		DialogUtils.dismiss(_progressDialog);
		_progressDialog = DialogUtils.showProgress(this, getString(R.string.info_connecting));

		final AddToListAsyncTaskLoader loader =
				new AddToListAsyncTaskLoader(this, args);
		loader.forceLoad();
		return loader;
	}
	@Override
	public void onLoadFinished(Loader<TaskLoaderResult<Void>> loader,
			TaskLoaderResult<Void> result) {

		DialogUtils.dismiss(_progressDialog);

		// On success a toast confirms and the activity closes; on failure it stays open so another
		// list can be tapped.
		if (result.hasThrowable()) {
			TweechaUtils.showError(this, result._throwable, null);
		} else {
			DialogUtils.showInfoToast(this, getString(R.string.info_added_to_list));
			finish();
		}

	}

	@Override
	public void onLoaderReset(Loader<TaskLoaderResult<Void>> loader) {
	}

	//--------------------------------------------------------------
	//	Adapter
	//--------------------------------------------------------------


	public class TwitterListAdapter extends ArrayAdapter<TwitterUserList> {

		private int _layout;
		private List<TwitterUserList> _items;
		private LayoutInflater _inflater;

		public List<TwitterUserList> getData() {
			return _items;
		}


		public TwitterListAdapter(Context context, int textViewResourceId, List<TwitterUserList> objects) {
			super(context, textViewResourceId, objects);

			_layout = textViewResourceId;
			_items = objects;
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}


		/**
		 * A new row is inflated on every call and the passed-in view is not reused; the lock icon
		 * is visible only for lists that are not public.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


			// Inflate
			convertView = _inflater.inflate(_layout, null);


			final TwitterUserList item = _items.get(position);

			final TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			titleTextView.setText(item._name);

			final View lockImageView = convertView.findViewById(R.id.lockImageView);
			lockImageView.setVisibility(item._isPublic ? View.GONE : View.VISIBLE);


			return convertView;
		}

	}//--- TwitterListAdapter ---

}
