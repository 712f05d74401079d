package net.galnoren.android.tweecha2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.User;

/**
 * A user's screen (both versions start it): extra "screen_name" = the user, "item_name" = the
 * column to show, "sys:tweets" (the user's tweets, also when absent). Shows the user and the
 * column's rows; a row opens its detail.
 */
public class SubActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	public static final String ITEM_TWEETS = "sys:tweets";

	private String screenName = null;
	private final List<String> rows = new ArrayList<String>();
	private final List<Long> ids = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AccountManager.applyTheme(this);
		super.onCreate(savedInstanceState);
		AccountManager.setupActivity(this, R.layout.activity_sub, R.string.title_activity_sub);

		screenName = getIntent().getStringExtra("screen_name");
		setTitle("@" + screenName);
		((ListView) findViewById(R.id.subListView)).setOnItemClickListener(this);
		new UserLoadTask().start(screenName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Intent intent = new Intent().setClassName(this, "net.galnoren.android.tweecha2.activity.ItemDetailActivity");
		intent.putExtra("tweet_data", String.valueOf(ids.get(position)));
		startActivity(intent);
	}

	/**
	 * users/show and statuses/user_timeline of the user.
	 */
	private class UserLoadTask extends BackgroundTask {
		private Exception error = null;
		private User user = null;
		private final List<twitter4j.Status> statuses = new ArrayList<twitter4j.Status>();

		@Override
		protected Object doInBackground(Object[] params) {
			try {
				final Twitter twitter = TwitterClientProvider.forContext(SubActivity.this).getTwitter();
				user = twitter.showUser((String) params[0]);
				statuses.addAll(twitter.getUserTimeline(user.getScreenName(), new Paging(1, 50)));
			} catch (Exception e) {
				error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (error != null) {
				AccountManager.handleError(SubActivity.this, error, null);
				return;
			}
			((TextView) findViewById(R.id.subNameTextView)).setText(user.getName());
			((TextView) findViewById(R.id.subScreenNameTextView)).setText("@" + user.getScreenName());
			((TextView) findViewById(R.id.subDescriptionTextView)).setText(user.getDescription());
			for (twitter4j.Status status : statuses) {
				rows.add(status.getText());
				ids.add(status.getId());
			}
			((ListView) findViewById(R.id.subListView)).setAdapter(
					new ArrayAdapter<String>(SubActivity.this, android.R.layout.simple_list_item_1, rows));
		}
	}
}
