/*
 * Shows the members of one list and lets the list's owner remove them. Pages of members load
 * through loader id 0, which wraps an UpdateTweetAsyncTaskLoader; removals go through loader id 1,
 * which wraps the nested RemoveMemberFromListAsyncTaskLoader. Both loaders report back to
 * onLoadFinished, which uses the result's task name to choose between rebuilding the list and
 * dropping one row. The owner id, slug and name come from the intent extras or the saved state,
 * and they feed both loaders. The shared cursor carries the paging position from one load to the
 * next.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.galnoren.android.log.LogUtilsAndroid;
import net.galnoren.android.support.v4.ListViewAccessor;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.tweecha.core.adapter.TweetAdapter;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha.core.data.TaskLoaderResult;
import net.galnoren.android.tweecha.core.data.TweechaRequestData;
import net.galnoren.android.tweecha.core.task.UpdateTweetAsyncTaskLoader;
import net.galnoren.android.tweecha.core.task.UpdateTweetTask;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.twitter.TweetList;
import net.galnoren.android.twitter.TwitterCursor;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.android.tweecha2.activity.SubActivity;

/**
 * リストメンバー アクティビティ
 *
 */
public class ListMemberActivity extends ActionBarActivity implements
		LoaderManager.LoaderCallbacks<TaskLoaderResult<Object>>,
		AdapterView.OnItemClickListener {
	
	/**
	 * Id of the single context menu entry, added in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	public static final int CONTEXT_ITEM_REMOVE = 1;

	/**
	 * Loader ids passed to restartLoader; onCreateLoader switches on them to build the right
	 * loader.
	 */
	public static final int TASK_LOADER_TYPE_GET_DATA = 0;
	public static final int TASK_LOADER_TYPE_REMOVE_MEMBER = 1;
	
	/**
	 * Bundle keys shared by the intent extras, the saved instance state and the arguments of the
	 * remove loader.
	 */
	public static final String KEY_LIST_OWNER_ID = "list_owner_id";
	public static final String KEY_LIST_SLUG = "list_slug";
	public static final String KEY_LIST_NAME = "list_name";
	public static final String KEY_ITEM_KEY = "item_key";

	/**
	 * The remove loader puts this name on its result so that onLoadFinished can route it.
	 */
	public static final String TASK_NAME_REMOVE_MEMBER = "remove_member";
	
	// --------------------------------------------------

	private boolean _isOwner = false;

	/**
	 * These defaults stay in place when neither the extras nor the saved state supply values.
	 */
	private long _listOwnerId = 0;
	private String _slug = "";
	private String _listName = "";

	private ProgressDialog _progressDialog = null;
	/**
	 * Handed to the loader through its params; on the first load the adapter is built from this
	 * list's item ids.
	 */
	private TweetList _tweetList = new TweetList("temp", "sys:list_member", null, 0);
	/**
	 * getData stores the requested cursor here, and a later "read more" tap passes the stored
	 * value back in.
	 */
	private TwitterCursor _twitterCursor = new TwitterCursor();

	private ListView _listView = null;
	
	// --------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Restored in onCreate when the activity is recreated without intent extras.
		outState.putLong(KEY_LIST_OWNER_ID, _listOwnerId);
		outState.putString(KEY_LIST_SLUG, _slug);
		outState.putString(KEY_LIST_NAME, _listName);
	}

	// --------------------------------------------------
	
	public void getData(int index, long nextCursor) {
		
		// onCreate calls this with index -2 and cursor -1; a "read more" tap calls it with that
		// row's position and the current cursor.
		_twitterCursor.setCursor(nextCursor);
		AccountData account = null;
		// If the account can't be read, the error is shown and no load starts.
		try {
			account = TweechaCore.getAccount(this);
		} catch (Exception e) {
			DialogUtils.showError(this, e, null);
			return;
		}
		
		_listView = (ListView) findViewById(R.id.mainListView);
		_listView.setOnItemClickListener(this);
		UpdateTweetAsyncTaskLoader.UpdateTweetParams updateTweetParams = new UpdateTweetAsyncTaskLoader.UpdateTweetParams();

		updateTweetParams._isOwner = _isOwner;
		updateTweetParams._activity = this;
		updateTweetParams._account = account;
		updateTweetParams._listViewAccessor = new ListViewAccessor(_listView);
		updateTweetParams._layout = R.layout.rowset_timeline;
		updateTweetParams._itemType = TwitterViewInfo.ItemType.Timeline;
		updateTweetParams._screenName = account.getScreenName();
		updateTweetParams._index = index;
		updateTweetParams._twitterCursor = _twitterCursor;
		updateTweetParams._ownerId= _listOwnerId;
		updateTweetParams._slug = _slug;
		updateTweetParams._tweetList = _tweetList;

		// The params travel as a Serializable in the loader bundle; onCreateLoader unpacks them
		// under the same key.
		final Bundle bundle = new Bundle();
		bundle.putSerializable("update_tweet_params", updateTweetParams);
		// restartLoader makes onCreateLoader build a fresh loader for id 0 every time, even while
		// an earlier load of that id still exists.
		getSupportLoaderManager().restartLoader(TASK_LOADER_TYPE_GET_DATA, bundle, this);
	}
	
	// --------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtilsAndroid.s_instance.outputStopwatchTotalBegin(true);

		// The theme is set before super.onCreate and setContentView so that the layout inflates
		// with it.
		TweechaCore.setTheme(this);
		super.onCreate(savedInstanceState);
		ErrorReporter.setup(this);

		AndroidUtils.setContentView(this, R.layout.activity_list_member,
				TweechaPrimeUtils.getIcon(this), true, TweechaPreference.isGpuRenderingForced(this));
		TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);
		TweechaUtils.setBackground(this);

		Bundle extras = getIntent().getExtras();
		// Extras take precedence over the saved state; a key missing from the extras reads as 0 or
		// null.
		if (extras != null) {
			_listOwnerId = extras.getLong(KEY_LIST_OWNER_ID);
			_slug = extras.getString(KEY_LIST_SLUG);
			_listName = extras.getString(KEY_LIST_NAME);
		} else if (savedInstanceState != null) {
			_listOwnerId = savedInstanceState.getLong(KEY_LIST_OWNER_ID);
			_slug = savedInstanceState.getString(KEY_LIST_SLUG);
			_listName = savedInstanceState.getString(KEY_LIST_NAME);
		}

		// _isOwner is true only when the current account's user id equals the list owner id; if
		// this check fails, the method returns before the list is set up or loaded.
		try {
			_isOwner = (TweechaCore.getAccount(this).getUserId() == _listOwnerId) ? true
					: false;
		} catch (Exception e) {
			DialogUtils.showError(this, e, null);
			return;
		}
		
		// The title reads as the list name, a slash, then the members label.
		TweechaPrimeUtils.setAppTitle(this, _listName + "/"
				+ getString(R.string.label_list_members));

		_listView = (ListView) findViewById(R.id.mainListView);
		_listView.setOnItemClickListener(this);
		// Long presses on the list open the menu built in onCreateContextMenu.
		registerForContextMenu(_listView);
		
		getData(-2, -1);

		LogUtilsAndroid.s_instance.outputStopwatchTotalEnd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	// --------------------------------------------------
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// Adapter items are item id strings; the cache lookup below may give null.
		ListView listView = (ListView) parent;
		final String itemId = (String) listView.getAdapter()
				.getItem(position);
		TweetData item = TweetDataCache.getAndShowError(this, itemId);

		// A "read more" row is recognised by its id containing the read_more type name; this test
		// comes before the null check on item, so it works without a cache entry.
		if (itemId.contains(TweetData.TweetDataType.read_more.name())) {
			// 続きを読み込む

			boolean isProcessing = UpdateTweetTask.setProcessing(view, true);
			// A new page is requested only when setProcessing returns true.
			if (isProcessing) {
				getData(position, _twitterCursor.getCursor());
			}
		} else if (item != null) {
			// ツイートをクリック→サブ
			try {
				AccountData account = TweechaCore.getAccount(this);
				// Tapping one of the account's own tweets does nothing.
				if (account.getScreenName().equals(item.getScreenName())) {
					// 自分のツイートをクリック
					return;
				}
			} catch (Exception e) {
				DialogUtils.showError(this, e, null);
				return;
			}
			// Any other user opens SubActivity showing that user's tweets.
			Intent intent = new Intent(this, SubActivity.class);
			intent.putExtra("screen_name", item.getScreenName());
			intent.putExtra("item_name", "sys:tweets");
			startActivity(intent);
		}
	}

	// --------------------------------------------------
	
	public void removeMemberFromList(final String itemKey) {
		// The remove loader's constructor reads these arguments; the item key also comes back in
		// its result so that the row can be dropped.
		final Bundle bundle = new Bundle();
		bundle.putLong(KEY_LIST_OWNER_ID, _listOwnerId);
		bundle.putString(KEY_LIST_SLUG, _slug);
		bundle.putString(KEY_ITEM_KEY, itemKey);
		getSupportLoaderManager().restartLoader(TASK_LOADER_TYPE_REMOVE_MEMBER, bundle, this);
	}
	
	// --------------------------------------------------
	// AsyncTaskLoader
	//

	@SuppressWarnings("unchecked")
	@Override
	public Loader<TaskLoaderResult<Object>> onCreateLoader(final int id,
			final Bundle args) {
		// Raw type, because two loader classes are used; an unknown id returns null.
		AsyncTaskLoader loader = null;

		switch (id) {
		case TASK_LOADER_TYPE_GET_DATA:
			_progressDialog = DialogUtils.showProgress(this,
					getString(R.string.info_connecting));
			UpdateTweetAsyncTaskLoader.UpdateTweetParams params = (UpdateTweetAsyncTaskLoader.UpdateTweetParams) args
					.getSerializable("update_tweet_params");
			loader = new UpdateTweetAsyncTaskLoader(params);
			// forceLoad starts the background work at once.
			loader.forceLoad();
			break;
		case TASK_LOADER_TYPE_REMOVE_MEMBER:
			_progressDialog = DialogUtils.showProgress(this,
					getString(R.string.info_connecting));
			loader = new RemoveMemberFromListAsyncTaskLoader(this, args);
			loader.forceLoad();
			break;
		default:
			break;
		}
		return loader;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader<TaskLoaderResult<Object>> loader,
			TaskLoaderResult<Object> data) {
		// The dialog is dismissed before the error check, so failed loads close it too.
		DialogUtils.dismiss(_progressDialog);
		if (data.hasThrowable()) {
			TweechaUtils.showError(this, data._throwable, null);
			return;
		}
		String taskName = data._taskName;
		ListView listView = (ListView) findViewById(R.id.mainListView);
		int index, top;

		if ("get_data".equals(taskName)) {
			// The result bundle carries the request data and the params that were sent.
			TweechaRequestData tweechaRequestData = (TweechaRequestData)data._bundle.getSerializable("request_data");
			UpdateTweetAsyncTaskLoader.UpdateTweetParams updateTweetParams = (UpdateTweetAsyncTaskLoader.UpdateTweetParams)data._bundle.getSerializable("update_tweet_params");
			TweetAdapter tweetAdapter = null;
			try {
				// The existing adapter is reused; a new one is built only on the first load.
				tweechaRequestData.updateTweetData();
				tweetAdapter = (TweetAdapter) listView.getAdapter();
				if (tweetAdapter == null) {
					tweetAdapter = new TweetAdapter(this, updateTweetParams._account, updateTweetParams._layout,
							updateTweetParams._itemType, updateTweetParams._tweetList.getItemIds(), updateTweetParams._timelineCategory);
				}
			} catch (Exception e) {
				TweechaUtils.showError(this, e, null);
				return;
			}

			// スクロール位置を保ったままアダプターを設定する
			index = listView.getFirstVisiblePosition();
			// The first visible row and its pixel offset are captured because setAdapter resets
			// scrolling. For example, row 5 scrolled 30px under the top gives top -30, and
			// setSelectionFromTop(5, -30) restores that view; an empty list gives 0.
			top = (listView.getCount() > 0 && listView.getChildAt(0) != null) ? listView.getChildAt(0).getTop()
					: 0;
			listView.setAdapter(tweetAdapter);
			tweetAdapter.notifyDataSetChanged();
			listView.setSelectionFromTop(index, top);
		} else if (TASK_NAME_REMOVE_MEMBER.equals(taskName)) {
			// The key echoed back by the remove loader identifies the row that adapter.remove
			// drops.
			String itemKey = data._bundle.getString(KEY_ITEM_KEY);
			TweetAdapter adapter = (TweetAdapter) listView.getAdapter();
			adapter.remove(itemKey);
			adapter.notifyDataSetChanged();
			
			DialogUtils.showInfoToast(this, getString(R.string.info_removed));
		}
	}

	/**
	 * Holds no loader data, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<TaskLoaderResult<Object>> loader) {
	}
	
	// --------------------------------------------------
	// OnCreateContextMenu, OnContextItemSelected
	//

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The remove entry is added only when the menu is still empty, and only for the list owner
		// long-pressing the main list.
		if (menu.size() <= 0) {
			if (_isOwner && R.id.mainListView == v.getId()) {
				menu.add(Menu.NONE, CONTEXT_ITEM_REMOVE, Menu.NONE,
						getString(R.string.label_remove));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;

		// If the list view or the menu info is null, a warning toast is shown and false is
		// returned; otherwise any item id returns true.
		ListView listView = (ListView) findViewById(R.id.mainListView);
		AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (listView == null) {
			DialogUtils.showWarningToast(this, "The listView is null.");
		} else if (menuinfo == null) {
			DialogUtils.showWarningToast(this, "The menuinfo is null.");
		} else {
			// The long-pressed item's id is captured as final for use in the dialog callback.
			final String itemId = (String) listView
					.getItemAtPosition(menuinfo.position);

			switch (item.getItemId()) {
			case CONTEXT_ITEM_REMOVE:
				DialogUtils.showConfirm(this,
						getString(R.string.confirm_remove_member_from_list),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the positive button starts the removal; the negative button
								// just closes the dialog.
								dialog.dismiss();
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									removeMemberFromList(itemId);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
								}
							}
						});
				break;
			default:
				DialogUtils.showNotImplementedToast(this);
			}
			ret = true;
		}
		return ret;
	}
	
	// --------------------------------------------------
	
	public static class RemoveMemberFromListAsyncTaskLoader extends AsyncTaskLoader<TaskLoaderResult<Object>> {

		/**
		 * The arguments are copied once in the constructor so that the bundle isn't needed later.
		 */
		private final Context _context;
		private final long _listOwnerId;
		private final String _slug;
		private final String _itemKey;

		public RemoveMemberFromListAsyncTaskLoader(Context context, Bundle args) {
			super(context);
			_context = context;		
			_listOwnerId = args.getLong(KEY_LIST_OWNER_ID);
			_slug = args.getString(KEY_LIST_SLUG);
			_itemKey = args.getString(KEY_ITEM_KEY);
		}
		
		@Override
		public TaskLoaderResult<Object> loadInBackground() {
			// The result always carries the task name and item key; an exception is stored in
			// _throwable instead of being thrown, so onLoadFinished shows it.
			TaskLoaderResult<Object> data = new TaskLoaderResult<Object>(TASK_NAME_REMOVE_MEMBER, null);
			data._bundle.putString(KEY_ITEM_KEY, _itemKey);
			try {
				// The member's user id is derived from the item key, then removed from the list
				// given by owner id and slug.
				Long userId = TweetData.getOriginalId(_itemKey);
				TweechaCore.getTwitterInfo(_context)
						.getTwitter()
						.destroyUserListMember(_listOwnerId, _slug, userId);
			} catch (Exception e) {
				data._throwable = e;
			}
			return data;
		}
		
	}

}
