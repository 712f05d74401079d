/*
 * Shows one status or direct message in a detail screen, with its conversation listed around it.
 * onCreate resolves a cache key from the intent or from saved state. It then either renders at
 * once through showData or loads the entry first with ShowDataTask. showData fills the shared
 * _items key list, which DetailAdapter renders, and starts a conversation task that puts earlier
 * messages below the main row and replies above it; a later GetFutureRepliesTask can rebuild the
 * reply rows. Reply, quote, retweet and favorite actions come back through the listener callbacks
 * and closeAfterAction, which may finish the screen with a result.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextPaint;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.galnoren.Parameters;
import net.galnoren.android.graphics.Thumbnail;
import net.galnoren.android.log.LogUtilsAndroid;
import net.galnoren.android.support.v4.graphics.ImageUtilsV4;
import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.TweetViewHolder;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha.core.data.TweechaRequestData;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.task.FavoriteTask;
import net.galnoren.android.tweecha.core.task.RetweetAndFavoriteTask;
import net.galnoren.android.tweecha.core.task.RetweetTask;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.util.StringUtils;
import net.ralvidor.android.tweechaimageviewer.TweechaImageViewerUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import net.galnoren.android.tweecha2.activity.SubActivity;

/**
 * The task listener interfaces let the favorite and retweet tasks call back here, so the star icon
 * and the optional auto-close follow each action.
 */
public class ItemDetailActivity extends ActionBarActivity implements
        View.OnClickListener, FavoriteTask.FavoriteTaskListener, RetweetTask.RetweetTaskListener,
        RetweetAndFavoriteTask.RetweetAndFavoriteTaskListener {

    /**
     * Set only when onCreateOptionsMenu inflates the menu; it is not set when the entry is already
     * known to be a direct message.
     */
    private Menu _menu = null;
    /**
     * Cache key of the main entry. The adapter also compares each row's key with it to pick the
     * detail row and to disable clicks on that row. It starts empty so the contains() checks in
     * onCreate have a string to work on when no extra arrives.
     */
    private String _tweetDataId = "";
    /**
     * Read from the cache in onCreate, or written by ShowDataTask before it calls showData.
     */
    private TweetData _tweetData = null;
    private AccountData _account = null;
    /**
     * View that opened the last context menu; onContextItemSelected reads its tag.
     */
    private View _menuView = null;
    private DetailAdapter _detailAdapter = null;
    /**
     * Row keys in display order: replies on top, then the main key, then earlier messages, then a
     * trailing null drawn as a spacer row. The adapter and the conversation tasks share this same
     * list and change it on the UI thread.
     */
    private List<String> _items = new ArrayList<String>();
    /**
     * Entry picked by the menu-more context menu, handed back to TweechaUtils when one of that
     * menu's items is chosen.
     */
    private TweetData _menuTweetData = null;
    /**
     * One-shot flag. It is set when a menu-more context action is handled, so the next
     * closeAfterAction(Context) call clears it instead of finishing the screen.
     */
    private boolean _dontClose = false;

    /**
     * Saves the key so a recreated activity can reload the same entry. onCreate uses this value
     * only when the intent extra is missing or empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("_tweetDataId", this._tweetDataId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtilsAndroid.s_instance.outputStopwatchTotalBegin(true);
        // The theme is applied before super.onCreate so it takes effect for the views created
        // afterwards.
        TweechaCore.setTheme(this);
        super.onCreate(savedInstanceState);
        ErrorReporter.setup(this);
        AndroidUtils.setContentView(this, R.layout.activity_item_detail,
                TweechaPrimeUtils.getIcon(this), true,
                TweechaPreference.isGpuRenderingForced(this));

        TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, false, this);

        TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_item_detail);

        TweechaUtils.setBackground(this);
        TweechaUtils.setButtonsBackground(this, true);

        // The extra holds either a full cache key, which contains ":", or a bare numeric status
        // id, optionally followed by "?" and more text.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !StringUtils.isNullOrEmpty(extras.getString("tweet_data"))) {
            this._tweetDataId = extras.getString("tweet_data");
        }
        if (StringUtils.isNullOrEmpty(this._tweetDataId) && savedInstanceState != null) {
            this._tweetDataId = savedInstanceState.getString("_tweetDataId");
        }

        try {
            this._account = TweechaCore.getAccount(this);
            // A bare id becomes a status key for the current account. For example, "12345?x" is
            // cut to "12345" and passed as 12345 with the account's screen name and type status. A
            // non-numeric id makes parseLong throw, which lands in the catch below.
            if (!this._tweetDataId.contains(":")) {
                if (this._tweetDataId.contains("?")) {
                    this._tweetDataId = this._tweetDataId.substring(0, this._tweetDataId.indexOf("?"));
                }
                this._tweetDataId = TweetData.getKey(
                        this._account.getScreenName(),
                        TweetData.TweetDataType.status.name(),
                        Long.parseLong(this._tweetDataId));
            }

            // Entries of type tweet are not shown directly, because ShowDataTask swaps them for
            // the matching status. It also loads entries that the cache does not hold.
            this._tweetData = TweetDataCache.get(this, this._tweetDataId);
            if (this._tweetData == null || TweetData.TweetDataType.tweet == this._tweetData.getType()) {
                new ShowDataTask(this).execute2(new String[] { this._tweetDataId });
            }
            else {
                showData();
            }

        }
        catch (Exception e) {
            // Any exception from key handling or lookup is shown as a warning. showData is then
            // not reached, so the list stays empty.
            DialogUtils.showWarning(this, e, null);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Direct messages get no options menu: returning true before inflating leaves _menu null.
     * While the entry is still loading, _tweetData is null and the full menu is inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this._tweetData != null && TweetData.TweetDataType.message == this._tweetData.getType()) {
            return true;
        }

        getMenuInflater().inflate(R.menu.activity_item_detail, menu);
        // Kept so the menu-more button and the hardware menu key can open the action_menu item
        // from code.
        this._menu = menu;

        if (this._tweetData != null && TweetData.TweetDataType.message == this._tweetData.getType()) {
            menu.findItem(R.id.menu_share_url).setVisible(false);
            menu.findItem(R.id.menu_qt_with_in_reply_to).setVisible(false);
            menu.findItem(R.id.menu_rt_with_in_reply_to).setVisible(false);
            menu.findItem(R.id.menu_rt_without_in_reply_to).setVisible(false);
        }

        return true;
    }

    /**
     * Returns true only for handled items, so action_menu falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        if (id == R.id.action_menu) {
            // not consumed here
        }
        else if (id == R.id.menu_share || id == R.id.menu_share_text || id == R.id.menu_share_url) {

            TweechaUtils.share(item.getItemId(), this, this._tweetData);

            result = true;
        }
        else if (id == R.id.menu_qt_with_in_reply_to) {
            TweechaUtils.quoteTweet(this, REQUEST_CODE_TWEET, this._tweetData, "QT");

            result = true;
        }
        else if (id == R.id.menu_rt_with_in_reply_to) {
            TweechaUtils.quoteTweet(this, REQUEST_CODE_TWEET, this._tweetData, "RT");

            result = true;
        }
        else if (id == R.id.menu_rt_without_in_reply_to) {
            TweechaUtils.quoteTweet(this, REQUEST_CODE_TWEET, this._tweetData, "RTp");

            result = true;
        }
        else if (id == R.id.menu_open_retweeted_by) {
            TweechaUtils.openRetweetedBy(this, REQUEST_CODE_RETWEETED_BY, this._tweetData);

            result = true;
        }
        else if (id == R.id.menu_see_who_favorited) {
            TweechaUtils.seeWhoFavorited(this, this._tweetData);

            result = true;
        }
        else if (id == R.id.menu_get_replies) {
            getFutureReplies(true);
            result = true;
        }
        else if (id == R.id.menu_retweet_and_favorite) {
            TweechaUtils.retweetAndFavorite(this, this._tweetData, this);
            result = true;
        }
        else {
            // Unknown items show a not-implemented toast and still report false.
            DialogUtils.showNotImplementedToast(this);
        }

        return result;
    }

    /**
     * Handles the action buttons and the author header of the detail row. The entry is read again
     * from the cache by key instead of using _tweetData. If that lookup fails, getAndShowError
     * reports it and nothing else happens.
     */
    @Override
    public void onClick(View v) {
        TweetData tweetData = TweetDataCache.getAndShowError(this, this._tweetDataId);
        if (tweetData == null) {
            return;
        }

        // For a retweet, every action targets the original status, so a reply goes to the original
        // author rather than to the retweeter.
        if (TweetData.TweetDataType.status == tweetData.getType() && tweetData.hasRetweetedStatus()) {
            tweetData = TweetDataCache.getAndShowError(this, tweetData.getRetweetedStatusDataKey());
            if (tweetData == null) {
                return;
            }
        }

        int id = v.getId();

        if (id == R.id.replyImageButton) {
            TweechaUtils.reply(this, REQUEST_CODE_TWEET, tweetData, this._account);

        }
        else if (id == R.id.qtImageButton) {
            TweechaUtils.quoteTweet(this, REQUEST_CODE_TWEET, tweetData, null);

        }
        else if (id == R.id.retweetImageButton) {
            TweechaUtils.retweet(this, tweetData, this);

        }
        else if (id == R.id.favoriteImageButton) {
            TweechaUtils.favorite(this, tweetData, this);

        }
        else if (id == R.id.menuMoreImageButton) {
            // Opens the overflow submenu from the on-screen button. This button only gets a
            // listener for statuses, whose options menu is not skipped.
            this._menu.performIdentifierAction(R.id.action_menu, 0);
        }
        else if (id == R.id.detailUserLayout) {
            // Tapping the author opens their profile screen, except when the author is the
            // signed-in account.
            if (!this._account.getScreenName().equals(tweetData.getScreenName())) {
                Intent intent = new Intent(this, SubActivity.class);
                intent.putExtra("screen_name", tweetData.getScreenName());
                startActivity(intent);
            }
        }
        else {
            DialogUtils.showNotImplementedToast(this);
        }
    }

    /**
     * Finishes the screen only when the close-after-action preference is on. With data, the posted
     * status key goes back to the caller with RESULT_OK; without data, no result is set.
     */
    public void closeAfterAction(Context context, Intent data) {
        if (TweechaPreference.closesDetailViewAfterAction(context)) {
            if (data != null) {
                Intent intent = new Intent();
                intent.putExtra("key_status", data.getStringExtra("key_status"));
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * Variant used after the favorite and retweet callbacks; a pending _dontClose skips exactly
     * one close and resets the flag.
     */
    public void closeAfterAction(Context context) {
        if (this._dontClose) {
            this._dontClose = false;
            return;
        }

        closeAfterAction(context, null);
    }

    /**
     * Needs _tweetData to be set. It wires the buttons for the entry type, seeds _items with the
     * main key and a spacer, and starts the matching conversation task.
     */
    protected void showData() {
        // Statuses get every action, and the star icon shows whether the status is already
        // favorited.
        if (TweetData.TweetDataType.status == this._tweetData.getType()) {
            findViewById(R.id.replyImageButton).setOnClickListener(this);
            findViewById(R.id.qtImageButton).setOnClickListener(this);
            findViewById(R.id.retweetImageButton).setOnClickListener(this);
            findViewById(R.id.favoriteImageButton).setOnClickListener(this);
            findViewById(R.id.menuMoreImageButton).setOnClickListener(this);

            ((ImageButton) findViewById(R.id.favoriteImageButton)).setImageResource(
                    this._tweetData.isFavorited() ?
                            R.drawable.btn_star_big_on :
                            R.drawable.btn_star_big_off);

            findViewById(R.id.menuMoreImageButton).setVisibility(
                    TweechaPreference.showsMenuMoreButtonOnDetailScreen(this) ? View.VISIBLE : View.GONE);
        }
        else {
            // Any type other than status is handled as a direct message, and only reply stays
            // active. INVISIBLE keeps the space of the hidden controls, while GONE removes the
            // menu-more button from the layout.
            TweechaPrimeUtils.setAppTitle(this, getString(R.string.twitter_direct_messages));
            findViewById(R.id.replyImageButton).setOnClickListener(this);
            findViewById(R.id.qtImageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.retweetImageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.favoriteLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.menuMoreImageButton).setVisibility(View.GONE);
        }

        ListView detailListView = (ListView) findViewById(R.id.detailListView);

        // Rows the adapter disables, which are the main entry and the trailing spacer, are
        // ignored. Any other row opens a new detail screen for that row's key. The key is a full
        // key, so the new onCreate skips the id conversion.
        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                ListView listView = (ListView) parent;
                ListAdapter listAdapter = listView.getAdapter();
                if (!listAdapter.isEnabled(position)) {
                    return;
                }
                String item = (String) listAdapter.getItem(position);

                Intent intent = new Intent(ItemDetailActivity.this, ItemDetailActivity.class);
                intent.putExtra("tweet_data", item);

                startActivity(intent);
            }
        });

        // The null is the last row, drawn as a spacer; the conversation tasks insert earlier
        // messages just before it.
        this._items.add(this._tweetDataId);
        this._items.add(null);

        // The same resource is given for both row kinds, because the adapter switches modes inside
        // one layout.
        this._detailAdapter = new DetailAdapter(this, R.layout.rowset_detail, R.layout.rowset_detail, this._items);
        detailListView.setAdapter(this._detailAdapter);

        // Each branch starts a task that merges conversation keys into _items when it completes.
        if (TweetData.TweetDataType.message == this._tweetData.getType()) {
            new GetConversationDMsTask(this, detailListView, R.layout.rowset_detail, TweechaCore.getTwitterInfo(this)
                    .getTwitter(), this._items).execute2(new TweetData[] { this._tweetData });
        }
        else if (TweetData.TweetDataType.status == this._tweetData.getType()) {
            // The status is read again by key so that a failed lookup is reported and the
            // conversation load is skipped.
            TweetData tweetData = TweetDataCache.getAndShowError(this, this._tweetDataId);
            if (tweetData == null) {
                return;
            }

            new GetConversationTweetsTask(this, detailListView, R.layout.rowset_detail, TweechaCore.getTwitterInfo(
                    this)
                    .getTwitter(),
                    this._items).execute2(new TweetData[] { tweetData });
        }

    }

    /**
     * Runs a "sys:replies" request for the given user since the given id. It then writes every
     * entry in the request's _addItems to the local database, where the reply query of
     * GetFutureRepliesTask reads them. It blocks and is called from that task's background thread,
     * and any exception goes to the caller.
     */
    public static void getFutureReplies(Context context, String screenName, long sinceId) throws Exception {
        TweechaRequestData requestData = new TweechaRequestData(context,
                "sys:replies", screenName, sinceId);

        requestData.getTweetData();

        TweechaSQLiteOpenHelper.getInstance(context).insertOrReplaceTweetData(
                requestData._addItems.toArray(new TweetData[0]));
    }

    /**
     * showsNoResult decides whether an empty result is announced with a toast: true from the menu
     * item, false for the automatic refresh.
     */
    public void getFutureReplies(boolean showsNoResult) {
        ListView detailListView = (ListView) findViewById(R.id.detailListView);

        GetFutureRepliesTask task = new GetFutureRepliesTask(this, detailListView, R.layout.rowset_detail,
                TweechaCore.getTwitterInfo(this).getTwitter(), this._items, showsNoResult);

        // The task gets _tweetData as it is, a retweet included, and resolves the original in the
        // background.
        task.execute2(new TweetData[] { this._tweetData });
    }

    /**
     * Thumbnail views carry their ThumbnailUrl under the tag_thumbnail_url key; the viewer opens
     * its original URL, not the thumbnail.
     */
    public void openImageViewer(View sender) {
        Thumbnail.ThumbnailUrl thumbnailUrl = (Thumbnail.ThumbnailUrl) sender.getTag(R.string.tag_thumbnail_url);

        TweechaImageViewerUtils.startImageViewer(this,
                TweechaPreference.getImageViewerButtonsLayout(this),
                thumbnailUrl._originalUrl);
    }

    /**
     * Remembers the view so the selection handler can read its tag. The menu-more button gets the
     * shared status menu, and the entry it returns is kept. Any other registered view, such as a
     * detail thumbnail, gets the open-image and save-image items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        this._menuView = v;

        if (v.getId() == R.id.menuMoreButtonBaseImage) {
            this._menuTweetData = TweechaUtils.createMenuMoreMenu(this, menu, v);
        }
        else {
            menu.add(Menu.NONE, CONTEXT_ITEM_OPEN_IMAGE_VIEWER, Menu.NONE,
                    getString(R.string.label_open_image_viewer));
            menu.add(Menu.NONE, CONTEXT_ITEM_SAVE_IMAGE, Menu.NONE,
                    getString(R.string.label_save_image));
        }

    }

    /**
     * Acts only when the menu's view has a tag, and always returns true. Menu-more items are tried
     * first; when TweechaUtils handles one, _dontClose stops the next action callback from closing
     * the screen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (this._menuView != null) {
            Object tag = this._menuView.getTag();
            if (tag != null) {

                if (TweechaUtils.onMenuMoreContextItemSelected(item, this, this._menuTweetData, this._account)) {
                    this._dontClose = true;
                }
                else {
                    switch (item.getItemId()) {
                        // The tag's string form is used as the image address to save.
                        case CONTEXT_ITEM_SAVE_IMAGE:
                            ImageUtilsV4.saveImageToSdAsync(this,
                                    "tweecha", StringUtils.toString(tag),
                                    getString(R.string.info_connecting),
                                    R.string.info_image_saved);
                            break;
                        case CONTEXT_ITEM_OPEN_IMAGE_VIEWER:
                            openImageViewer(this._menuView);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        return true;
    }

    /**
     * A result from the compose screen may close this screen and forward the posted key. Returning
     * from the retweeted-by list only redraws the rows, which read their entries from the cache
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TWEET:
                if (RESULT_OK == resultCode) {
                    closeAfterAction(this, data);
                }
                break;

            case REQUEST_CODE_RETWEETED_BY:
                this._detailAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Updates the star icon and redraws the list so the detail row shows the new state too.
     */
    public void updateFavorited(boolean favorited) {
        ((ImageButton) findViewById(R.id.favoriteImageButton)).setImageResource(
                favorited ?
                        R.drawable.btn_star_big_on :
                        R.drawable.btn_star_big_off);

        DetailAdapter adapter = (DetailAdapter) (((ListView) findViewById(R.id.detailListView)).getAdapter());
        adapter.notifyDataSetChanged();
    }

    /**
     * closeAfterAction may then finish the screen, depending on the preference and on _dontClose.
     */
    @Override
    public void onPostFavorite(boolean favorited) {
        updateFavorited(favorited);
        closeAfterAction(this);
    }

    @Override
    public void onPostRetweet() {
        closeAfterAction(this);
    }

    /**
     * Only when favorited is true do the icon update and the optional close happen; otherwise
     * nothing happens here.
     */
    @Override
    public void onPostRetweetAndFavorite(boolean favorited) {
        if (favorited) {
            onPostFavorite(favorited);
        }
    }

    /**
     * The hardware menu key opens action_menu when the helper handles it; other keys take the
     * normal path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return AndroidUtils.openMenuOnPressedMenuButton(this._menu, event, R.id.action_menu) ?
                true :
                super.dispatchKeyEvent(event);
    }

    /**
     * DetailAdapter
     */
    public class DetailAdapter extends ArrayAdapter<String> implements View.OnClickListener {
        /**
         * Single row layout; each row's TweetViewHolder switches it between detail, tweet and
         * spacer modes.
         */
        private int _layout;

        private Activity _activity = null;
        private List<String> _items = null;
        private LayoutInflater _inflater = null;

        /**
         * Scroll direction guess. When true, the ListView is passed to TwitterViewInfo; when
         * false, null is passed instead.
         */
        private Boolean _isScrollUp = false;
        /**
         * First visible position recorded at the previous getView call.
         */
        private int _lastPosition;

        /**
         * objects is kept by reference, so changes the tasks make to the activity's _items show up
         * after notifyDataSetChanged.
         */
        public DetailAdapter(Activity activity,
                int detailResourceId, int conversationResourceId, List<String> objects) {
            super(activity, detailResourceId, objects);

            this._activity = activity;
            this._layout = detailResourceId;
            this._items = objects;

            this._inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public List<String> getData() {
            return this._items;
        }

        /**
         * The last row, which is the spacer, and the main entry's row are disabled, so the list's
         * click handler ignores them. For example, with [r1, M, p1, null] only r1 and p1 are
         * clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return getCount() == (position + 1) ?
                    false :
                    (!ItemDetailActivity.this._tweetDataId.equals(getItem(position)));
        }

        /**
         * The holder is created once per inflated view and stored in its tag, then reused for
         * recycled views. After that, the row mode is chosen from the key and the position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            TweetViewHolder tweetViewHolder = null;
            if (view == null) {
                view = this._inflater.inflate(this._layout, null);
                tweetViewHolder = new TweetViewHolder(getContext(), view);
                view.setTag(tweetViewHolder);
            } else {
                tweetViewHolder = (TweetViewHolder) view.getTag();
            }

            // The lookup runs for every row before the mode is chosen; for the spacer the key is
            // null and the result is not drawn.
            String key = this._items.get(position);
            TweetData tweetData = TweetDataCache.getAndShowError(this._activity, key);

            // A position at or before the first visible one seen last time counts as scrolling up.
            // For example, last 5 and now 4 or 5 gives true; last 5 and now 9 gives false.
            if (this._lastPosition >= position) {
                this._isScrollUp = true;
            }
            else if (this._lastPosition < position) {
                this._isScrollUp = false;
            }
            // Stores the list's first visible position, not this row's position, for the next
            // comparison.
            this._lastPosition = ((ListView) parent).getFirstVisiblePosition();

            // Rows other than the main key: the last row is the spacer and the others are
            // conversation entries.
            if (!ItemDetailActivity.this._tweetDataId.equals(key)) {

                if (getCount() == (position + 1)) {
                    tweetViewHolder.setViewMode(TweetViewHolder.ViewMode.Spacer);

                }
                else {
                    tweetViewHolder.setViewMode(TweetViewHolder.ViewMode.Tweet);
                    // Conversation rows use the conversation item type and mute category, while
                    // the detail row below uses detail and other-function.
                    TwitterViewInfo tvi = new TwitterViewInfo(this._activity, ItemDetailActivity.this._account,
                            this._isScrollUp ? (ListView) parent : null,
                            view, tweetViewHolder, tweetData,
                            TwitterViewInfo.ItemType.Conversation,
                            TwitterViewInfo.MuteTargetCategory.Conversation, R.drawable.ic_action_search);
                    tvi.updateViews();
                }
            }
            else {
                // For the main entry, the header gets colours and opens the author's profile
                // through the activity's onClick. The retweeted-by and favorited texts get
                // underlined. The thumbnails are registered for the image context menu.
                tweetViewHolder.setViewMode(TweetViewHolder.ViewMode.Detail);

                TweechaColorUtils.setBackgroundAndTextColor(this._activity, true, true,
                        tweetViewHolder.detailUserLayout);
                tweetViewHolder.detailUserLayout.setOnClickListener(ItemDetailActivity.this);

                TextPaint linkTextPaint = tweetViewHolder.detailRetweetedByTextView.getPaint();
                linkTextPaint.setUnderlineText(true);

                linkTextPaint = tweetViewHolder.detailFavoritedTextView.getPaint();
                linkTextPaint.setUnderlineText(true);

                for (ImageView thumbnail : tweetViewHolder.getThumbnailImageViews(TwitterViewInfo.ItemType.Detail)) {
                    registerForContextMenu(thumbnail);
                }

                TwitterViewInfo tvi = new TwitterViewInfo(this._activity, ItemDetailActivity.this._account,
                        this._isScrollUp ? (ListView) parent : null,
                        view, tweetViewHolder, tweetData,
                        TwitterViewInfo.ItemType.Detail,
                        TwitterViewInfo.MuteTargetCategory.OtherFunction, R.drawable.ic_action_search);
                tvi.updateViews();
            }

            return view;
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * ShowDataTask
     */
    public class ShowDataTask extends AsyncTaskOnExecutor<String, Integer, Boolean> {
        /**
         * _context is the same object as _itemDetailActivity, and the task writes the loaded entry
         * back into that activity.
         */
        private Context _context = null;
        private ItemDetailActivity _itemDetailActivity = null;

        private Exception _e = null;
        private ProgressDialog _dialog = null;

        private String _screenName = null;
        private TweetData _tweetData = null;

        /**
         * The context must be an ItemDetailActivity, or the cast fails.
         */
        public ShowDataTask(Context context) {
            this._context = context;
            this._itemDetailActivity = (ItemDetailActivity) this._context;
            // The entry onCreate found (null when missing): one of type tweet is replaced by its
            // status of the current account.
            this._screenName = this._itemDetailActivity._account.getScreenName();
            this._tweetData = this._itemDetailActivity._tweetData;
        }

        /**
         * The progress dialog stays up until postExecute2 dismisses it after completion or
         * cancellation.
         */
        @Override
        protected void onPreExecute() {
            this._dialog = DialogUtils.showProgress(this._context, this._context.getString(R.string.info_connecting));
        }

        /**
         * Runs off the UI thread. A tweet-type entry is replaced by the status with its original
         * id under the current account, and the activity's key switches to that status. Any other
         * entry is loaded by the given key through getWithRequest.
         */
        @Override
        protected Boolean doInBackground(String... values) {

            String key = values[0];

            try {
                if (this._tweetData != null && TweetData.TweetDataType.tweet == this._tweetData.getType()) {
                    this._tweetData = TweetDataCache.getWithRequest(this._context,
                            TweetData.getKey(this._screenName, TweetData.TweetDataType.status.name(),
                                    this._tweetData.getOriginalId()));
                    // The key change matters because the adapter, the row click check and
                    // onSaveInstanceState all use _tweetDataId.
                    ItemDetailActivity.this._tweetDataId = this._tweetData.getKey();
                }
                else {
                    this._tweetData = TweetDataCache.getWithRequest(this._context, key);
                }
            }
            catch (TwitterException e) {
                // Each checked failure is kept for onPostExecute and reported as false; other
                // exceptions are not caught here.
                this._e = e;
                e.printStackTrace();
                return false;
            }
            catch (StreamCorruptedException e) {
                this._e = e;
                e.printStackTrace();
                return false;
            }
            catch (IOException e) {
                this._e = e;
                e.printStackTrace();
                return false;
            }
            catch (ClassNotFoundException e) {
                this._e = e;
                e.printStackTrace();
                return false;
            }
            catch (ParseException e) {
                this._e = e;
                e.printStackTrace();
                return false;
            }

            // The result is stored in the activity before onPostExecute calls showData, which
            // reads _tweetData.
            this._itemDetailActivity._tweetDataId = ItemDetailActivity.this._tweetDataId;
            this._itemDetailActivity._tweetData = this._tweetData;

            return true;
        }

        /**
         * The error is shown first. showData runs only on success, and the dialog is dismissed on
         * every path, cancellation included.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (this._e != null) {
                TweechaUtils.showError(this._context, this._e, null);
            }

            if (result) {
                showData();
            }
            postExecute2();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            postExecute2();
        }

        protected void postExecute2() {
            DialogUtils.dismiss(this._dialog);
        }
    }

    /**
     * GetFutureRepliesTask
     */
    public class GetFutureRepliesTask extends AsyncTaskOnExecutor<TweetData, Integer, Boolean> {
        private Context _context = null;

        private Exception _e = null;

        private ListView _listView = null;
        private List<String> _items = null;
        /**
         * Keys of the replies found in the database after the refresh, in query order.
         */
        private List<String> _futureItems = null;

        private boolean _showsNoResult = false;
        /**
         * Entry the refresh was started for, before any retweet is resolved. Its key marks where
         * the earlier reply rows end in _items.
         */
        private TweetData _mainTweetData = null;

        /**
         * Extra values passed along to the warning toast on failure.
         */
        private Parameters _parameters = null;

        public GetFutureRepliesTask(Context context,
                ListView listView, int conversationResourceId, Twitter twitter, List<String> items,
                boolean showsNoResult) {
            this._context = context;
            this._listView = listView;
            this._items = items;
            this._showsNoResult = showsNoResult;

            this._parameters = new Parameters();
        }

        /**
         * Shows the action-bar spinner; postExecute2 hides it again.
         */
        @Override
        protected void onPreExecute() {
            ((Activity) this._context).setProgressBarIndeterminateVisibility(true);
        }

        /**
         * Resolves a retweet to its original and runs the reply request for it. It then reads
         * every stored entry that replies to that status id.
         */
        @Override
        protected Boolean doInBackground(TweetData... tweetDatas) {
            TweetData requestedTweetData = tweetDatas[0];
            this._mainTweetData = requestedTweetData;

            try {

                // Replies are looked up for the original status, which is read from the cache, or
                // fetched when the cache no longer holds it.
                if (requestedTweetData.hasRetweetedStatus()) {
                    // in case of retweeted status
                    requestedTweetData = TweetDataCache.getWithRequest(this._context,
                            requestedTweetData.getRetweetedStatusDataKey());
                }

                long statusId = requestedTweetData.getOriginalId();

                // The original's author and id become the request's screen name and since id.
                ItemDetailActivity.getFutureReplies(
                        this._context, requestedTweetData.getScreenName(), statusId);

                this._futureItems = new ArrayList<String>();
                // The query is keyed by the signed-in account's screen name, not by the author's.
                List<TweetData> futureTweetDatas = TweechaSQLiteOpenHelper.getInstance(this._context)
                        .selectTweetDataByInReplyToStatusId(
                                ItemDetailActivity.this._account.getScreenName(), statusId);

                List<String> futureItems = new ArrayList<String>();
                for (TweetData item : futureTweetDatas) {
                    futureItems.add(item.getKey());
                }
                this._futureItems.addAll(futureItems);

            }
            catch (Exception e) {
                this._e = e;
                // The author's name is passed along with the error in the toast parameters.
                this._parameters.put("screen_name", requestedTweetData.getScreenName());
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Errors and empty results return early, and the finally block still hides the spinner.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (this._e != null) {
                    TweechaUtils.showWarningToast(this._context, this._e, this._parameters);
                    return;
                }

                // An empty result leaves the list unchanged, and it is announced only for a manual
                // refresh.
                if (this._futureItems.size() <= 0) {
                    if (this._showsNoResult) {
                        DialogUtils.showInfoToast(this._context, this._context.getString(R.string.info_no_replies));
                    }
                    return;
                }

                // Becomes true once the main key is met while walking backwards; every row before
                // it is then removed.
                boolean findsTheFinalItem = false;

                // drop the replies already listed above the main tweet
                for (int i = this._items.size() - 1; i >= 0; i--) {
                    // Trace: [r1, r2, M, p1, null] checks null and p1, finds M, then removes r2
                    // and r1, which leaves [M, p1, null]. If the main key is absent, nothing is
                    // removed.
                    if (findsTheFinalItem) {
                        this._items.remove(i);
                        continue;
                    }

                    String item = this._items.get(i);
                    if (StringUtils.equals(item, this._mainTweetData.getKey())) {
                        findsTheFinalItem = true;
                    }
                }

                // The fresh replies go to the top, for example [f1, f2, f3, M, p1, null].
                if (this._futureItems.size() > 0) {
                    this._items.addAll(0, this._futureItems);
                }

                DetailAdapter detailAdapter = (DetailAdapter) this._listView.getAdapter();
                detailAdapter.notifyDataSetChanged();

                // Posted so it runs after the list has laid out the new data. The last reply, just
                // above the main entry, is scrolled to the top edge; with 3 replies that is
                // position 2.
                this._listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // setSelectionFromTop
                        GetFutureRepliesTask.this._listView.setSelectionFromTop(GetFutureRepliesTask.this._futureItems
                                .size() - 1, 0);
                    }
                });

                // The count toast appears only when the reply-number preference is enabled.
                if (!TweechaPreference.isShowingTheReplyNumberEnabled(this._context)) {
                    return;
                }

                DialogUtils.showInfoToast(this._context,
                        this._context.getString(R.string.info_new_replies, this._futureItems.size()));
            }
            finally {
                postExecute2();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            postExecute2();
        }

        /**
         * Runs after completion or cancellation. Any failure while hiding the spinner is logged
         * and shown as an error dialog.
         */
        protected void postExecute2() {
            try {
                ((Activity) this._context).setProgressBarIndeterminateVisibility(false);
            }
            catch (Exception e) {
                LogUtilsAndroid.e("tweecha", "ERR-ItemDetailActivity-001: "
                        + e.getMessage());
                DialogUtils.showError(this._context, e, null);
            }
        }

    }

    /**
     * GetConversationTweetsTask
     */
    public class GetConversationTweetsTask extends AsyncTaskOnExecutor<TweetData, Integer, Boolean> {
        private Context _context = null;
        /**
         * Its screen name keys the cache entries and the stored records of ancestor statuses.
         */
        private Twitter _twitter = null;

        private Exception _e = null;

        private ListView _listView = null;
        private List<String> _items = null;
        /**
         * Replies already stored in the database; this task makes no reply request.
         */
        private List<String> _futureItems = null;
        /**
         * Ancestor keys, nearest first, gathered one reply link at a time.
         */
        private List<String> _pastItems = null;

        private Parameters _parameters = null;

        public GetConversationTweetsTask(Context context,
                ListView listView, int conversationResourceId, Twitter twitter, List<String> items) {
            this._context = context;
            this._listView = listView;
            this._twitter = twitter;
            this._items = items;

            this._parameters = new Parameters();
        }

        @Override
        protected void onPreExecute() {
            ((Activity) this._context).setProgressBarIndeterminateVisibility(true);
        }

        /**
         * Resolves a retweet to its original and reads the stored replies to it, then follows the
         * in-reply-to chain upward. Each ancestor comes from the cache. When the cache does not
         * have it, the status is fetched with showStatus and saved to both the database and the
         * cache.
         */
        @Override
        protected Boolean doInBackground(TweetData... tweetDatas) {
            TweetData requestedTweetData = tweetDatas[0];
            // Holds the in-reply-to screen name of the latest status reached; it is reported with
            // any error.
            String screenName = "";

            this._futureItems = new ArrayList<String>();
            this._pastItems = new ArrayList<String>();

            try {
                if (requestedTweetData.hasRetweetedStatus()) {
                    // in case of retweeted status
                    requestedTweetData = TweetDataCache.getWithRequest(this._context,
                            requestedTweetData.getRetweetedStatusDataKey());
                }

                long statusId = requestedTweetData.getOriginalId();
                screenName = requestedTweetData.getInReplyToScreenName();
                long inReplyToStatusId = requestedTweetData.getInReplyToStatusId();

                if (this._futureItems.size() <= 0) {
                    List<TweetData> futureTweetDatas = TweechaSQLiteOpenHelper.getInstance(this._context)
                            .selectTweetDataByInReplyToStatusId(
                                    ItemDetailActivity.this._account.getScreenName(), statusId);

                    List<String> futureItems = new ArrayList<String>();
                    for (TweetData futureTweetData : futureTweetDatas) {
                        futureItems.add(futureTweetData.getKey());
                    }
                    this._futureItems.addAll(futureItems);
                }

                if (this._pastItems.size() <= 0) {
                    // The walk continues while the id is positive. For example: the main status
                    // replies to 200, 200 replies to 150, and 150's in-reply-to id is 0. The loop
                    // then adds 200 and 150 and stops.
                    while (0L < inReplyToStatusId) {
                        TweetData pastTweetData = TweetDataCache.get(this._context,
                                TweetData.getKey(this._twitter.getScreenName(), TweetData.TweetDataType.status.name(),
                                        inReplyToStatusId));
                        if (pastTweetData == null) {
                            // If showStatus yields nothing, the loop breaks below. An API
                            // exception goes to the catch and ends the walk.
                            twitter4j.Status pastStatus = TweechaCore.getTwitterInfo(this._context).getTwitter()
                                    .showStatus(inReplyToStatusId);
                            if (pastStatus != null) {
                                pastTweetData = TweechaUtils.createTweetData(this._context,
                                        this._twitter.getScreenName(), pastStatus);

                                TweechaSQLiteOpenHelper.getInstance(this._context).insertOrReplaceTweetData(
                                        new TweetData[] { pastTweetData });

                                TweetDataCache.set(pastTweetData);
                            }
                        }

                        if (pastTweetData == null) {
                            break;
                        }

                        this._pastItems.add(pastTweetData.getKey());
                        inReplyToStatusId = pastTweetData.getInReplyToStatusId();
                        screenName = pastTweetData.getInReplyToScreenName();
                    }
                }
            }
            catch (Exception e) {
                // Keys gathered before the failure stay in the lists, and onPostExecute still
                // merges them.
                this._e = e;
                this._parameters.put("screen_name", screenName);
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Merges whatever was collected, even after an error: ancestors go just before the
         * trailing spacer and replies go to the top.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (this._e != null) {
                TweechaUtils.showWarningToast(this._context, this._e, this._parameters);
            }

            if (this._pastItems.size() != 0 || this._futureItems.size() != 0) {
                if (this._pastItems.size() > 0) {
                    // size() - 1 is the spacer's index, so [M, null] with [p1, p2] becomes [M, p1,
                    // p2, null].
                    this._items.addAll(this._items.size() - 1, this._pastItems);
                }
                if (this._futureItems.size() > 0) {
                    // Then adding [f1] gives [f1, M, p1, p2, null].
                    this._items.addAll(0, this._futureItems);
                }

                DetailAdapter detailAdapter = (DetailAdapter) this._listView.getAdapter();
                detailAdapter.notifyDataSetChanged();

                if (this._futureItems.size() > 0) {
                    // Once the list has laid out again, this scrolls the last reply, the one just
                    // above the main entry, to the top.
                    this._listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // setSelectionFromTop
                            GetConversationTweetsTask.this._listView
                                    .setSelectionFromTop(GetConversationTweetsTask.this._futureItems.size() - 1, 0);
                        }
                    });
                }
            }

            postExecute2();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            postExecute2();
        }

        /**
         * Runs on completion and on cancellation. Besides hiding the spinner, it starts an
         * automatic reply refresh when that preference is on. It passes false, so an empty result
         * stays silent.
         */
        protected void postExecute2() {
            try {
                ((Activity) this._context).setProgressBarIndeterminateVisibility(false);

                if (TweechaPreference.getsRepliesAutomatically(this._context)) {
                    getFutureReplies(false);
                }
            }
            catch (Exception e) {
                LogUtilsAndroid.e("tweecha", "ERR-ItemDetailActivity-001: "
                        + e.getMessage());
                DialogUtils.showError(this._context, e, null);
            }
        }

    }

    /**
     * GetConversationDMsTask
     */
    public class GetConversationDMsTask extends AsyncTaskOnExecutor<TweetData, Integer, Boolean> {
        private Context _context = null;
        private Twitter _twitter = null;

        private Exception _e = null;

        private ListView _listView = null;
        private List<String> _items = null;
        private List<String> _futureItems = null;
        private List<String> _pastItems = null;

        private Parameters _parameters = null;

        public GetConversationDMsTask(Context context,
                ListView listView, int conversationResourceId, Twitter twitter, List<String> items) {
            this._context = context;
            this._listView = listView;
            this._twitter = twitter;
            this._items = items;

            this._parameters = new Parameters();
        }

        @Override
        protected void onPreExecute() {
            ((Activity) this._context).setProgressBarIndeterminateVisibility(true);
        }

        /**
         * Reads both sides of the direct-message conversation from the local database only. The
         * queries are keyed by the sender name, the other party's name and this message's id; the
         * first argument picks the side.
         */
        @Override
        protected Boolean doInBackground(TweetData... tweetDatas) {
            this._futureItems = new ArrayList<String>();
            this._pastItems = new ArrayList<String>();

            TweetData tweetData = tweetDatas[0];
            // The rows returned for true go above the main message.
            List<TweetData> futureItems
                    = TweechaSQLiteOpenHelper.getInstance(this._context)
                            .selectConversationDMsData(true, tweetData.getScreenName(),
                                    tweetData.getInReplyToScreenName(), tweetData.getOriginalId());
            List<String> futureResults = new ArrayList<String>();
            for (TweetData item : futureItems) {
                futureResults.add(item.getKey());
            }
            this._futureItems.addAll(futureResults);

            // The rows returned for false go below it, before the spacer.
            List<TweetData> pastItems = TweechaSQLiteOpenHelper.getInstance(this._context)
                    .selectConversationDMsData(false, tweetData.getScreenName(),
                            tweetData.getInReplyToScreenName(), tweetData.getOriginalId());
            List<String> pastResults = new ArrayList<String>();
            for (TweetData item : pastItems) {
                pastResults.add(item.getKey());
            }
            this._pastItems.addAll(pastResults);

            return true;
        }

        /**
         * Uses the same merge as the status task: false-query keys go before the trailing null,
         * true-query keys go at index 0, and then the last top row is scrolled to the top.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (this._e != null) {
                TweechaUtils.showWarningToast(this._context, this._e, this._parameters);
            }

            if (this._pastItems.size() != 0 || this._futureItems.size() != 0) {
                if (this._pastItems.size() > 0) {
                    this._items.addAll(this._items.size() - 1, this._pastItems);
                }
                if (this._futureItems.size() > 0) {
                    this._items.addAll(0, this._futureItems);
                }

                DetailAdapter detailAdapter = (DetailAdapter) this._listView.getAdapter();
                detailAdapter.notifyDataSetChanged();

                if (this._futureItems.size() > 0) {
                    this._listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // setSelectionFromTop
                            GetConversationDMsTask.this._listView
                                    .setSelectionFromTop(GetConversationDMsTask.this._futureItems.size() - 1, 0);
                        }
                    });
                }
            }

            postExecute2();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            postExecute2();
        }

        /**
         * Only hides the spinner; no reply refresh follows here, unlike in the status task.
         */
        protected void postExecute2() {
            try {
                ((Activity) this._context).setProgressBarIndeterminateVisibility(false);
            }
            catch (Exception e) {
                LogUtilsAndroid.e("tweecha", "ERR-ItemDetailActivity-001: "
                        + e.getMessage());
                DialogUtils.showError(this._context, e, null);
            }
        }

    }

    /**
     * Request codes that tell onActivityResult whether the compose screen or the retweeted-by list
     * returned.
     */
    public static final int REQUEST_CODE_TWEET = 0;
    public static final int REQUEST_CODE_RETWEETED_BY = 1;

    /**
     * Item ids of the image context menu. They share values with the request codes, but the two
     * are separate id spaces.
     */
    public static final int CONTEXT_ITEM_SAVE_IMAGE = 1;
    public static final int CONTEXT_ITEM_OPEN_IMAGE_VIEWER = 2;
}
