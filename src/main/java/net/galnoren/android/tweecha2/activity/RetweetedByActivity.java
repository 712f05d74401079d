/*
 * Shows the users who retweeted one tweet. onCreate takes the tweet id from the intent or saved
 * state and restarts loader 0 with it. RetweetedByLoader fetches the tweet and its retweets in the
 * background, stores each one as a NotificationItem through TweetRepository and collects the
 * stored keys. onLoadFinished puts the retweet count in the title and hands the keys to
 * RetweetedByAdapter, which looks each key up again and lets TimelineLoader fill the row. Tapping
 * a row opens SubActivity for that user unless it is the current account.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import net.galnoren.android.debug.ErrorLogger;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.TimelineLoader;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.tweecha2.model.StatusLoaderParams;
import net.galnoren.android.tweecha2.model.TaskResult;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.helper.TweetUiUtils;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;
import net.galnoren.android.tweecha2.InReplyToView;
import net.galnoren.android.model.Account;

import twitter4j.Status;

public class RetweetedByActivity extends android.support.v7.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<TaskResult<TaskResult.StatusData>>, android.widget.AdapterView.OnItemClickListener {

	/**
	 * Stays 0 until a positive id from the intent, or a saved id, is set; kept across recreation
	 * under status_id.
	 */
	private long statusId = 0;
	/**
	 * Shown in onCreateLoader and dismissed in onLoadFinished.
	 */
	private ProgressDialog progressDialog = null;
	private RetweetedByAdapter adapter = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("status_id", this.statusId);
	}

	@Override
	public void onResume() {
		AccountManager.refreshTheme(this);
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        ErrorLogger.Tracer.start(true);
        AccountManager.applyTheme(this);
		super.onCreate(savedInstanceState);

        AccountManager.setupLayout(this, R.layout.activity_retweeted_by, R.string.title_activity_retweeted_by);
		Bundle bundle = this.getIntent().getExtras();
		// Intent extras take precedence: when they exist, saved state is ignored, and an id of
		// zero or less leaves statusId at 0. Saved state is read only when the intent has no
		// extras.
		if (bundle != null) {
			long statusId = bundle.getLong("status_id");
			if (0 < statusId)
				this.statusId = statusId;
		} else {
			if (savedInstanceState != null) {
				this.statusId = savedInstanceState.getLong("status_id");
			}
		}

		((ListView)findViewById(R.id.mainListView)).setOnItemClickListener(this);

		// The id travels in args, and onCreateLoader(int, Bundle) reads it back from there.
		Bundle args = new Bundle();
		args.putLong("status_id", this.statusId);
		// restartLoader drops any earlier loader with id 0, so every onCreate starts a fresh
		// fetch.
		this.getSupportLoaderManager().restartLoader(0, args, this);
        ErrorLogger.Tracer.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_retweeted_by, menu);
		return true;
	}

	@Override
    public Loader<TaskResult<TaskResult.StatusData>> onCreateLoader(int id, Bundle args) {
		long statusId = args.getLong("status_id");
		StatusLoaderParams params = new StatusLoaderParams(this, statusId);
		// This dialog is dismissed when the result arrives, in onLoadFinished(loader, data).
		this.progressDialog = DialogHelper.showProgress(this, this.getString(R.string.info_connecting));
		RetweetedByLoader loader = new RetweetedByLoader(params);
		// forceLoad starts loadInBackground straight away.
		loader.forceLoad();
		return loader;
	}

	@Override
    public void onLoadFinished(Loader<TaskResult<TaskResult.StatusData>> loader, TaskResult<TaskResult.StatusData> data) {
		DialogHelper.dismiss(this.progressDialog);
		// On error only the error is shown; data.data is not read.
		if (data.hasError()) {
			AccountManager.showError(this, data.error, null);
		} else {
			// The count comes from the fetched tweet; for 12 retweets the title gets the suffix "
			// (" + formatted 12 + ")". A count of 0 or below shows the no-retweets message and
			// sets no adapter.
			long count = data.data.status.getRetweetCount();
			TweetUiUtils.setTitleSuffix(this, " (" + AccountManager.formatCount(this, count) + ")");
			if (0 >= count) {
				DialogHelper.showMessage(this, getString(R.string.info_no_retweets));
			} else {
				try {
					// Building the adapter needs the current account; if that throws, the error is
					// shown and the list stays empty.
					this.adapter = new RetweetedByAdapter(this, TwitterClientProvider.getCurrentAccount(this), R.layout.rowset_user, data.data.retweeters, TimelineLoader.TimelineFunction.Others);
				} catch(Exception ex){
                    AccountManager.showError(this, ex, null);
                    return;
                }
				((ListView)findViewById(R.id.mainListView)).setAdapter(adapter);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<TaskResult<TaskResult.StatusData>> loader) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView lv = (ListView)parent;
		// The list items are repository keys, so the tapped row is resolved back to its stored
		// NotificationItem.
		NotificationItem notification = TweetRepository.find(this, (String)lv.getAdapter().getItem(position));

		try {
			String currentScreenName = TwitterClientProvider.getCurrentAccount(this).getScreenName();
			// A tap on the user's own row does nothing; any other row opens SubActivity with that
			// screen name. Any exception during the lookup or launch shows an error dialog.
			if(!currentScreenName.equals(notification.getScreenName())) {
				Intent subActivityIntent = new Intent(this, SubActivity.class);
				subActivityIntent.putExtra("screen_name", notification.getScreenName());
				this.startActivity(subActivityIntent);
			}
		} catch(Exception ex) {
			DialogHelper.showErrorDialog(this, ex, null);
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the tweet and its retweets on a worker thread. Failures are reported through
	 * TaskResult.error instead of being thrown.
	 */
	public static class RetweetedByLoader extends android.support.v4.content.AsyncTaskLoader {

		private final StatusLoaderParams params;

		public RetweetedByLoader(StatusLoaderParams params) {
			super(params.context);
			this.params = params;
		}

		@Override
        public TaskResult<TaskResult.StatusData> loadInBackground() {
			return this.fetchRetweeters();
		}

		public TaskResult<TaskResult.StatusData> fetchRetweeters() {
			TaskResult<TaskResult.StatusData> result = new TaskResult<TaskResult.StatusData>();
			try {
				String screenName = this.params.twitter.getScreenName();
				Status status = this.params.twitter.showStatus(this.params.statusId);
                // result.data is set before the retweets are fetched, so a later exception returns
                // the tweet together with the error.
                result.data = new TaskResult.StatusData(status);

				NotificationItem item = AccountManager.toItem(this.params.context, screenName, status);

				// Nothing more is fetched or stored when the tweet has no retweets.
				if (0 < status.getRetweetCount()) {
                    NotificationItem notificationInDb = TweetRepository.findById(this.getContext(), item.getId());
                    // The tweet's own item is written to both stores only when it is not stored
                    // yet or its stored kind differs; an unchanged item skips both writes.
                    if(notificationInDb == null || notificationInDb.getKind() != item.getKind()){
                        TweetRepository.store(item);
					    DataStore.getInstance(this.getContext()).save(new NotificationItem[]{item});
                    }

					// 旧リツイートAPI対応
					for (Status nextStatus : this.params.twitter.getRetweets(this.params.statusId)) {
                        // Each retweet is stored, and the value store returns becomes the list
                        // entry that the adapter later passes to TweetRepository.find.
                        result.data.retweeters.add(TweetRepository.store(AccountManager.toItem(this.params.context, screenName, nextStatus)));
					}
				}
			} catch (Exception ex) {
				result.error = ex;
			}
			return result;
		}

	}

	/**
	 * Adapter over repository keys; each row is drawn from the stored item that the key resolves
	 * to, not from the string itself.
	 */
	public static class RetweetedByAdapter extends ArrayAdapter<String>  {

		private Activity activity = null;
		private Account account = null;
		private int layoutResource = 0;
		private List<String> items = null;
		private TimelineLoader.TimelineFunction userListType;
		private LayoutInflater inflater;

		public RetweetedByAdapter(Activity activity, Account account, int textViewResourceId, List<String> objects, TimelineLoader.TimelineFunction userListType) {
			super(activity, textViewResourceId, objects);
			this.activity = activity;
			this.account = account;
			this.layoutResource = textViewResourceId;
			this.items = objects;
			this.userListType = userListType;
			this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
            ErrorLogger.Tracer.mark();
            View view = null;
			InReplyToView holder = null;

			// A row is inflated only when no view is recycled; the InReplyToView holder rides in
			// the view tag so recycled rows reuse it.
			if (v == null) {
				view = this.inflater.inflate(this.layoutResource, null);
				holder = new InReplyToView(this.getContext(), view);
				view.setTag(holder);
			} else {
				view = v;
				holder = (InReplyToView)view.getTag();
			}

			String id = this.items.get(position);
			NotificationItem tweet = TweetRepository.find(this.activity, id);
			holder.setSource(InReplyToView.Source.RetweetedBy);
			// When the key has no stored item, the row is returned without running TimelineLoader.
			if (tweet != null) {
                TimelineLoader timelineLoader = new TimelineLoader(this.activity, this.account, null, view, holder, tweet, TimelineLoader.TimelineType.RetweetedBy, this.userListType, R.drawable.ic_action_search);
                timelineLoader.load();
			}
			return view;
		}

	}
}
