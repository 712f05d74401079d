/*
 * Lists the users who retweeted one status. The status id arrives in the Intent extras or the
 * saved state and is passed in a Bundle to RetweetedByAsyncTaskLoader, which fetches the status
 * and its retweets in the background, puts each retweet into TweetDataCache and returns their
 * cache keys. onLoadFinished shows the status's retweet count in the title and hands the keys to
 * RetweetedByAdapter, which looks each one up again when a row is drawn. A progress dialog opened
 * in onCreateLoader is closed in onLoadFinished. Tapping a row opens SubActivity for that user
 * unless it is the signed-in account.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import net.galnoren.android.log.LogUtilsAndroid;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.TweetViewHolder;
import net.galnoren.android.tweecha.core.TweetViewHolder.ViewMode;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.tweecha.core.TwitterViewInfo.ItemType;
import net.galnoren.android.tweecha.core.TwitterViewInfo.MuteTargetCategory;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha.core.data.TaskLoaderResult;
import net.galnoren.android.tweecha.core.data.TaskLoaderResult.RetweetedByData;
import net.galnoren.android.tweecha.core.data.TweechaRequestData;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;

import twitter4j.ResponseList;
import twitter4j.Status;
import net.galnoren.android.tweecha2.activity.SubActivity;

public class RetweetedByActivity extends ActionBarActivity implements LoaderCallbacks<TaskLoaderResult<RetweetedByData>>, OnItemClickListener {
    
    /**
     * Key used for the Intent extra, the saved instance state and the loader arguments alike.
     */
    public static final String KEY_STATUS_ID = "status_id";
    
    /**
     * Stays 0 when no positive id was supplied.
     */
    private long _statusId = 0l; 
    
    /**
     * ProgressDialog.
     */
    private ProgressDialog _progressDialog = null;
    
    /**
     * RetweetedByAdapter.
     */
    private RetweetedByAdapter _adapter = null;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        
        // save values.
        savedInstanceState.putLong(KEY_STATUS_ID, _statusId);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        
        // Starts a timing measurement for onCreate that is closed at its end.
        LogUtilsAndroid.s_instance.outputStopwatchTotalBegin(true);
        
        // The theme is set before super.onCreate so it applies to every view the activity creates.
        TweechaCore.setTheme(this);
        
        super.onCreate(savedInstanceState);
        
        // Set up ErrorReporter.
        ErrorReporter.setup(this);
        
        // Set content view and initialize global settings.
        AndroidUtils.setContentView(this, R.layout.activity_retweeted_by, TweechaPrimeUtils.getIcon(this), true, TweechaPreference.isGpuRenderingForced(this));
        
        // Set custom colors.
        TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);
    
        // Set title.
        TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_retweeted_by);
        
        // Set background.
        TweechaUtils.setBackground(this);
        
        // Get arguments from Intent.
        final Bundle bundle = this.getIntent().getExtras();
    
        // When extras exist, the saved state is not consulted, even if the extra is missing and
        // reads as 0.
        if (null != bundle) {

            final long statusId = bundle.getLong(KEY_STATUS_ID);
    
            if (0l < statusId) {
                _statusId = statusId;
            }
            
        } else {
            
            if (null != savedInstanceState) {
                _statusId = savedInstanceState.getLong(KEY_STATUS_ID);
            }
            
        }
        
        final ListView listView = (ListView) this.findViewById(R.id.mainListView);
        listView.setOnItemClickListener(this);
       
        final Bundle loaderbundle = new Bundle();

        // The id is handed over in the Bundle rather than read from the field, so the loader only
        // depends on its arguments.
        loaderbundle.putLong(KEY_STATUS_ID, _statusId);
        
        // Restart loader.
        getSupportLoaderManager().restartLoader(0, loaderbundle, this);

        LogUtilsAndroid.s_instance.outputStopwatchTotalEnd();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.activity_retweeted_by, menu);
        
        return true;
    }

    /**
     * Loader id 0 is the only loader here; restartLoader in onCreate discards any earlier one, so
     * each onCreate triggers a fresh fetch.
     */
    @Override
    public Loader<TaskLoaderResult<RetweetedByData>> onCreateLoader(final int id, final Bundle args) {
        
        final long statusId = args.getLong(KEY_STATUS_ID);
        
        final TweechaRequestData request = new TweechaRequestData(this, statusId);
        
        // The dialog opened here is dismissed only in onLoadFinished.
        _progressDialog = DialogUtils.showProgress(this, getString(R.string.info_connecting));
        
        final RetweetedByAsyncTaskLoader loader = new RetweetedByAsyncTaskLoader(request);
        // A bare AsyncTaskLoader does not start loading on its own, so forceLoad starts the
        // background work right away.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult<RetweetedByData>> loader, TaskLoaderResult<RetweetedByData> data) {

        DialogUtils.dismiss(_progressDialog);

        // On failure only the error is shown and the list stays empty.
        if (data.hasThrowable()) {
            TweechaUtils.showError(this, data._throwable, null);
            return;
        }
        
        // The count comes from the status itself, not from the number of retweets fetched.
        final long retweetedCount = data._value._status.getRetweetCount();
        
        // The formatted count is shown in parentheses in the title, for example " (3)" for three
        // retweets.
        TweechaPrimeUtils.setAppTitle(this, " (" + TweechaUtils.formatDecimal(this, Long.valueOf(retweetedCount)) + ")");
        
        // A count of 0 gives the title " (0)" and an info toast, and no adapter is set.
        if (0 >= retweetedCount) {
            DialogUtils.showInfoToast(this, this.getString(R.string.info_no_retweets));
            return;
        }
        
        try {
            // The adapter receives cache keys, not tweets; rows use the user row layout and the
            // "Others" mute category.
            _adapter = new RetweetedByAdapter(this, TweechaCore.getAccount(this), R.layout.rowset_user, data._value._retweetedByTweetDataIds, MuteTargetCategory.Others);
        } catch (Exception e) {
            TweechaUtils.showError(this, e, null);
            return;
        }
        
        final ListView listView = (ListView) this.findViewById(R.id.mainListView);
        listView.setAdapter(_adapter);
    }

    @Override
    public void onLoaderReset(Loader<TaskLoaderResult<RetweetedByData>> loader) {
        // do nothing.
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        // Get a tweet with the adapter.
        final String itemId = (String) ((ListView) parent).getAdapter().getItem(position);
        
        // The key is resolved through the cache again, since the list holds only keys.
        final TweetData tweetData = TweetDataCache.getAndShowError(this, itemId);
        
        try {
            // Tapping one's own retweet does nothing; any other user opens SubActivity by screen
            // name.
            if (!TweechaCore.getAccount(this).getScreenName().equals(tweetData.getScreenName())) {
                
                final Intent intent = new Intent(this, SubActivity.class);
                intent.putExtra("screen_name", tweetData.getScreenName());
                this.startActivity(intent);            
            }
        } catch (Exception e) {
            
            DialogUtils.showError(this, e, null);
            
            e.printStackTrace();
        }
        
    }
    
    /**
     * RetweetedByAdapter.
     */
    public static class RetweetedByAdapter extends ArrayAdapter<String> {

        /**
         * Kept for cache lookups, which may report errors to this activity, and for building each
         * row's TwitterViewInfo.
         */
        private Activity _activity;
        private AccountData _account;
        private int _layout;
        /**
         * The same list the ArrayAdapter was built on, so getItem and getView return the same
         * keys.
         */
        private List<String> _itemIds;
        private TwitterViewInfo.MuteTargetCategory _timelineCategory;
        
        private LayoutInflater _inflater ;
        
        public List<String> getData() {
            return _itemIds;
        }
        
        public RetweetedByAdapter(final Activity activity, final AccountData account, final int textViewResourceId , final List<String> itemIds, MuteTargetCategory timelineCategory) {
            
            super(activity, textViewResourceId, itemIds);
            
            _activity = activity;
            _account = account;
            _layout = textViewResourceId;
            _itemIds = itemIds;
            _timelineCategory = timelineCategory;
            
            // The inflater is fetched once and reused for every new row.
            _inflater = (LayoutInflater)_activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }    
          
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            LogUtilsAndroid.s_instance.outputStopwatchTotalBegin();

            View view = convertView;
            TweetViewHolder holder;
            // New rows get a TweetViewHolder stored in the view's tag; recycled rows reuse that
            // holder to avoid repeated lookups.
            if(null == convertView) {
                view = _inflater.inflate(_layout, null);
                holder = new TweetViewHolder(this.getContext(), view);
                view.setTag(holder);
            } else {
                holder = (TweetViewHolder) view.getTag();
            }
            
            final String itemId = _itemIds.get(position);

            final TweetData tweetData = TweetDataCache.getAndShowError(_activity, itemId);
            
            // The mode is set before binding so TwitterViewInfo lays the row out as a retweeter
            // entry.
            holder.setViewMode(ViewMode.RetweetedBy);
            
            // Rows whose key is no longer in the cache are not bound.
            if(null != tweetData) {
                
                final TwitterViewInfo tweetInfo = new TwitterViewInfo(_activity, _account, null, view, holder, tweetData, ItemType.RetweetedBy, _timelineCategory, R.drawable.ic_action_search);
                tweetInfo.updateViews();
            }

        return view;
    }
    }
    
    /**
     * Static so that it holds no reference to the activity; everything it needs comes from the
     * TweechaRequestData.
     */
    public static class RetweetedByAsyncTaskLoader extends AsyncTaskLoader<TaskLoaderResult<RetweetedByData>> {

        private final TweechaRequestData _request;
        
        public RetweetedByAsyncTaskLoader(TweechaRequestData request) {
            
            super(request._context);
            
            _request = request;
        }
        
        /**
         * Returns a result that always exists and carries either the data or the exception. _value
         * is set right after showStatus, so even a status with no retweets yields a value whose
         * count onLoadFinished can read.
         */
        @Override
        public TaskLoaderResult<RetweetedByData> loadInBackground() {

        	final TaskLoaderResult<RetweetedByData> result = new TaskLoaderResult<RetweetedByData>();
            
            try {
                
                // The signed-in user's screen name is passed to createTweetData for each status
                // built here.
                final String me = _request._twitter.getScreenName();
                
                final Status status = _request._twitter.showStatus(_request._statusId);
                
                result._value = new TaskLoaderResult.RetweetedByData(status);
            
                final TweetData tweetData = TweechaUtils.createTweetData(_request._context, me, status);
            
                if (status.getRetweetCount() > 0) {
                    
                    // Update the cached and stored tweet when its retweet count has changed.
                    final TweetData currentTweetData = TweetDataCache.get(this.getContext(), tweetData.getKey());

                    // The stored copy is rewritten only when it is missing or its retweet count
                    // differs, e.g. cached 5 and fetched 7; a matching count causes no cache or
                    // database write.
                    if (null == currentTweetData || currentTweetData.getRetweetCount() != tweetData.getRetweetCount()) {

                        TweetDataCache.set(tweetData);

                        TweechaSQLiteOpenHelper.getInstance(this.getContext()).insertOrReplaceTweetData(new TweetData[]{tweetData});
                    }
                
                    // The retweets are fetched only when the status reports at least one.
                    final ResponseList<Status> statuses = _request._twitter.getRetweets(_request._statusId);
                
                    for (Status item : statuses) {
                        // TweetDataCache.set returns the key under which the retweet was cached;
                        // the adapter later resolves rows by that key.
                        result._value._retweetedByTweetDataIds.add(TweetDataCache.set(TweechaUtils.createTweetData(_request._context, me,  item)));
                    }
                    
                }
            } catch (Exception e) {
                // Any failure partway through keeps the partial _value, but onLoadFinished checks
                // the exception first and shows only the error.
                result._throwable = e;
            }
            
            return result;
        }
    }
}
