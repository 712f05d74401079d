/*
 * Shows the members of one list, loads them page by page, and lets the list owner remove a member.
 * onCreate reads the list identifiers from the intent extras, or from saved state when there are
 * no extras. It decides whether the signed-in account owns the list, then calls loadMembers.
 * loadMembers starts loader 0, and removeMember starts loader 1. onCreateLoader builds the
 * matching loader and shows a progress dialog. onLoadFinished dismisses that dialog and updates
 * the list according to the result's command, "get_data" or "remove_member".
 */
package net.galnoren.android.tweecha2.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.galnoren.android.debug.ErrorLogger;
import net.galnoren.android.model.Account;
import net.galnoren.android.model.ItemCache;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.model.Paging;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.TimelineLoader.TimelineType;
import net.galnoren.android.tweecha2.adapter.TimelineAdapter;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.tweecha2.model.TaskResult;
import net.galnoren.android.tweecha2.TimelineLoader;
import net.galnoren.android.tweecha2.task.ReadMoreHelper;
import net.galnoren.android.tweecha2.task.TweetUpdateLoader;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.helper.TweetUiUtils;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;
import net.galnoren.android.widget.list.ListViewHolder;

/**
 * リストメンバーのアクティビティクラスです。
 */
public class ListMemberActivity extends android.support.v7.app.AppCompatActivity
		implements LoaderManager.LoaderCallbacks<TaskResult<Object>>, AdapterView.OnItemClickListener {

	/**
	 * True only when the signed-in account's user id equals listOwnerId. It controls whether the
	 * Remove context item is offered, and it is passed to the member loader.
	 */
	private boolean isOwner = false;
	/**
	 * Together with listId and listName, this identifies the list being shown. The three values
	 * are filled in onCreate and written out in onSaveInstanceState.
	 */
	private long listOwnerId = 0;
	private long listId = 0;
	private String listName = "";

	/**
	 * Set by onCreateLoader for either loader id and dismissed in onLoadFinished. Both loaders
	 * share this single reference.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Handed to the loader parameters as the cache. When a new adapter is created in
	 * onLoadFinished, its rows come from this cache's items.
	 */
	private ItemCache memberCache = new ItemCache("temp", "sys:list_member", null);
	/**
	 * The same Paging object goes into every set of loader parameters. A read-more click reads its
	 * current cursor to ask for the next page.
	 */
	private Paging paging = new Paging();

	private ListView listView = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved so that onCreate can restore the list when the activity is recreated without
		// intent extras.
		outState.putLong("list_owner_id", listOwnerId);
		outState.putLong("list_id", listId);
		outState.putString("list_name", listName);
	}

	/**
	 * リストメンバーを読み込みます。
	 */
	public void loadMembers(int itemPosition, long cursor) {

		// The cursor is stored before the account lookup, so it changes even when the lookup fails
		// and no load starts.
		paging.setCursor(cursor);

		Account account = null;
		// If the account cannot be obtained, an error dialog is shown and the method returns
		// before any loader is started.
		try {
			account = TwitterClientProvider.getAccount(this);
		} catch (Exception ex) {
			DialogHelper.showError(this, ex, null);
			return;
		}

		listView = (ListView) findViewById(R.id.mainListView);

		listView.setOnItemClickListener(this);

		TweetUpdateLoader.Params tuParams = new TweetUpdateLoader.Params();
		tuParams.isListOwner = isOwner;
		tuParams.context = this;
		tuParams.account = account;
		tuParams.listViewHolder = new ListViewHolder(listView);
		tuParams.layoutId = R.layout.rowset_timeline;
		tuParams.timelineType = TimelineType.Timeline;
		tuParams.screenName = account.getScreenName();
		// This is -2 for the first load from onCreate. Otherwise it is the position of the
		// read-more row that was tapped.
		tuParams.itemPosition = itemPosition;
		tuParams.paging = paging;
		tuParams.listOwnerId = listOwnerId;
		tuParams.listId = listId;
		tuParams.cache = memberCache;

		// ローダーを実行。
		Bundle data = new Bundle();
		// The parameters travel to onCreateLoader inside a Bundle as a Serializable value under
		// the key "update_tweet_params".
		data.putSerializable("update_tweet_params", tuParams);
		// restartLoader with id 0 drops any earlier member loader and calls onCreateLoader again,
		// so each call starts a fresh load.
		getSupportLoaderManager().restartLoader(0, data, this);
	}

	@Override
	public void onResume() {
		AccountManager.refreshTheme(this);

		super.onResume();
	}

	/**
	 * リストのメンバーを表示します。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ErrorLogger.Tracer.start(true);

		AccountManager.applyTheme(this);

		super.onCreate(savedInstanceState);

		AccountManager.setupLayout(this, R.layout.activity_list_member, R.string.label_list_members);

		// Intent extras take priority over saved state. When neither exists, the ids stay 0 and
		// the name stays "".
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			listOwnerId = b.getLong("list_owner_id");
			listId = b.getLong("list_id");
			listName = b.getString("list_name");
		} else if (savedInstanceState != null) {
			listOwnerId = savedInstanceState.getLong("list_owner_id");
			listId = savedInstanceState.getLong("list_id");
			listName = savedInstanceState.getString("list_name");
		}

		try {
			// The double negation makes this a plain equality test. If the account lookup fails,
			// the method returns before the list is set up or loaded.
			isOwner = !(TwitterClientProvider.getAccount(this).getUserId() != listOwnerId);
		} catch (Exception ex) {
			DialogHelper.showError(this, ex, null);
			return;
		}

		// For example, a list named "friends" gets a title of "friends/" followed by the members
		// label.
		TweetUiUtils.setTitle(this, listName + "/" + getString(R.string.label_list_members));

		listView = (ListView) findViewById(R.id.mainListView);

		// リストをクリック可能に。
		listView.setOnItemClickListener(this);

		// コンテキストメニューを登録。
		registerForContextMenu(listView);

		// Position -2 marks the first load, and cursor -1 asks for the first page in Twitter's
		// cursor scheme.
		loadMembers(-2, -1);

		ErrorLogger.Tracer.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Adapter items are string keys. The repository lookup may return null, in which case a
		// non-read-more tap does nothing.
		String key = (String) ((ListView) parent).getAdapter().getItem(position);
		NotificationItem item = TweetRepository.find(this, key);

		// A row counts as a read-more row when its key contains the enum name read_more. A load
		// starts only if ReadMoreHelper.setLoading returns true.
		if (key.contains(NotificationItem.StatusKind.read_more.name())) {

			if (ReadMoreHelper.setLoading(view, true)) {
				loadMembers(position, paging.getCursor());
			}
		} else {
			if (item != null) {
				try {
					// Tapping the signed-in user's own row does nothing. Any other user opens
					// SubActivity with that user's screen name.
					if (TwitterClientProvider.getAccount(this).getScreenName().equals(item.getScreenName())) {
						return;
					}
				} catch (Exception ex) {
					DialogHelper.showError(this, ex, null);
					return;
				}

				Intent intent = new Intent(this, SubActivity.class);
				intent.putExtra("screen_name", item.getScreenName());
				intent.putExtra("item_name", "sys:tweets");
				startActivity(intent);
			}
		}
	}

	/**
	 * ユーザをリストから削除します。
	 */
	public void removeMember(final String statusKey) {

		Bundle data = new Bundle();
		data.putLong("list_owner_id", listOwnerId);
		data.putLong("list_id", listId);
		data.putString("item_key", statusKey);
		// Loader id 1 keeps a removal from replacing a member load that runs under id 0.
		getSupportLoaderManager().restartLoader(1, data, this);
	}

	/**
	 * 非同期タスクのローダーを生成します。
	 */
	@Override
	public Loader<TaskResult<Object>> onCreateLoader(int id, Bundle data) {

		// For an id other than 0 or 1, this stays null and null is returned.
		android.support.v4.content.AsyncTaskLoader loader = null;

		switch (id) {
			case 0: {

				progressDialog = DialogHelper.showProgress(this, getString(R.string.info_connecting));

				TweetUpdateLoader.Params loadParams = (TweetUpdateLoader.Params) (data.getSerializable("update_tweet_params"));

				loader = new TweetUpdateLoader(loadParams);
				// forceLoad starts the background work at once instead of waiting for the loader
				// to be started.
				loader.forceLoad();
			} break;

			case 1: {

				progressDialog = DialogHelper.showProgress(this, getString(R.string.info_connecting));

				loader = new RemoveMemberLoader(this, data);
				loader.forceLoad();
			} break;
		}

		return (Loader<TaskResult<Object>>) loader;
	}

	/**
	 * 非同期タスク(onLoadFinished)の処理結果に従って、UIをリフレッシュします。
	 */
	@Override
	public void onLoadFinished(Loader<TaskResult<Object>> loader, TaskResult<Object> result) {

		// The dialog is dismissed first, on both the error path and the success path.
		DialogHelper.dismiss(progressDialog);

		if (result.hasError()) {

			AccountManager.showError(this, result.exception, null);

		} else {

			String command = result.command;
			ListView listView = (ListView) findViewById(R.id.mainListView);

			if ("get_data".equals(command)) {
				// The result extras carry both the request and the original parameters.
				// request.load() runs here on the UI thread, and any exception shows an error and
				// leaves the list unchanged.
				TimelineLoader request = (TimelineLoader) result.extras.getSerializable("request_data");
				TweetUpdateLoader.Params loadParams = (TweetUpdateLoader.Params) (result.extras.getSerializable("update_tweet_params"));

				TimelineAdapter adapter = null;
				try {

					request.load();
					adapter = (TimelineAdapter) listView.getAdapter();

					// An adapter that is already attached is reused. A new one is built only on
					// the first successful load.
					if (adapter == null) {

						adapter = new TimelineAdapter(
								this,
								loadParams.account,
								loadParams.layoutId,
								loadParams.timelineType,
								loadParams.cache.getItems(),
								loadParams.displayOptions);
					}
				} catch (Exception ex) {
					AccountManager.showError(this, ex, null);
					return;
				}

				// The first visible index and the pixel offset of its view are captured because
				// setAdapter resets scrolling. For example, index 10 with top -35 is put back by
				// setSelectionFromTop(10, -35).
				int index = listView.getFirstVisiblePosition();
				int top = ((listView.getCount() > 0 && listView.getChildAt(0) != null)
						? listView.getChildAt(0).getTop()
						: 0);

				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setSelectionFromTop(index, top);
			} else if ("remove_member".equals(command)) {

				// The adapter row is removed by the same key that RemoveMemberLoader copied into
				// the result extras.
				String statusKey = result.extras.getString("item_key");

				TimelineAdapter adapter = (TimelineAdapter) listView.getAdapter();
				adapter.remove(statusKey);

				adapter.notifyDataSetChanged();
				DialogHelper.showMessage(this, getString(R.string.info_removed));
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<TaskResult<Object>> loader) {
	}

	/**
	 * コンテキストメニューの生成
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);

		// The item is added only when the menu is still empty, only for the owner, and only for
		// the member list. Item id 1 matches the case in onContextItemSelected.
		if (menu.size() <= 0) {

			if (isOwner) {
				if (R.id.mainListView == view.getId()) {
					menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.label_remove));
				}
			}
		}
	}

	/**
	 * コンテキストメニューの項目をクリックした際の処理です。(onContextItemSelected)
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {

		boolean result = false;

		ListView listView = (ListView) findViewById(R.id.mainListView);
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (listView == null) {
			DialogHelper.showMessage(this, "The listView is null.");
		} else if (menuInfo == null) {
			DialogHelper.showMessage(this, "The menuinfo is null.");
		} else {

			// The key of the long-pressed row is captured here. It is used only if the user
			// confirms with the positive button.
			final String member = (String) listView.getItemAtPosition(menuInfo.position);

			switch (item.getItemId()) {

			case 1: {
				DialogHelper.showConfirm(this, getString(R.string.confirm_remove_member_from_list),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ダイアログを閉じる。
							dialog.dismiss();
							if (DialogInterface.BUTTON_POSITIVE == which) {

								// リストからユーザを除去
								removeMember(member);
							}
						}
					});
			} break;

			default: {
				// 実装していない。
				DialogHelper.showNotImplemented(this);
			} break;
			}

			// True tells the framework that the selection was handled, including the
			// not-implemented case.
			result = true;
		}

		return result;
	}

	/**
	 * このアクティビティの非同期タスクを実装します。
	 */
	public static class RemoveMemberLoader extends android.support.v4.content.AsyncTaskLoader {

		/**
		 * This class is static and nested, so it keeps only the context and the values it copies
		 * from the Bundle at construction.
		 */
		private final Context context;
		private final long listOwnerId;
		private final long listId;
		private final String memberKey;

		public RemoveMemberLoader(Context context, Bundle data) {

			super(context);
			this.context = context;
			listOwnerId = data.getLong("list_owner_id");
			listId = data.getLong("list_id");
			memberKey = data.getString("item_key");
		}

		@Override
		public Object loadInBackground() {

			// リストからメンバーを除外
			return removeMemberFromList();
		}

		public TaskResult<Object> removeMemberFromList() {

			// The command "remove_member" routes the result in onLoadFinished. The key is put into
			// the extras before the call, so it is present even on failure.
			TaskResult<Object> result = new TaskResult<Object>("remove_member", null);
			result.extras.putString("item_key", memberKey);

			try {
				// A failure while parsing the user id or calling the API is stored in
				// result.exception instead of being thrown. onLoadFinished then reports it through
				// hasError.
				Long userId = NotificationItem.parseUserId(memberKey);

				twitter4j.Twitter client = TwitterClientProvider.getSession(context).getTwitter();
				client.destroyUserListMember(listId, userId);
			} catch (Exception ex) {
				result.exception = ex;
			}

			return result;
		}
	}
}
