/*
 * Shows one status or direct message in detail, with its surrounding conversation, in a list.
 * onCreate takes a data ID from the intent extra or saved state, turns a bare numeric ID into a
 * status key, and looks the item up in TweetRepository. loadDetail then either fetches it with
 * TweetLoadTask or goes straight to setupViews. setupViews wires the action buttons and builds the
 * shared `rows` list of data IDs: the shown item followed by a null spacer. DetailAdapter renders
 * that list, and ConversationLoadTask, ThreadLoadTask or RepliesLoadTask later insert related IDs
 * into the same list and notify the adapter. Menu, click and action-listener callbacks hand work
 * to AccountManager helpers, and the one-shot skipFinish flag decides whether a later state-change
 * callback closes the screen.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.galnoren.LogParams;
import net.galnoren.android.debug.ErrorLogger;
import net.galnoren.android.media.image.storage.ImageSaver;
import net.galnoren.android.model.Account;
import net.galnoren.android.model.NameFormatter;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.util.BookmarkHelper;
import net.galnoren.android.util.ClipboardHelper;
import net.galnoren.android.util.DeviceUtils;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.util.ThemeHelper;
import net.galnoren.android.web.thumbnail.ThumbnailInfo;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.AdManager;
import net.galnoren.android.tweecha2.InReplyToView;
import net.galnoren.android.tweecha2.TimelineLoader;
import net.galnoren.android.tweecha2.action.FavoriteActions;
import net.galnoren.android.tweecha2.action.RetweetActions;
import net.galnoren.android.tweecha2.action.RetweetFavoriteActions;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.helper.TweetUiUtils;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;
import net.galnoren.android.tweecha2.helper.ViewStyler;
import net.galnoren.android.tweecha2.remote.TimelineFetcher;
import net.galnoren.util.StringUtils;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * 詳細
 */
public class ItemDetailActivity extends android.support.v7.app.AppCompatActivity implements PopupMenu.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener,
        FavoriteActions.Listener, RetweetFavoriteActions.Listener,
        RetweetActions.Listener {
    /**
     * Set only when onCreateOptionsMenu inflates the menu, which it skips for a loaded item of
     * kind message. The more button in onClick and the menu key in dispatchKeyEvent both act
     * through it.
     */
    private Menu optionsMenu = null;

    /**
     * Key of the item on display. DetailAdapter compares every row against it to pick the detail
     * layout and to disable taps on that row, and TweetLoadTask may overwrite it with the key of
     * the fetched item.
     */
    private String tweetDataId = "";
    /**
     * Stays null until the item is found in TweetRepository in onCreate or loaded by
     * TweetLoadTask; setupViews reads its kind without a null check, so it must be set before that
     * call.
     */
    private NotificationItem tweet = null;
    private Account account = null;

    /**
     * The view that opened the most recent context menu; onContextItemSelected reads its tag for
     * the image to save or view.
     */
    private View contextView = null;
    private DetailAdapter adapter = null;
    /**
     * Data IDs in display order, shared by reference with DetailAdapter and the load tasks, which
     * insert into it and then call notifyDataSetChanged. After setupViews the last entry is always
     * the null spacer, so inserts of later items go at size() - 1.
     */
    private List<String> rows = new ArrayList<>();
    /**
     * The item returned by AccountManager.createContextMenu, handed to the media and common item
     * handlers when a context menu entry is chosen.
     */
    private NotificationItem contextTweet = null;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the key is saved; onCreate re-reads the item from TweetRepository with it, so a
        // restored screen needs no other state.
        outState.putString("_tweetDataId", tweetDataId);
    }

    @Override
    public void onResume() {
        // The theme is refreshed before super.onResume so the screen comes back with the current
        // theme applied.
        AccountManager.refreshTheme(this);
        super.onResume();
    }

    /**
     * 詳細表示読み込み
     *
     * <p>
     * ツイートデータが読み込まれている場合は直接表示する。
     * ツイートデータが読み込まれていない場合は読み込んでから表示する。
     */
    protected void loadDetail() {
        // A null item, or one of kind tweet, goes through TweetLoadTask, which for kind tweet
        // refetches under a status key. Any other kind is already usable and is shown directly.
        if (tweet == null || NotificationItem.StatusKind.tweet == tweet.getKind()) {
            new TweetLoadTask(this).start(new String[]{tweetDataId});
        } else {
            setupViews();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // applyTheme runs before super.onCreate, and the theme is applied before the layout is
        // set up.
        ErrorLogger.settings.setEnabled(true);
        AccountManager.applyTheme(this);
        super.onCreate(savedInstanceState);
        ThemeHelper.apply(this);
        AccountManager.setupLayout(this, R.layout.activity_item_detail, R.string.title_activity_item_detail, true, false);
        AccountManager.setupActionBar(this, true);
        AdView bannerView = (AdView) findViewById(R.id.admob_banner_detail_ad_view);
        AdManager.setup(this, bannerView, bannerView);

        final Bundle extras = getIntent().getExtras();
        // The intent extra wins; the saved state is read only when the extra is missing or empty.
        if (extras != null && !StringUtils.isNullOrEmpty(extras.getString("tweet_data"))) {
            tweetDataId = extras.getString("tweet_data");
        }

        if (StringUtils.isNullOrEmpty(tweetDataId) && savedInstanceState != null) {
            tweetDataId = savedInstanceState.getString("_tweetDataId");
        }

        try {
            account = TwitterClientProvider.getAccount(this);
            // A key without ":" is taken as a raw status number, with any query string cut off.
            // For example "12345?s=20" becomes "12345", and then a key is built from the account's
            // screen name, the kind "status" and the number 12345. A non-numeric value makes
            // Long.parseLong throw, which the catch below turns into an error dialog.
            if (!tweetDataId.contains(":")) {
                if (tweetDataId.contains("?")) {
                    tweetDataId = tweetDataId.substring(0, tweetDataId.indexOf("?"));
                }
                tweetDataId = NotificationItem.createKey(account.getScreenName(), NotificationItem.StatusKind.status.name(), Long.parseLong(tweetDataId));
            }
            // This may return null; loadDetail then falls back to loading the item in the
            // background.
            tweet = TweetRepository.find(this, tweetDataId);

            loadDetail();
        } catch (Exception e) {
            // Any failure from account lookup, key building or loading is only shown as a dialog,
            // and the screen stays open without its views set up.
            DialogHelper.showError(ItemDetailActivity.this, e, null);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Handles the quote-style popup opened by a long press on the quote button. Each of the four
     * entries maps to one ShareAction, and unknown IDs return false so the click counts as
     * unhandled.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        int mid = item.getItemId();
        final Preferences.TweetAppType appType = Preferences.getAppType(this);
        if (mid == R.id.link_to_tweet) {
            AccountManager.shareTweet(this, 0, tweet, AccountManager.ShareAction.link_to_tweet, appType);
        } else if (mid == R.id.qt_with_in_reply_to) {
            AccountManager.shareTweet(this, 0, tweet, AccountManager.ShareAction.qt_with_in_reply_to, appType);
        } else if (mid == R.id.rt_with_in_reply_to) {
            AccountManager.shareTweet(this, 0, tweet, AccountManager.ShareAction.rt_with_in_reply_to, appType);
        } else if (mid == R.id.rt_without_in_reply_to) {
            AccountManager.shareTweet(this, 0, tweet, AccountManager.ShareAction.rt_without_in_reply_to, appType);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onLongClick(final View view) {
        int id = view.getId();
        // A long press on the quote button opens menu_quote_style, whose choices come back through
        // onMenuItemClick on this activity.
        if (id == R.id.qtImageButton) {
            DeviceUtils.showPopupMenu(ItemDetailActivity.this, findViewById(R.id.qtImageButton), R.menu.menu_quote_style, this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is inflated while the item is still null as well, so it also appears on screens
        // whose item is still loading.
        if (tweet == null || NotificationItem.StatusKind.message != tweet.getKind()) {
            getMenuInflater().inflate(R.menu.activity_item_detail, menu);
            menu.findItem(R.id.menu_see_who_favorited).setIcon(Preferences.getTheme(this).searchIcon);
            optionsMenu = menu;
            if (tweet != null && NotificationItem.StatusKind.message == tweet.getKind()) {
                menu.findItem(R.id.menu_share_url).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        // Returning false for action_menu lets the framework open its submenu. Every other entry
        // is ignored while the item is null, because each branch below uses it.
        if (id == R.id.action_menu) {
            handled = false;
        } else if (tweet == null) {
            handled = false;
        } else if (id == R.id.menu_share || id == R.id.menu_share_text || id == R.id.menu_share_url) {
            AccountManager.handleMenuItem(item.getItemId(), this, tweet);
        } else if (id == R.id.menu_update_this_tweet) {
            // The refresh runs on a new thread, and its result comes back through runOnUiThread
            // because the adapter and dialogs may only be touched on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final NotificationItem updated = TweetRepository.refresh(getBaseContext(), tweetDataId);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (updated == null) {
                                    DialogHelper.showMessage(ItemDetailActivity.this, "Status not found.");
                                } else {
                                    // Redrawing is enough because getView re-reads each row's item
                                    // from TweetRepository by its key.
                                    adapter.notifyDataSetChanged();
                                    DialogHelper.showMessage(ItemDetailActivity.this, getString(R.string.updated));
                                }
                            }
                        });
                    } catch (Exception e) {
                        DialogHelper.showError(getBaseContext(), e, null);
                    }
                }
            }).start();
        } else if (id == R.id.menu_open_retweeted_by) {
            AccountManager.openUserList(this, 1, tweet);
        } else if (id == R.id.menu_see_who_favorited) {
            AccountManager.openDetail(this, tweet);
        } else if (id == R.id.menu_check_the_poll) {
            AccountManager.openDetail(this, tweet);
        } else if (id == R.id.menu_get_replies) {
            // Passing true makes the task tell the user when no replies are found.
            loadReplies(true);
        } else if (id == R.id.menu_retweet_and_favorite) {
            AccountManager.retweetAndFavorite(this, tweet, this);
        } else if (id == R.id.menu_add_a_bookmark) {
            BookmarkHelper.add(this, tweet.getUrl());
        } else if (id == R.id.menu_copy_tweet) {
            ClipboardHelper.copy(this, tweet.getText());
            DialogHelper.showMessage(this, getString(R.string.twitter_copied_to_clipboard));
        } else {
            // Unhandled entries show a not-implemented notice and return false.
            handled = false;
            DialogHelper.showNotImplemented(this);
        }

        return handled;
    }

    @Override
    public void onClick(final View view) {
        // The main item and its user are re-read from TweetRepository on every click rather than
        // taken from the field, and a miss on either ends the click silently.
        NotificationItem mainTweet = TweetRepository.find(this, tweetDataId);
        NotificationItem user = AccountManager.findUser(this, mainTweet);
        if (mainTweet == null || user == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.replyImageButton) {
            AccountManager.reply(this, 0, mainTweet, account, Preferences.getAppType(this));
        } else if (id == R.id.qtImageButton) {
            AccountManager.quote(this, 0, R.id.qtImageButton, mainTweet, Preferences.getAppType(this), this);
        } else if (id == R.id.retweetImageButton) {
            AccountManager.retweet(this, mainTweet, this);
        } else if (id == R.id.favoriteImageButton) {
            AccountManager.favorite(this, mainTweet, this);
        } else if (id == R.id.menuMoreImageButton) {
            // The more button opens the same action_menu submenu as the overflow menu, so it needs
            // optionsMenu to have been inflated.
            optionsMenu.performIdentifierAction(R.id.action_menu, 0);
        } else if (id == R.id.detailUserLayout) {
            // Tapping the author block opens that user in SubActivity, except when the author is
            // the signed-in account.
            if (!account.getScreenName().equals(user.getUserName())) {
                Intent intent = new Intent(this, SubActivity.class);
                intent.putExtra("screen_name", user.getUserName());
                startActivity(intent);
            }
        } else {
            DialogHelper.showNotImplemented(this);
        }
    }

    /**
     * One-shot flag set when a context menu handler consumes an item. The next finishUnlessSkipped
     * call clears it instead of closing the screen.
     */
    private boolean skipFinish = false;

    /**
     * 詳細表示(Activity)を終了する。送信されたインテントの内容に応じて処理を変える。
     *
     * @param context アプリケーションコンテキスト
     * @param data 終了結果
     */
    public void finishWithResult(final Context context, final Intent data) {
        // A preference can veto closing altogether. When data is given, only its "key_status"
        // extra is passed back with RESULT_OK; with null data the activity closes without setting
        // a result.
        if (!Preferences.canFinish(context)) {
            return;
        }

        if (data != null) {
            Intent output = new Intent();
            output.putExtra("key_status", data.getStringExtra("key_status"));
            setResult(RESULT_OK, output);
        }
        finish();
    }

    public void finishUnlessSkipped(final Context context) {
        // Clearing the flag here means it suppresses exactly one finish.
        if (skipFinish) {
            skipFinish = false;
        } else {
            finishWithResult(context, null);
        }
    }

    /**
     * ふぁぼホシ表示部の表示を更新する。
     *
     * @param favorited ふぁぼ済みなら真
     */
    private void setFavoriteState(boolean favorited) {
        AccountManager.setFavoriteIcon(this, R.id.favoriteImageButton, favorited);
    }

    /**
     * 画面部品の設定
     */
    protected void setupViews() {
        // The full button set is wired only for kind status; every other kind gets the reduced
        // layout below.
        if (NotificationItem.StatusKind.status == tweet.getKind()) {
            findViewById(R.id.replyImageButton).setOnClickListener(this);
            findViewById(R.id.qtImageButton).setOnClickListener(this);
            findViewById(R.id.qtImageButton).setOnLongClickListener(this);
            findViewById(R.id.retweetImageButton).setOnClickListener(this);
            findViewById(R.id.favoriteImageButton).setOnClickListener(this);
            findViewById(R.id.menuMoreImageButton).setOnClickListener(this);

            setFavoriteState(tweet.isFavorited());
            // The preference only controls visibility; the click listener stays attached either
            // way.
            findViewById(R.id.menuMoreImageButton).setVisibility(Preferences.showMoreButton(this) ? View.VISIBLE : View.GONE);
        } else {
            // ダイレクトメッセージ
            TweetUiUtils.setTitle(this, getString(R.string.twitter_direct_messages));

            findViewById(R.id.replyImageButton).setOnClickListener(this);
            // INVISIBLE keeps the buttons' space so the reply button stays in place, while the
            // more button is removed entirely with GONE.
            findViewById(R.id.qtImageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.retweetImageButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.favoriteLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.menuMoreImageButton).setVisibility(View.GONE);
        }

        // リストビュー
        final ListView listView = (ListView) findViewById(R.id.detailListView);
        // Tapping a row opens a new detail screen for that row's key. isEnabled keeps the spacer
        // and the current item from opening anything.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                ListView listView = (ListView) parent;
                if (!listView.getAdapter().isEnabled(position)) {
                    return;
                }

                String nextTweet = (String) listView.getAdapter().getItem(position);

                Intent intent = new Intent(ItemDetailActivity.this, ItemDetailActivity.class);
                intent.putExtra("tweet_data", nextTweet);
                startActivity(intent);
            }
        });

        // The list starts as [current, null], where null is the spacer row. Later items are
        // inserted before the spacer and earlier ones at index 0. For example, inserting later
        // items [a, b] at index 1 gives [current, a, b, null], and then inserting [x] at 0 gives
        // [x, current, a, b, null].
        rows.add(tweetDataId);
        rows.add(null);
        adapter = new DetailAdapter(this, R.layout.rowset_detail, R.layout.rowset_detail, rows);
        listView.setAdapter(adapter);

        // Messages get their thread from the local store through ThreadLoadTask. Statuses get
        // their conversation through ConversationLoadTask, which starts only if the item can be
        // found again in TweetRepository.
        if (NotificationItem.StatusKind.message == tweet.getKind()) {
            new ThreadLoadTask(this, listView, R.layout.rowset_detail, TwitterClientProvider.getSession(this).getTwitter(), rows).start(new NotificationItem[]{tweet});
        } else if (NotificationItem.StatusKind.status == tweet.getKind()) {
            final NotificationItem loadedTweet = TweetRepository.find(this, tweetDataId);
            if (loadedTweet != null) {
                new ConversationLoadTask(this, listView, R.layout.rowset_detail, TwitterClientProvider.getSession(this).getTwitter(), rows).start(new NotificationItem[]{loadedTweet});
            }
        }
    }

    /**
     * リプライを取得する。
     *
     * @param showNoRepliesInfo　真の場合、リプライが見つからない場合に知らせる
     */
    public void loadReplies(final boolean showNoRepliesInfo) {
        // Uses the field item, so replies are loaded for whatever setupViews displayed.
        ListView listView = (ListView) findViewById(R.id.detailListView);
        new RepliesLoadTask(this, listView, R.layout.rowset_detail, TwitterClientProvider.getSession(this).getTwitter(), rows, showNoRepliesInfo).start(new NotificationItem[]{tweet});
    }

    /**
     * タグに保持されたサムネイルのURLを読み出す。
     *
     * @param view タグにURLを保持しているView
     */
    public void openImageViewer(final View view) {
        // The view must carry a ThumbnailInfo under the tag_thumbnail_url key; only its url is
        // passed on to the picture viewer.
        ThumbnailInfo thumbnail = (ThumbnailInfo) view.getTag(R.string.tag_thumbnail_url);
        String imageUrl = thumbnail.url;
        AccountManager.openPictures(this, tweet, imageUrl, account);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        // Remembered so onContextItemSelected can read the tag of the view that opened the menu.
        contextView = view;

        int id = view.getId();
        // The more button's base image builds a menu for the row and returns its item; the quote
        // stub builds a menu without an item.
        if (id == R.id.menuMoreButtonBaseImage) {
            contextTweet = AccountManager.createContextMenu(this, menu, view);
        } else if (id == R.id.quoteTweetViewStub) {
            AccountManager.createMenu(this, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Nothing happens unless the opening view carries a tag, and the method always reports the
        // item as consumed.
        if (contextView != null && contextView.getTag() != null) {

            // The media handler gets the first chance, then the common one. When either consumes
            // the item, skipFinish keeps the next favorite or dialog callback from closing the
            // screen.
            if (AccountManager.handleMediaItem(item, this, contextTweet, account)) {
                skipFinish = true;
            } else if (AccountManager.handleCommonItem(item, this, contextTweet)) {
                skipFinish = true;
            } else {
                // コンテキストメニュー
                switch (item.getItemId()) {
                case 1:
                    // Item 1 saves the image named by the tag's string form; item 2 opens the
                    // viewer, which expects a ThumbnailInfo under the thumbnail tag key.
                    ImageSaver.saveImage(this, "tweecha", StringUtils.toString(contextView.getTag()), getString(R.string.info_connecting), R.string.info_image_saved);
                    break;

                case 2:
                    openImageViewer(contextView);
                    break;
                default:
                    // 未サポート
                }
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 with RESULT_OK closes this screen and passes key_status back. Request
        // code 1 redraws the rows so that items changed elsewhere are re-read.
        switch (requestCode) {
            case 0: {
                if (RESULT_OK == resultCode) {
                    finishWithResult(this, data);
                }
                break;
            }

            case 1: {
                adapter.notifyDataSetChanged();
                break;
            }

            default:
                break;
        }
    }

    /**
     * ハートマーク/お気に入りを更新する。
     *
     * @param favorited ふぁぼ状態が真の場合
     */
    public void refreshFavorite(final boolean favorited) {
        // Updates the star button, then redraws the rows so the shown item also reflects the new
        // state.
        setFavoriteState(favorited);

        // 親ステータスの表示を更新する
        ListView listView = (ListView) findViewById(R.id.detailListView);
        DetailAdapter adapter = (DetailAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFavoriteStateChanged(final boolean favorited) {
        // After the icon updates, the screen closes unless a context menu action has just set
        // skipFinish.
        refreshFavorite(favorited);
        finishUnlessSkipped(this);
    }

    @Override
    public void onDialogDismissed() {
        finishUnlessSkipped(this);
    }

    @Override
    public void onRetweetStateChanged(final boolean retweeted) {
        // A successful retweet goes down the favorite path, so the star shows favorited and the
        // screen may close. An undo does nothing here.
        if (retweeted) {
            onFavoriteStateChanged(true);
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The hardware menu key is mapped onto the action_menu entry; other keys go through normal
        // dispatch.
        if (DeviceUtils.dispatchMenuKey(optionsMenu, event, R.id.action_menu)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 詳細表示用のアダプタ
     *
     */
    public class DetailAdapter extends ArrayAdapter<String> implements View.OnClickListener {
        /**
         * Rows are rendered from data keys: each key is resolved through TweetRepository on every
         * getView call, so the list always shows the latest stored copy.
         */
        private Activity activity;
        private List<String> items;
        private LayoutInflater inflater;
        private int rowLayout;
        /**
         * The list's first visible position as of the previous getView call, used to guess the
         * scroll direction.
         */
        private int lastFirstVisible;

        /**
         * Constructor
         *
         * @param activity アクティビティ
         * @param rowLayout 親ツイート表示様式
         * @param detailLayout 親ツイート以外の表示様式
         * @param items アイテム
         */
        public DetailAdapter(Activity activity, int rowLayout, int detailLayout, List<String> items) {
            super(activity, rowLayout, items);
            this.activity = activity;
            this.rowLayout = rowLayout;
            this.items = items;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {
            // For example, with rows [x, current, a, null] the count is 4. Position 3 is the
            // spacer and position 1 is the shown item, so both are disabled, while 0 and 2 can be
            // tapped.
            return getCount() != position + 1 && // スペーサをクリックしたときは無効
                    !tweetDataId.equals(getItem(position)); // 現在表示しているツイートのデータIDをクリックしたときは無効
        }

        /**
         * True when the row being bound lies at or above the previous first visible position; only
         * then is the ListView passed to TimelineLoader.
         */
        private Boolean scrollingUp = false;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            InReplyToView template = null;

            // Recycled views keep their InReplyToView holder in the tag, so a new one is created
            // only with a freshly inflated row.
            if (convertView == null) {
                view = inflater.inflate(rowLayout, null);
                template = new InReplyToView(getContext(), view);
                view.setTag(template);
            } else {
                template = (InReplyToView) convertView.getTag();
                view = convertView;
            }

            String id = items.get(position);
            NotificationItem tweet = TweetRepository.find(activity, id);

            // スクロール方向を判定する。
            if (lastFirstVisible >= position) {
                // 上
                scrollingUp = true;
            } else if (lastFirstVisible < position) {
                // 下
                scrollingUp = false;
            }
            lastFirstVisible = ((ListView) parent).getFirstVisiblePosition();

            if (tweetDataId.equals(id)) {
                // カーソルがあたっていないツイートの画像を読み込む
                template.setMode(InReplyToView.DisplayMode.Detail);
                // The shown item is drawn in detail mode, with a styled background whose taps go
                // to the activity's onClick.
                ViewStyler.applyStyle(activity, true, true, new View[]{template.background});

                // 親ツイート見た目の設定
                template.background.setOnClickListener(ItemDetailActivity.this);

                // 名前と時刻に下線を付ける
                template.nameView.getPaint().setUnderlineText(true);
                template.timeView.getPaint().setUnderlineText(true);
                for (ImageView mediaButton : template.getImages(TimelineLoader.TimelineType.Detail)) {
                }
                new TimelineLoader(activity, account, // アカウント
                        (scrollingUp ? (ListView) parent : null), // リストビュー(スクロールしないなら渡さない)
                        view, // View
                        template, // InReplyToView
                        tweet, // Status
                        TimelineLoader.TimelineType.Detail, // 種別
                        TimelineLoader.TimelineFunction.OtherFunction, // 機能
                        R.drawable.ic_action_search // 画像ローダーのプレースホルダ
                ).load();
            } else if (getCount() == position + 1) {
                // 一番下はスペーサ
                template.setMode(InReplyToView.DisplayMode.Spacer);
            } else {
                // カーソルがあたっているツイートの画像を読み込む
                template.setMode(InReplyToView.DisplayMode.Tweet);

                // Every other non-spacer row is drawn in conversation mode with the conversation
                // loader settings.
                new TimelineLoader(activity, account, // アカウント
                        (scrollingUp ? (ListView) parent : null), // リストビュー(スクロールしないなら渡さない)
                        view, // View
                        template, // InReplyToView
                        tweet, // Status
                        TimelineLoader.TimelineType.Conversation, // 種別
                        TimelineLoader.TimelineFunction.Conversation, // 機能
                        R.drawable.ic_action_search // 画像ローダーのプレースホルダ
                ).load();
            }

            return view;
        }

        @Override
        public void onClick(final View v) {
            int id = v.getId();

        }
    }

    /**
     * ツイートを読み込む。
     *
     */
    public class TweetLoadTask extends BackgroundTask {
        private Exception error;
        private Context context;
        private ProgressDialog progressDialog;
        private String statusId;
        private NotificationItem tweet;
        private ItemDetailActivity activity;

        /**
         * The context must be the ItemDetailActivity itself; the task copies its current item so
         * it can tell whether a kind-tweet item needs refetching.
         */
        public TweetLoadTask(Context context) {
            this.context = context;
            this.activity = (ItemDetailActivity) this.context;
            this.tweet = this.activity.tweet;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog opened here is closed in showTweet on completion or in
            // onCancelled.
            progressDialog = DialogHelper.showProgress(context, context.getString(R.string.info_connecting));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTweet((String[]) params);
        }

        protected Boolean loadTweet(String... ids) {
            String id = ids[0];
            try {
                // An item of kind tweet is refetched under a status key built from its account and
                // ID, and the shown key switches to the fetched item's key. Otherwise the given
                // key is fetched as it is.
                if (tweet != null && NotificationItem.StatusKind.tweet == tweet.getKind()) {
                    tweet = TweetRepository.fetch(context, NotificationItem.createKey(tweet.getAccount(), NotificationItem.StatusKind.status.name(), tweet.getId()));
                    tweetDataId = tweet.getDataId();
                } else {
                    tweet = TweetRepository.fetch(context, id);
                }
            } catch (TwitterException ex) {
                error = ex;
                ex.printStackTrace();
                return false;
            } catch (StreamCorruptedException ex) {
                error = ex;
                ex.printStackTrace();
                return false;
            } catch (IOException ex) {
                error = ex;
                ex.printStackTrace();
                return false;
            } catch (ClassNotFoundException ex) {
                error = ex;
                ex.printStackTrace();
                return false;
            } catch (ParseException ex) {
                error = ex;
                ex.printStackTrace();
                return false;
            }
            // Results are written back to the owning activity only after a successful fetch.
            activity.tweetDataId = tweetDataId;
            activity.tweet = tweet;
            return true;
        }

        @Override
        protected void onPostExecute(Object value) {
            showTweet((Boolean) value);
        }

        protected void showTweet(Boolean value) {
            // The error dialog, the view setup on success and the progress dismissal all run here
            // in that order, and the dismissal happens on both outcomes.
            if (error != null) {
                AccountManager.showError(context, error, null);
            }

            if (value) {
                setupViews();
            }

            dismissProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissProgress();
        }

        protected void dismissProgress() {
            DialogHelper.dismiss(progressDialog);
        }
    }

    /**
     * リプライを読み込む。
     *
     */
    public class RepliesLoadTask extends BackgroundTask {
        private Exception error;
        private Context context;
        private ListView listView;
        private List<String> rows;
        private LogParams logger;
        private boolean showNoRepliesInfo;
        private List<String> replies;
        private NotificationItem tweet;

        public RepliesLoadTask(Context context, ListView listView, int detailLayout, Twitter twitter, List<String> rows, boolean showNoRepliesInfo) {
            this.context = context;
            this.listView = listView;
            this.rows = rows;
            this.showNoRepliesInfo = showNoRepliesInfo;
            logger = new LogParams();
        }

        @Override
        protected void onPreExecute() {
            // The loading indicator turned on here is turned off by finishLoading on completion or
            // cancellation.
            AccountManager.setLoading((Activity) context, true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadReplies((NotificationItem[]) params);
        }

        protected Boolean loadReplies(NotificationItem... tweets) {
            NotificationItem tweet = tweets[0];
            // The item as passed is kept; showReplies later looks for its key in rows, even when
            // the lookup below switches to a retweet's source.
            this.tweet = tweet;
            try {
                // A retweet is swapped for its source item (fetched when it is not stored), so
                // replies are looked up for the original post.
                if (tweet.isRetweet()) {
                    tweet = TweetRepository.fetch(context, tweet.getSourceId());
                }

                // Two timeline fetches around the item's ID are made before DataStore.findReplies
                // reads the replies, so the reply lookup runs against the local store after
                // fetching.
                final long focusId = tweet.getId();
                TimelineFetcher.load(context, tweet.getUserName(), focusId);
                TimelineFetcher.loadPage(context, tweet.getUserName(), focusId, focusId, 100, true);

                replies = new ArrayList<>();
                List<NotificationItem> conversation = DataStore.getInstance(context).findReplies(account.getScreenName(), tweet.getUserName(), focusId);
                List<String> conversationArray = new ArrayList<>();
                for (NotificationItem status : conversation) {
                    conversationArray.add(status.getDataId());
                }
                replies.addAll(conversationArray);
            } catch (Exception e) {
                error = e;
                // The author's name is logged for the error report made in showReplies.
                logger.put("screen_name", tweet.getUserName());
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object value) {
            showReplies((Boolean) value);
        }

        protected void showReplies(Boolean value) {
            try {
                // On failure the error is reported and nothing is inserted; the finally block
                // still clears the loading indicator.
                if (error != null) {
                    AccountManager.reportError(context, error, logger);
                    return;
                }

                // With no replies the rows stay as they are, and a message appears only when the
                // caller asked for one.
                if (replies.size() <= 0) {
                    if (showNoRepliesInfo) {
                        DialogHelper.showMessage(context, context.getString(R.string.info_no_replies));
                    }
                    return;
                }

                // Walks rows from the end. Once the current item's key is found, every row before
                // it is removed. For example, [r1, r2, cur, a, null] becomes [cur, a, null], and
                // replies [n1, n2] then give [n1, n2, cur, a, null]. If the key is missing,
                // nothing is removed.
                boolean found = false;
                for (int i = rows.size() - 1; 0 <= i; i--) {
                    if (found) {
                        rows.remove(i);
                    } else {
                        found = StringUtils.equals(rows.get(i), tweet.getDataId());
                    }
                }

                if (replies.size() > 0) {
                    rows.addAll(0, replies);
                }
                ((DetailAdapter) listView.getAdapter()).notifyDataSetChanged();
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so it runs after the list has taken the new data; position
                        // replies.size() - 1 puts the last reply, the row just above the current
                        // item, at the top.
                        listView.setSelectionFromTop(replies.size() - 1, 0);
                    }
                });

                if (!Preferences.shouldNotifyReplies(context)) {
                    return;
                }

                // The message shows the number of replies inserted and appears only when the
                // preference allows it.
                DialogHelper.showMessage(context, context.getString(R.string.info_new_replies, replies.size()));
            } finally {
                // The finally block clears the loading indicator on every return path above.
                finishLoading();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finishLoading();
        }

        protected void finishLoading() {
            try {
                AccountManager.setLoading((Activity) context, false);
            } catch (Exception e) {
                // A failure while clearing the indicator is logged and then passed to the shared
                // exception handler.
                ErrorLogger.error("tweecha", "ERR-ItemDetailActivity-001: " + e.getMessage());
                DialogHelper.handleException(context, e, null);
            }
        }
    }

    /**
     * 会話読み込み
     *
     */
    public class ConversationLoadTask extends BackgroundTask {
        private Exception error;
        private Context context;
        private ListView listView;
        private List<String> rows;
        private List<String> afterTweets;
        private List<String> beforeTweets;
        private Twitter twitter;
        private LogParams logger;

        public ConversationLoadTask(Context context, ListView listView, int detailLayout, Twitter twitter, List<String> rows) {
            this.context = context;
            this.listView = listView;
            this.twitter = twitter;
            this.rows = rows;
            logger = new LogParams();
        }

        @Override
        protected void onPreExecute() {
            AccountManager.setLoading((Activity) context, true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadConversation((NotificationItem[]) params);
        }

        protected Boolean loadConversation(NotificationItem... tweets) {
            String screenName = "";
            // Both lists are recreated on each run, so a task reused for another load starts
            // empty.
            afterTweets = new ArrayList<>();
            beforeTweets = new ArrayList<>();
            NotificationItem tweet = tweets[0];
            try {
                // A retweet is swapped for its source item so the conversation is built around the
                // original post.
                if (tweet.isRetweet()) {
                    tweet = TweetRepository.fetch(context, tweet.getSourceId());
                }

                long id = tweet.getId();
                long previousId = tweet.getPreviousId();
                screenName = tweet.getScreenName();

                // When the item has no positive reply-to ID, NameFormatter.lastIdOf over its
                // userNames supplies the starting point for the walk up the chain.
                if (0L >= previousId) {
                    previousId = NameFormatter.lastIdOf(tweet.userNames.toArray(new String[0]));
                }

                if (beforeTweets.size() <= 0) {
                    // Stored replies to the item become the rows shown above it.
                    List<NotificationItem> before = DataStore.getInstance(context).findReplies(account.getScreenName(), tweet.getUserName(), id);
                    List<String> beforeArray = new ArrayList<>();
                    for (NotificationItem status : before) {
                        beforeArray.add(status.getDataId());
                    }
                    beforeTweets.addAll(beforeArray);
                }

                if (afterTweets.size() <= 0) {
                    // 返信元をたどる。ローカルに無いものはAPIで最大10件まで取得する
                    int count = 10;
                    // Walks the reply chain upward. Each ancestor is looked up locally under the
                    // signed-in account's status key. A miss costs one API call from the budget of
                    // 10, and the fetched status is saved to DataStore and TweetRepository. The
                    // walk stops at the first ancestor still missing. For example, 3 local hits
                    // followed by a miss use 1 API call; local hits never use the budget.
                    while (0 < previousId) {
                        NotificationItem status = TweetRepository.find(context, NotificationItem.createKey(twitter.getScreenName(), NotificationItem.StatusKind.status.name(), previousId));
                        if (status == null) {
                            if (0 < count) {
                                count--;
                                Status fetchStatus = TwitterClientProvider.getSession(context).getTwitter().showStatus(previousId);
                                if (fetchStatus != null) {
                                    status = AccountManager.toItem(context, twitter.getScreenName(), fetchStatus);
                                    DataStore.getInstance(context).save(new NotificationItem[]{status});
                                    TweetRepository.store(status);
                                }
                            }
                        }

                        if (status == null) {
                            break;
                        }

                        // Ancestors are collected nearest first, so they appear below the current
                        // item in that order.
                        afterTweets.add(status.getDataId());

                        previousId = status.getPreviousId();
                        // The latest screen name is kept so a failure is logged against the item
                        // being processed.
                        screenName = status.getScreenName();

                        // 返信先IDが無い場合は宛先から求める
                        if (0L >= previousId) {
                            previousId = NameFormatter.lastIdOf(status.userNames.toArray(new String[0]));
                        }
                    }
                }
            } catch (Exception e) {
                // showConversation does not check the returned flag, so ancestors collected before
                // a failure are still inserted after the error is reported.
                error = e;
                logger.put("screen_name", screenName);
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object value) {
            showConversation((Boolean) value);
        }

        protected void showConversation(Boolean value) {
            if (error != null) {
                AccountManager.reportError(context, error, logger);
            }

            if (afterTweets.size() != 0 || beforeTweets.size() != 0) {
                if (afterTweets.size() > 0) {
                    // Later items go just before the spacer at size() - 1 and earlier ones at
                    // index 0, which keeps the null spacer last.
                    rows.addAll(rows.size() - 1, afterTweets);
                }

                if (beforeTweets.size() > 0) {
                    rows.addAll(0, beforeTweets);
                }
                ((DetailAdapter) listView.getAdapter()).notifyDataSetChanged();

                if (beforeTweets.size() > 0) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to run after layout; position beforeTweets.size() - 1 puts
                            // the row directly above the current item at the top. For example,
                            // with 3 earlier rows that is position 2.
                            listView.setSelectionFromTop(beforeTweets.size() - 1, 0);
                        }
                    });
                }
            }

            finishLoading();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finishLoading();
        }

        protected void finishLoading() {
            try {
                AccountManager.setLoading((Activity) context, false);

                // When the preference is on, a silent reply load follows. It replaces the rows
                // above the current item with freshly fetched replies and shows no notice when
                // none are found.
                if (Preferences.shouldReloadReplies(context)) {
                    ItemDetailActivity.this.loadReplies(false);
                }
            } catch (Exception e) {
                // A failure here is logged and passed to the shared exception handler, so the
                // reply reload may not start.
                ErrorLogger.error("tweecha", "ERR-ItemDetailActivity-001: " + e.getMessage());
                DialogHelper.handleException(context, e, null);
            }
        }
    }

    /**
     * スレッド会話読み込み
     *
     */
    public class ThreadLoadTask extends BackgroundTask {
        private Exception error;
        private Context context;
        private ListView listView;
        private List<String> rows;
        private List<String> afterTweets;
        private List<String> beforeTweets;
        private Twitter twitter;
        private LogParams logger;

        public ThreadLoadTask(Context context, ListView listView, int detailLayout, Twitter twitter, List<String> rows) {
            this.context = context;
            this.listView = listView;
            this.twitter = twitter;
            this.rows = rows;
            logger = new LogParams();
        }

        @Override
        protected void onPreExecute() {
            AccountManager.setLoading((Activity) context, true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadConversation((NotificationItem[]) params);
        }

        protected Boolean loadConversation(NotificationItem... tweets) {
            afterTweets = new ArrayList<>();
            beforeTweets = new ArrayList<>();
            NotificationItem tweet = tweets[0];
            // Both directions are read only from the local DataStore with no network call, so this
            // load finishes with true unless a call throws.
            List<NotificationItem> before = DataStore.getInstance(context).findRelated(true,// 過去ログ
                    tweet.getUserName(),
                    tweet.getScreenName(),
                    tweet.getId());
            List<String> beforeArray = new ArrayList<>();
            for (NotificationItem status : before) {
                beforeArray.add(status.getDataId());
            }
            beforeTweets.addAll(beforeArray);

            List<NotificationItem> after = DataStore.getInstance(context).findRelated(false,// 未来ログ
                    tweet.getUserName(), tweet.getScreenName(), tweet.getId());
            List<String> afterArray = new ArrayList<>();
            for (NotificationItem status : after) {
                afterArray.add(status.getDataId());
            }
            afterTweets.addAll(afterArray);
            return true;
        }

        @Override
        protected void onPostExecute(Object value) {
            showConversation((Boolean) value);
        }

        protected void showConversation(Boolean value) {
            if (error != null) {
                AccountManager.reportError(context, error, logger);
            }

            if (afterTweets.size() != 0 || beforeTweets.size() != 0) {
                if (afterTweets.size() > 0) {
                    // Inserted the same way as in ConversationLoadTask: later messages before the
                    // spacer, earlier ones at the top.
                    rows.addAll(rows.size() - 1, afterTweets);
                }

                if (beforeTweets.size() > 0) {
                    rows.addAll(0, beforeTweets);
                }
                ((DetailAdapter) listView.getAdapter()).notifyDataSetChanged();

                if (beforeTweets.size() > 0) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // After layout, the earlier message nearest the current one is
                            // scrolled to the top.
                            listView.setSelectionFromTop(beforeTweets.size() - 1, 0);
                        }
                    });
                }
            }

            finishLoading();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finishLoading();
        }

        protected void finishLoading() {
            try {
                // Only the indicator is cleared here; unlike the conversation task, no reply
                // reload follows.
                AccountManager.setLoading((Activity) context, false);
            } catch (Exception e) {
                ErrorLogger.error("tweecha", "ERR-ItemDetailActivity-001: " + e.getMessage());
                DialogHelper.handleException(context, e, null);
            }
        }
    }
}
