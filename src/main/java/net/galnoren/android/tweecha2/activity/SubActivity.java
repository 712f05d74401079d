/*
 * Shows a user's profile and recent tweets. onCreate reads the screen name from the intent and
 * starts UserLoadTask. On a worker thread the task fetches the user and up to 50 of their tweets,
 * saves them and collects their keys. Back on the UI thread it fills the header and binds the keys
 * to a TimelineAdapter, and a tap sends the row's key to ItemDetailActivity.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.model.Account;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.TimelineLoader;
import net.galnoren.android.tweecha2.adapter.TimelineAdapter;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.User;

/**
 * A user's screen (both versions start it): extra "screen_name" = the user, "item_name" = the
 * column, "sys:tweets" (the user's tweets; also when absent). Shows the user and the column's
 * tweets in timeline rows; a row opens its detail.
 */
public class SubActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Keys of the shown items, in list order, which the position in onItemClick indexes. It must
	 * stay the same list the adapter was given, and it is filled only on the UI thread, in
	 * onPostExecute.
	 */
	private final List<String> rows = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AccountManager.applyTheme(this);
		super.onCreate(savedInstanceState);
		AccountManager.setupLayout(this, R.layout.activity_sub, R.string.title_activity_sub);

		final String screenName = getIntent().getStringExtra("screen_name");
		setTitle("@" + screenName);
		((ListView) findViewById(R.id.subListView)).setOnItemClickListener(this);
		// The screen name becomes params[0] of doInBackground.
		new UserLoadTask().start(screenName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Intent intent = new Intent(this, ItemDetailActivity.class);
		// Passes the item's key, not the item itself.
		intent.putExtra("tweet_data", rows.get(position));
		startActivity(intent);
	}

	/**
	 * users/show and statuses/user_timeline of the user; the tweets are stored as the current
	 * account's items.
	 */
	private class UserLoadTask extends BackgroundTask {
		/**
		 * The error is kept rather than thrown so that onPostExecute, on the UI thread, can report
		 * any failure; when it is set, user and keys are not used.
		 */
		private Exception error = null;
		private Account account = null;
		private User user = null;
		private final List<String> keys = new ArrayList<String>();

		@Override
		protected Object doInBackground(Object[] params) {
			try {
				account = TwitterClientProvider.getAccount(SubActivity.this);
				final Twitter twitter = TwitterClientProvider.getSession(SubActivity.this).getTwitter();
				user = twitter.showUser((String) params[0]);
				final List<NotificationItem> items = new ArrayList<NotificationItem>();
				// Paging(1, 50) asks for the first page of at most 50 tweets.
				for (twitter4j.Status status : twitter.getUserTimeline(user.getScreenName(), new Paging(1, 50))) {
					items.add(AccountManager.toItem(SubActivity.this, account.getScreenName(), status));
					// Takes the key of the item just added, so keys keeps the same order as the
					// tweets.
					keys.add(items.get(items.size() - 1).getDataId());
				}
				// The items are saved before onPostExecute hands their keys to the adapter.
				DataStore.getInstance(SubActivity.this).save(items.toArray(new NotificationItem[0]));
			} catch (Exception e) {
				error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (error != null) {
				AccountManager.showError(SubActivity.this, error, null);
				return;
			}
			((TextView) findViewById(R.id.subNameTextView)).setText(user.getName());
			((TextView) findViewById(R.id.subScreenNameTextView)).setText("@" + user.getScreenName());
			((TextView) findViewById(R.id.subDescriptionTextView)).setText(user.getDescription());
			// Copied here on the UI thread and before setAdapter, so each position the adapter
			// shows matches an entry of rows.
			rows.addAll(keys);
			((ListView) findViewById(R.id.subListView)).setAdapter(new TimelineAdapter(SubActivity.this, account,
					R.layout.rowset_timeline, TimelineLoader.TimelineType.Timeline, rows, TimelineLoader.TimelineFunction.Others));
		}
	}
}
