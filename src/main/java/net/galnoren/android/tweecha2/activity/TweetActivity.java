/*
 * Composes a tweet or a direct message and sends it. onCreate fills the fields from saved state,
 * from a share intent, or from extras that give the reply target, launch text, message recipient,
 * quote URL and draft key, and then wires the buttons. Every text change runs updateCharCount and
 * updateAutoComplete. Attached photos exist only as URI strings in the tags of four ImageViews, so
 * getPhotoUris reads them back from the views. Sending runs checkPermissionAndSend, then
 * confirmAndSend, then submitTweet: with photos, a background thread uploads them one by one into
 * uploadedMediaIds, and then calls submitTweet(true) on the UI thread to start the message or
 * status task. Drafts, templates, plugins, the hashtag picker, the camera and speech come back
 * through onActivityResult by request code.
 */
package net.galnoren.android.tweecha2.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.laevatein.Laevatein;
import com.laevatein.MimeType;

import net.galnoren.android.image.ImageLoader;
import net.galnoren.android.media.MediaUtils;
import net.galnoren.android.receiver.MusicReceiver;
import net.galnoren.android.model.Account;
import net.galnoren.android.twitter.PluginLauncher;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.twitter.TwitterUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.android.util.EditTextUtils;
import net.galnoren.android.graphics.ImageUtils;
import net.galnoren.android.util.Logger;
import net.galnoren.android.util.PreferenceUtils;
import net.galnoren.android.util.SpeechUtils;
import net.galnoren.android.util.DeviceUtils;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.PermissionHelper;
import net.galnoren.android.tweecha2.StatusViewSetter;
import net.galnoren.android.tweecha2.StatusViewer;
import net.galnoren.android.tweecha2.autocomplete.AutoCompleteStore;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.model.DraftData;
import net.galnoren.android.tweecha.core.data.KeywordData;
import net.galnoren.android.tweecha2.request.RequestCode;
import net.galnoren.android.tweecha2.task.SendDirectMessageTask;
import net.galnoren.android.tweecha2.task.UpdateStatusTask;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.Settings;
import net.galnoren.android.tweecha2.util.UiUtils;
import net.galnoren.util.StringUtils;

import twitter4j.Twitter;
import net.galnoren.android.tweecha.core.activity.KeywordsActivity;

/**
 * Acts as the click and long-click listener for the editor's buttons, the reply preview, the
 * autocomplete chips and the sender image; onClick and onLongClick choose the action by view id or
 * tag.
 */
public class TweetActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Zero means the text is not a reply; setTextAndReplyInfo shows the reply preview only when
     * this is above zero.
     */
    private long inReplyToStatusId = 0;
    private String inReplyToScreenName = "";
    /**
     * A copy of the editor text, refreshed only at certain steps such as setTweetText and
     * onSaveInstanceState; getTweetText reads the live text instead.
     */
    private String tweetText = "";
    private String senderScreenName = "";
    /**
     * The single file path handled by setPhotoPath; hasPhoto, saveTemplate, the now-playing action
     * and the upload plugin read it alongside the photo views.
     */
    private String photoPath = "";
    /**
     * Set when the extras carry a non-empty sender_screen_name; it switches the limit to 10000,
     * hides the menu and photo buttons, and turns off draft saving.
     */
    private Boolean isDirectMessage = false;
    /**
     * Holds the draft key and its reply and text fields; the key is replaced by a draft_key extra
     * or by a draft picked in DraftActivity, and later saves and deletes use it.
     */
    private DraftData draftData = null;
    /**
     * Worked out once in onCreate and then carried through the saved instance state.
     */
    private boolean isTwitlongerEnabled = false;
    private String savedTweetTexts = "";  // 起動時にセットされた本文（変更の有無の判定に使う）
    private Account account = null;
    private LinearLayout autoCompleteLayout;
    private HorizontalScrollView autoCompleteScrollView;
    /**
     * The same view that getTweetText and the other methods look up again by R.id.tweetEditText.
     */
    private EditText tweetEditText;
    /**
     * When non-empty, the title shows the quote label and checkPhotosAllowed refuses every photo
     * source.
     */
    private String quotedTweetUrl = null;
    /**
     * Filled by the upload thread; its size drives the progress text and the test for the end of
     * the uploads, and it is cleared at the start of each upload run.
     */
    private ArrayList<Long> uploadedMediaIds = new ArrayList<Long>();
    /**
     * Holds at most one dialog at a time: each new progress or error dialog dismisses the previous
     * one first.
     */
    private Dialog progressDialog = null;
    /**
     * Kept from onPrepareOptionsMenu so dispatchKeyEvent can open it on a hardware menu key; it
     * stays null for direct messages.
     */
    private Menu menu = null;
    /**
     * Empty until addPromotion runs; getTweetTextWithPromotion appends it to the text that is
     * sent.
     */
    private String promotionText = "";
    /**
     * Subtracted by updateCharCount so the counter already includes the promotion; it is zero
     * until addPromotion runs.
     */
    private int promotionLength = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        tweetText = getTweetText();
        saveDraft();
        outState.putLong("_inReplyToStatusId", inReplyToStatusId);
        outState.putString("_inReplyToScreenName", inReplyToScreenName);
        outState.putString("_text", tweetText);
        outState.putString("_senderScreenName", senderScreenName);
        outState.putString("_photoPath", photoPath);
        // The photo list comes from the view tags; on restore, showPhotos rebuilds the four slots
        // from this list.
        outState.putParcelableArrayList("photoUris", getPhotoUris());
        outState.putBoolean("_isDirectMessage", isDirectMessage);
        outState.putBoolean("_isTwitlongerEnabled", isTwitlongerEnabled);
        outState.putSerializable("_draftData", draftData);
        outState.putString("_quotedTweetUrl",quotedTweetUrl);
        outState.putString("_savedTweetTexts", savedTweetTexts);
    }

    public String getTweetText() {
        return ((EditText) findViewById(R.id.tweetEditText)).getText().toString();
    }
    public void addPromotion(){
        // Runs only on the first call: once promotionText is set, later calls neither append the
        // title suffix again nor change the length.
        if (!StringUtils.isNotEmpty(promotionText)) {
            UiUtils.getLanguage(this);
            promotionText = " #tweechapromo  " + DeviceUtils.getAppUrl(this);
            // The literal prefix is 16 characters and the URL part is counted as a fixed 23,
            // giving promotionLength = 39, as the send check counts the same text.
            promotionLength = " #tweechapromo  ".length() + 23;
            UiUtils.setTitleText(this, UiUtils.getTitleText(this) + " (" + getString(R.string.promote) + ")");
            // Recounts at once, so the counter drops by promotionLength before the next keystroke.
            updateCharCount(getTweetText());
        }
    }
    /**
     * Gives the text that the tweet button measures and that submitTweet sends; before
     * addPromotion it equals the editor text.
     */
    public String getTweetTextWithPromotion(){
        getTweetText();
        return getTweetText() + promotionText;
    }

    /**
     * Returns an empty string when nothing is selected; for example, a selection from 3 to 7 in
     * "hello world" gives "lo w".
     */
    public String getSelectedText(){
        EditText editText = (EditText) findViewById(R.id.tweetEditText);
        String originalText = editText.getText().toString();
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        if (selectionEnd <= selectionStart)
            return "";
        return originalText.substring(selectionStart,selectionEnd);
    }

    /**
     * カーソル位置にテキストを挿入する。
     * @return テキストが挿入された新しいテキスト
     */
    public String insertText(String textToInsert) {
        // Callers pass the returned full text to setTweetText, which moves the cursor to the end
        // and recounts.
        EditText edit_text = (EditText) findViewById(R.id.tweetEditText);
        return EditTextUtils.insertAtCursor(edit_text, textToInsert);
    }

    /**
     * Always false for a direct message, whatever the setting says.
     */
    public boolean getTwitLongerEnabled() {
        return !isDirectMessage && Settings.isTwitlongerEnabled(this);
    }

    /**
     * The "left" setting shows the second layout and its tweetButton2; any other value shows the
     * first one. Only one of the two is visible, and the method returns the visible button so
     * onCreate attaches the listener to it.
     */
    public Button updateTweetButtonLayout() {
        Button tweetButton = null;

        if ("left".equals(Settings.getTweetButtonPosition(this))) {
            findViewById(R.id.tweetButtonLayout).setVisibility(View.GONE);
            findViewById(R.id.tweetButtonLayout2).setVisibility(View.VISIBLE);
            tweetButton = (Button) findViewById(R.id.tweetButton2);
        } else {
            findViewById(R.id.tweetButtonLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.tweetButtonLayout2).setVisibility(View.GONE);
            tweetButton = (Button) findViewById(R.id.tweetButton);
        }

        return tweetButton;
    }

    @Override
    public void onResume() {
        // The theme refresh runs before super.onResume.
        AccountManager.refreshTheme(this);
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Theme handling runs before super.onCreate and before the layout is set.
        AccountManager.applyTheme(this);

        super.onCreate(savedInstanceState);
        ImageUtils.initialize(this);


        //画面用のXMLをセット
        AccountManager.setupLayout(this, R.layout.activity_tweet, R.string.title_activity_tweet);

        // Keeps the editor and the autocomplete views in fields, because the TextWatcher and the
        // autocomplete methods use them on every change.
        EditText tweet_edit_text = (EditText) findViewById(R.id.tweetEditText);
        List<Uri> streamUris = new ArrayList<Uri>();
        tweetEditText = tweet_edit_text;
        autoCompleteScrollView = (HorizontalScrollView) findViewById(R.id.autoCompleteHorizontalScrollView);
        autoCompleteLayout = (LinearLayout) findViewById(R.id.autoCompleteLinearLayout);

        // Photo views
        initPhotoViews();
        // Removes every attached photo, but only after the user confirms with the positive button.
        findViewById(R.id.remove_photos_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirm(TweetActivity.this, getString(R.string.remove_all_attached_pictures_q), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which)
                            clearPhotoViews();
                    }
                });
            }
        });

        // サイズの変更
        tweet_edit_text.setTextSize(Long.valueOf(PreferenceUtils.getString(this, "tweet_size_text", "18")));

        // Restores from the keys written by onSaveInstanceState. addPhotoFromPath may fill a slot
        // first, but showPhotos then clears all slots and shows the saved list, so the saved list
        // decides the final photos.
        if (null != savedInstanceState) {
            inReplyToStatusId = savedInstanceState.getLong("_inReplyToStatusId");
            inReplyToScreenName = savedInstanceState.getString("_inReplyToScreenName");
            tweetText = savedInstanceState.getString("_text");
            senderScreenName = savedInstanceState.getString("_senderScreenName");
            photoPath = savedInstanceState.getString("_photoPath");
            ArrayList<Uri> photoUris = savedInstanceState.getParcelableArrayList("photoUris");
            isDirectMessage = savedInstanceState.getBoolean("_isDirectMessage");
            isTwitlongerEnabled = savedInstanceState.getBoolean("_isTwitlongerEnabled");
            draftData = (DraftData) savedInstanceState.getSerializable("_draftData");
            quotedTweetUrl = savedInstanceState.getString("_quotedTweetUrl");
            savedTweetTexts = savedInstanceState.getString("_savedTweetTexts", "");
            addPhotoFromPath(photoPath);
            showPhotos(photoUris);
        } else {
            // A fresh start begins with a new DraftData made with "draft"; its key may be replaced
            // below by a draft_key extra.
            draftData = new DraftData("draft");
            Intent intent = this.getIntent();
            Bundle b = this.getIntent().getExtras();

            // For a single share, the subject goes in front of the text, joined by one space. For
            // example, subject "News" and text "x" give "News x"; a subject alone gives "News "
            // because tweetText starts empty.
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                CharSequence s;
                Object o;

                s = b.getCharSequence(Intent.EXTRA_TEXT);
                if (s != null)
                    tweetText = s.toString();
                s = b.getCharSequence(Intent.EXTRA_SUBJECT);
                if (s != null)
                    tweetText = s.toString() + ' ' + tweetText;
                // A shared stream is taken from the extra's string form and shown as a photo
                // further down in onCreate.
                o = b.get(Intent.EXTRA_STREAM);
                if (o != null)
                    streamUris.add(Uri.parse(o.toString()));
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                CharSequence s;
                ArrayList<Uri> uris;

                s = b.getCharSequence(Intent.EXTRA_TEXT);
                if (s != null)
                    tweetText = s.toString();
                s = b.getCharSequence(Intent.EXTRA_SUBJECT);
                if (s != null)
                    tweetText = s.toString() + ' ' + tweetText;
                uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null)
                    streamUris.addAll(uris);
            } else if (null != b) {
                // Extras from inside the app. A missing in_reply_to_status_id reads as 0, which
                // means no reply.
                inReplyToStatusId = b.getLong("in_reply_to_status_id");
                inReplyToScreenName = b.getString("in_reply_to_screen_name");
                // The launch text is kept in savedTweetTexts, so the back key can tell whether the
                // user changed it.
                String tweetTexts = b.getString("tweet_texts");
                if (StringUtils.isNotEmpty(tweetTexts))
                    savedTweetTexts = tweetTexts;
                tweetText = savedTweetTexts;
                senderScreenName = b.getString("sender_screen_name");
                quotedTweetUrl = b.getString("quoted_tweet_url");
                // The screen is a direct message exactly when a recipient screen name is given.
                isDirectMessage = !StringUtils.isNullOrEmpty(senderScreenName);
                String draftKey = b.getString("draft_key");
                if (!StringUtils.isNullOrEmpty(draftKey))
                    draftData.setKey(draftKey);
            }
            // This must run after isDirectMessage is set, because getTwitLongerEnabled depends on it.
            isTwitlongerEnabled = getTwitLongerEnabled();

            // Copies the starting reply and text into the draft, so a save before any edit stores
            // them.
            draftData.setInReplyToStatusId(inReplyToStatusId);
            draftData.setInReplyToScreenName(inReplyToScreenName);
            draftData.setText(tweetText);
            if (StringUtils.isNotEmpty(quotedTweetUrl))
                UiUtils.setTitleText(this, getString(R.string.label_quote_tweet));
        }

        // onTextChanged recounts with the new text, and afterTextChanged, which sees the finished
        // edit, refreshes the autocomplete chips.
        tweet_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharCount(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAutoComplete();
            }
        });

        Button tweetButton = updateTweetButtonLayout();
        ImageButton photoImageButton = (ImageButton) findViewById(R.id.photoImageButton);
        ImageButton draftImageButton = (ImageButton) findViewById(R.id.draftImageButton);
        ImageButton hashtagsImageButton = (ImageButton) findViewById(R.id.hashtagsImageButton);
        ImageButton screenNameImageButton = (ImageButton) findViewById(R.id.screenNameImageButton);

        // In message mode the photo, draft and location buttons are hidden, the send button gets
        // the message label, and its icon is removed.
        if (isDirectMessage) {
            UiUtils.setSubtitleText(this, getString(R.string.twitter_direct_messages_short) + " to @" + senderScreenName);
            photoImageButton.setVisibility(View.GONE);
            draftImageButton.setVisibility(View.GONE);
            photoImageButton.setOnClickListener(this);
            hashtagsImageButton.setOnClickListener(this);
            screenNameImageButton.setOnClickListener(this);

            findViewById(R.id.rocateImageButton).setVisibility(View.GONE);
            tweetButton.setText(R.string.twitter_send_direct_message);
            tweetButton.setCompoundDrawables(null, null, null, null);
        } else {
            photoImageButton.setOnClickListener(this);
            draftImageButton.setOnClickListener(this);
            hashtagsImageButton.setOnClickListener(this);
            screenNameImageButton.setOnClickListener(this);

            // A long press on the photo button opens the photo source menu built in
            // onCreateContextMenu.
            registerForContextMenu(photoImageButton);

            findViewById(R.id.rocateImageButton).setOnClickListener(this);
        }

        tweetButton.setOnClickListener(this);

        // The stream list is filled only on a fresh share; on restore, photos come back through
        // the saved instance state instead.
        if (streamUris.size() > 0) {
            showPhotos(streamUris);
        }
        // Fills the editor and the reply preview. On a fresh start photoPath is still "", so
        // setPhotoPath only resets the camera icon.
        setTextAndReplyInfo(this.tweetText, photoPath);


        if (!StringUtils.isNullOrEmpty(this.tweetText)) {
            // A text that starts with a space gets the cursor at position 0, so typing goes in
            // front: " abc" puts the cursor at 0, while "abc" puts it at 3.
            if (this.tweetText.indexOf(" ") == 0) {
                tweet_edit_text.setSelection(0, this.tweetText.length());
                tweet_edit_text.setSelection(0);
            } else {
                tweet_edit_text.setSelection(this.tweetText.length());
            }
        }


        // If the account cannot be read, an error dialog is shown and onCreate stops here, so the
        // sender image is neither loaded nor given its long-press.
        try {
            this.account = TwitterClientProvider.getCurrentAccount(this);
        } catch (Exception e) {
            DialogUtils.showError(this, e, null);
            e.printStackTrace();
            return;
        }

        final String icon_url = this.account.profileImageUrl;
        ImageView sender_image_view = (ImageView) findViewById(R.id.senderImageView);
        // A long press on the sender image starts speech input, handled in onLongClick.
        sender_image_view.setOnLongClickListener(this);
        ImageLoader.load(this, icon_url.toString(), sender_image_view, false, null);


    }

    /**
     * Replaces the whole text, puts the cursor at the end, mirrors the text into tweetText and
     * recounts.
     */
    public void setTweetText(String textForTweet) {
        EditText edit_text = (EditText) findViewById(R.id.tweetEditText);
        edit_text.setText(textForTweet);
        edit_text.setSelection(textForTweet.length());
        this.tweetText = textForTweet;
        updateCharCount(textForTweet);
    }

    /**
     * Sets the text and photo path, then shows the reply preview only when inReplyToStatusId is
     * above zero and StatusCache holds the status under a key made from the user id, the kind
     * ("message" or "status") and the id.
     */
    public void setTextAndReplyInfo(String textForTweet, String pathForPhoto) {
        setTweetText(textForTweet);
        setPhotoPath(pathForPhoto);
        LinearLayout layout = (LinearLayout) findViewById(R.id.inReplyToLayout);
        ImageButton show_in_reply_to_image_button = (ImageButton) findViewById(R.id.showInReplyToImageButton);

        if (0 < this.inReplyToStatusId) {
            StatusViewSetter view_setter = new StatusViewSetter(this, layout);
            Account account;
            try {
                account = TwitterClientProvider.getCurrentAccount(this);
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showError(this, e, null);
                return;
            }
            String kind;
            if (this.isDirectMessage)
                kind = TweetData.Kind.message.name();
            else
                kind = TweetData.Kind.status.name();
            // If the status is not in the cache, the preview layout and its button keep whatever
            // visibility they already had.
            TweetData status = StatusCache.get(this, TweetData.createKey(account.getUserId(), kind, this.inReplyToStatusId));
            if (null != status) {
                StatusViewer status_timeline_viewer = new StatusViewer(this, account, null, layout, view_setter, status, StatusViewer.ListType.Timeline, StatusViewer.ActionType.OtherFunction, R.drawable.ic_action_search);
                status_timeline_viewer.show();
                // Both the preview and its button toggle the preview through onClick.
                layout.setOnClickListener(this);
                show_in_reply_to_image_button.setOnClickListener(this);
                layout.setVisibility(Settings.isInReplyToExpanded(this) ? View.VISIBLE : View.GONE);  // 設定に応じて自動で開く
                show_in_reply_to_image_button.setVisibility(View.VISIBLE);
            }
        } else {
            // With no reply, the preview and its toggle button are hidden.
            layout.setVisibility(View.GONE);
            show_in_reply_to_image_button.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For a direct message no items are inflated; onPrepareOptionsMenu also returns false in
        // that case.
        if (this.isDirectMessage)
            return true;

        getMenuInflater().inflate(R.menu.activity_tweet, menu);
        return true;
    }

    /**
     * startActivityForResult で DraftActivity を開始する。
     */
    private void startDraftActivity(String category){
        // Request code 3 comes back to case 3 of onActivityResult. The category is "draft" or
        // "template", and it decides whether the draft key is taken over.
        Intent intent = new Intent(this, DraftActivity.class);
        intent.putExtra("draftType", category);
        startActivityForResult(intent, 3);
    }

    /**
     * Tweechaアナライズを指定されたカテゴリで取得し，本文に追加する．分析に失敗した場合は通知する。
     */

    public void appendTweechaAnalysis(String category) {
        // Appends the stored analysis for the account and category after the text; a null analysis
        // shows an info dialog and leaves the text as it is.
        String text = getTweetText();
        String analysis = DataStore.getInstance(this).getAnalysis(account.getScreenName(), account.getUserId(), category);

        if (analysis == null)
            DialogUtils.showInfo(this, getString(R.string.info_tweecha_analysis_nobody));
        else {
            //既に本文の文字列があれば、手前にスペースを追加する
            if (!StringUtils.isNullOrEmpty(text)) {
                // Trailing whitespace is cut and one space added, so "hi  " followed by analysis
                // "X" gives "hi X".
                text = StringUtils.trimRight(text) + " ";
            }
            setTweetText(text + analysis);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_menu) {
            // Returning false leaves the overflow item to the framework's normal handling.
            return false;
        } else if (id == R.id.menu_load_draft || id == R.id.menu_load_template) {
            startDraftActivity((R.id.menu_load_template == item.getItemId()) ? "template" : "draft");
        } else if (id == R.id.menu_save_as_template) {
            // The toast appears only on success; when there is nothing to save, saveTemplate shows
            // its own warning.
            if (saveTemplate())
                DialogUtils.showInfoToast(this, getString(R.string.info_saved_template));
        } else if (id == R.id.menu_get_system_info) {
            // System info goes on a new line after existing text, so "hi" becomes "hi\n" followed
            // by the info; an empty text gets only the info.
            String text = getTweetText();
            if (!StringUtils.isNullOrEmpty(text))
                text += "\n";
            text += DeviceUtils.getSystemInfo(this, UiUtils.getLanguage(this));
            setTweetText(text);
        } else if (id == R.id.menu_tweet_now_playing) {
            String info;

            // If the now-playing info cannot be read, an error is shown and the item is reported
            // as not handled.
            try {
                info = MusicReceiver.getNowPlaying(this);
            } catch (IllegalStateException e) {
                DialogUtils.showErrorMessage(this, getString(R.string.error_cannot_get_playing_info));
                return false;
            }

            String text = getTweetText();

            if (!StringUtils.isNullOrEmpty(text)) {
                text = StringUtils.trimRight(text) + " ";
            }
            setTweetText(text + info);

            // Album art is attached only when no photoPath is set, the album id is zero or more,
            // and MediaUtils can resolve the art URI to a path; each failed check still returns
            // true, because the text is already added.
            if (!StringUtils.isNullOrEmpty(photoPath))
                return true;

            long albumId = MusicReceiver.getAlbumId(this);
            if (0 > albumId)
                return true;
            android.net.Uri albumUri = MediaUtils.getAlbumArtUri(this, albumId);
            if (null == MediaUtils.getPath(this, albumUri))
                return true;

            addPhoto(albumUri);

        } else if (id == R.id.menu_tweet_timeline_analysis) {
            appendTweechaAnalysis("sys:timeline");

        } else if (id == R.id.menu_tweet_mentions_analysis) {
            appendTweechaAnalysis("sys:mentions");

        } else if (id == R.id.menu_launch_twicca_plugin) { // Twicca プラグイン
            if (!AccountManager.canLaunchPlugin(this))
                return true;

            // Passes the whole text, the reply id as a string and the cursor position; the
            // plugin's result comes back under code 5 and replaces the text.
            TwitterUtils.TweetText s = new TwitterUtils.TweetText(getTweetText());
            PluginLauncher.PluginExtra extData = new PluginLauncher.PluginExtra(
                    s,
                    StringUtils.valueOf(inReplyToStatusId),
                    tweetEditText.getSelectionStart());
            PluginLauncher.launchTwiccaPlugin(
                    this
                    , 5
                    , getString(R.string.info_application_not_found_for_this_action)
                    , extData);

        } else if (id == R.id.menu_launch_mushroom) {
            // Passes only the selected text; the result comes back under code 7 and is inserted at
            // the cursor.
            TwitterUtils.TweetText s = new TwitterUtils.TweetText(getSelectedText());
                PluginLauncher.PluginExtra extData = new PluginLauncher.PluginExtra(
                        s,
                        StringUtils.valueOf(inReplyToStatusId),
                        tweetEditText.getSelectionStart());
                PluginLauncher.launchMushroom(
                        this
                        , 7
                        , getString(R.string.info_application_not_found_for_this_action)
                        , extData);

        } else if (id == R.id.menu_rotate_text) {
            String text = getTweetText();
            setTweetText(StringUtils.rotate(text, true));
        }else if(id == R.id.menu_promote_tweecha){
            // The info dialog appears each time the item is chosen, but addPromotion changes the
            // text only once.
            addPromotion();
            DialogUtils.showInfo(this,getString(R.string.promote_tweecha_description));
        } else {
            // Any other item shows a not-implemented toast and is reported as not handled.
            DialogUtils.showNotImplementedToast(this);
            return false;
        }
        return true;
    }

    /**
     * 下書きを保存する．DMの下書きは対象外．
     *
     * @return 成功した場合true
     */
    public boolean saveDraft() {
        // Returns false and stores nothing for a direct message or a null draftData; otherwise the
        // returned value comes from DataStore.
        boolean ret = false;

        if (null != draftData && !isDirectMessage) {
            draftData.setInReplyToStatusId(inReplyToStatusId);
            draftData.setInReplyToScreenName(inReplyToScreenName);
            // Takes the live text, so callers need not refresh tweetText first.
            draftData.setText(getTweetText());

            ret = DataStore.getInstance(this).saveDraft(this, draftData);
        }
        return ret;
    }

    public boolean saveTemplate() {
        tweetText = getTweetText();

        // A template is saved when it has a reply target, a non-empty text or a photo path; with
        // none of these, a warning is shown and false is returned.
        boolean bToSave = 0 < inReplyToStatusId
                || !StringUtils.isNullOrEmpty(tweetText);
        if (!bToSave)
            bToSave |= !StringUtils.isNullOrEmpty(photoPath);
        if (!bToSave) {
            DialogUtils.showWarning(this, getString(R.string.label_nothing_to_save));
            return false;
        }

        // The template is a new record of category "template", separate from the current draft's
        // key.
        DraftData draft = new DraftData("template", tweetText, inReplyToStatusId, inReplyToScreenName, null);

        return DataStore.getInstance(this).saveDraft(this, draft);
    }

    public void setPhotoPath(String path) {
        // The current path is not attached again: a restored screen already has it in its saved
        // photo list.
        if (!StringUtils.isNullOrEmpty(path) && !path.equals(this.photoPath)) {
            addPhotoFromPath(path);
        } else {
            ((ImageButton) findViewById(R.id.photoImageButton)).setImageResource(android.R.drawable.ic_menu_camera);
        }
        // The field takes the new value in every case, and the counter is refreshed because a
        // photo can change the counter's colour.
        this.photoPath = path;
        updateCharCount(getTweetText());
    }

    public void pickPhotoFromGallery() {
        // Single pick; request code 10 comes back to case 10, which adds the chosen URI.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, null), 10);
    }

    public void pickMultiplePhotos() {
        // Multiple pick; request code 11 comes back to addPhotosFromIntent.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(i, null), 11);
    }

    public void takePhoto() {
        // カメラアプリの起動
        AccountManager.startCamera(this, 2, "tweecha");
    }

    public void removePhoto() {
        // Passing null resets the photo button icon and clears photoPath through setPhotoPath.
        setPhotoPath(null);
    }

    public static boolean isTweetButtonId(int id) {
        // Accepts both button ids, because updateTweetButtonLayout can show either one.
        return (id == R.id.tweetButton || id == R.id.tweetButton2);
    }

    public boolean hasPhoto() {
        // True for a photo path or any filled slot; updateCharCount uses it to accept an empty
        // text when photos are attached.
        return StringUtils.isNotEmpty(this.photoPath) || 0 < getPhotoUris().size();
    }

    /**
     * 写真のViewを取得する。
     */
    protected ImageView[] getPhotoViews() {
        // The four slots in a fixed order; showPhotos fills them, and getPhotoUris reads them, in
        // this same order.
        return new ImageView[] {(ImageView) findViewById(R.id.photo0_image_view)
                , (ImageView) findViewById(R.id.photo1_image_view)
                , (ImageView) findViewById(R.id.photo2_image_view)
                , (ImageView) findViewById(R.id.photo3_image_view)
        };
    }

    /**
     * 写真のViewを初期化する。
     */
    protected void clearPhotoViews() {
        for(ImageView image_view : getPhotoViews()){
            // A null tag marks an empty slot, which getPhotoUris skips.
            image_view.setTag(null);
            image_view.setImageDrawable(null);
        }
        findViewById(R.id.photos_layout).setVisibility(View.GONE);
    }

    /**
     * 写真のViewを初めて設定するときに呼ばれる。
     */
    protected void initPhotoViews() {
        // Clears all slots before the slot listeners are attached.
        clearPhotoViews();

        for(final ImageView image_view : getPhotoViews()){
            image_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = image_view.getTag();
                    if(tag instanceof String){
                        String path = tag.toString();
                        ArrayList<String> paths = new ArrayList<String>();
                        for(Uri uri : getPhotoUris()){
                            paths.add(uri.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * 写真のViewから，tagを元に写真のUri(String)のリストを取得する。
     * @return 写真のUriのリスト。
     */
    public ArrayList<Uri> getPhotoUris(){
        // Rebuilt from the slot tags on each call, so it holds between zero and four URIs in slot
        // order; the upload, the saved state and the picker's preselection all read this list.
        ArrayList<Uri> list = new ArrayList<Uri>();
        for(ImageView image_view : getPhotoViews()){
            Object tag = image_view.getTag();
            if(null != tag){
                list.add(Uri.parse(tag.toString()));
            }
        }
        return list;
    }

    /**
     * 写真が添付出来るかどうかをチェック。引用ツイートの場合はfalseを返し，利用者にメッセージを提示する。
     * @return 添付できる場合true.
     */
    protected boolean checkPhotosAllowed(){
        // A quote tweet refuses photos and tells the user why.
        if(StringUtils.isNotEmpty(quotedTweetUrl)){
            DialogUtils.showInfo(this, getString(R.string.cannot_attach_images_into_quoted_tweets));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 写真を読み込むためにはストレージ記憶域へのアクセスを確認する必要がある。
     */
    protected void requestStoragePermissionThenPick(){
            // The listener opens the picker. When the system asks the user,
            // onRequestPermissionsResult gets the same camera_permission code and also opens the
            // picker when access is granted.
            PermissionHelper.request(this, PermissionHelper.Permission.read_external_storage, RequestCode.camera_permission.code,
                    new PermissionHelper.OnGrantedListener() {
                        @Override
                        public void onGranted() {
                            openPhotoPicker();
                        }
                    });
    }

    /**
     * Laevateinを使って写真を選択する。
     */
    protected void openPhotoPicker(){
        // Limits the choice to JPEG and PNG, with at most one photo for a message and four
        // otherwise. The current photos are preselected, and camera capture is offered.
        Laevatein.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .count(
                        0,
                        isDirectMessage ? 1 : 4
                )
                .resume(getPhotoUris()) // preselected URIs.
                .capture(true)
                .forResult(RequestCode.laevatein.code);
    }

    /**
     * リスナーのメインメソッド。アクションに応じた処理をたくさんしている。
     */
    @Override
    public void onClick(View view) {
        // Routes by view id first, then by the "auto_complete" tag that updateAutoCompleteList
        // gives each chip.
        int id = view.getId();

        if (id == R.id.photoImageButton) {
            // The quote check runs before the permission request, so a quote tweet never asks for
            // storage access.
            if(checkPhotosAllowed())
                requestStoragePermissionThenPick();

        } else if (id == R.id.draftImageButton) {
            startDraftActivity("draft");

        } else if (id == R.id.hashtagsImageButton) {  // ハッシュタグボタン
            // Request code 4 comes back to case 4, which appends the chosen keyword.
            Intent intent = new Intent(this, KeywordsActivity.class);
            intent.putExtra("category", "hashtags");
            startActivityForResult(intent, 4);

        } else if (isTweetButtonId(id)) {
            // ツイートボタン

            String text = getTweetTextWithPromotion();
            // Counts the text with the promotion and with each URL as 23. Sending goes ahead when
            // the count is zero or more and either the text counts for something or a photo is
            // attached. With a limit of 140, an empty text with no photo gives 140, which is not
            // below 140, so nothing happens.
            int lengthMax = isDirectMessage ? 10000 : TwitterUtils.getMaxTweetLength();
            int count = lengthMax - StringUtils.getTextLengthWithShortenedUrl(text, 23);

            if (count >= 0
                    && count >= 0 && (lengthMax > count || getPhotoUris().size() > 0)) {

                EditText editText = (EditText) findViewById(R.id.tweetEditText);
                // The keyboard is hidden before the confirmation dialog appears.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // ソフトキーボードを非表示にする
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // 実際にツイートするかの確認ダイアログの表示
                checkPermissionAndSend();
            }

        } else if (id == R.id.inReplyToLayout || id == R.id.showInReplyToImageButton) {
            // Toggles the reply preview between shown and hidden.
            LinearLayout layout = (LinearLayout) findViewById(R.id.inReplyToLayout);
            int visibility = View.GONE;
            if (View.GONE == layout.getVisibility())
                visibility = View.VISIBLE;
            layout.setVisibility(visibility);

        } else if (id == R.id.screenNameImageButton) {
            onClickAutoCompleteButton(view);

        } else if ("auto_complete".equals(view.getTag())) {
            onClickAutoCompleteText(view);

        } else {
            // Buttons without their own branch, such as the location button, get a not-implemented
            // toast.
            DialogUtils.showNotImplementedToast(this);
        }
    }

    /**
     * 写真を表示する。表示できるのは最大4枚。
     */
    protected void showPhotos(List<Uri> uris) {
        //クリアし、

        ImageView[] image_views = getPhotoViews();
        // Always clears all slots first, so the list passed in becomes the whole set and does not
        // add to what was there.
        clearPhotoViews();

        //最初からやり直す。
        if (uris.size() > 0) {
            // Only the first four URIs are shown: a list of six fills slots 0 to 3 and drops the
            // rest, and an empty list leaves the row hidden.
            int uri_length = (uris.size() > 4) ? 4 : uris.size();
            for (int loop_counter = 0; loop_counter < uri_length; loop_counter++) {
                String uri_string = uris.get(loop_counter).toString();
                ImageUtils.displayImage(uri_string, image_views[loop_counter], ImageUtils.createDisplayOptions(true), null);
                // Stores the string form, which getPhotoUris parses back into a Uri.
                image_views[loop_counter].setTag(uri_string);
            }
            findViewById(R.id.photos_layout).setVisibility(View.VISIBLE);
        }
        // Attached photos count in the counter's colour (hasPhoto).
        updateCharCount(getTweetText());
    }
    /**
     * 写真を追加する．
     * @param uris 追加する写真のUriのリスト
     */
    protected void addPhotos(List<Uri> uris){
        // Appends to the current photos and redraws them; because showPhotos keeps four, three
        // current photos plus two new ones give the first four of the five.
        if(null == uris) return;

        ArrayList<Uri> added_list = getPhotoUris();
        added_list.addAll(uris);
        showPhotos(added_list);
    }

    protected void addPhoto(Uri uri){
        // A null URI is ignored, so callers can pass an unresolved content URI directly.
        if(null == uri)
            return;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);
        addPhotos(uris);
    }

    /**
     * パスから写真を読み込む。
     *
     * @param pathFrom パス．
     */
    protected void addPhotoFromPath(String pathFrom){
        // An empty or null path does nothing; otherwise the path is turned into a content URI and
        // added.
        if(StringUtils.isNotEmpty(pathFrom)) {
            addPhoto(MediaUtils.getContentUri(TweetActivity.this, pathFrom));
        }
    }
    /**
     * onActivityResultで複数枚数の写真を読み込む。
     *
     * @param data ActivityResultのIntent
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void addPhotosFromIntent(Intent data){
        // With a multiple pick each ClipData item is added; otherwise the single data URI is used.
        // getClipData needs API 16, hence the annotation.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        ClipData clipData = data.getClipData();
        if(null != clipData){
            // 複数選択の場合
            for(int i = 0; i < clipData.getItemCount(); ++i){
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else {
            // 単一選択の場合
            Uri uri = data.getData();
            if(null != uri){
                uris.add(uri);
            }
        }
        addPhotos(uris);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri fileUri;
        Bundle extras;

        // Each case matches a request code used in this class. Most cases act only on RESULT_OK.
        switch (requestCode) {
            case 1:
                // Laevateinから写真を受け取る
                if (Activity.RESULT_OK == resultCode) {
                    showPhotos(Laevatein.obtainResult(data));
                }
                break;

            case 10:
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = data.getData();
                    if (null != uri)
                        addPhoto(uri);
                }
                break;

            case 11:
                // Selecting multiple photos.
                if (Activity.RESULT_OK == resultCode) {
                    addPhotosFromIntent(data);
                }
                break;

            case 2:
                // カメラの撮影
                fileUri = AccountManager.getCameraUri(this, data);
                if (Activity.RESULT_OK == resultCode) {
                    if (null != fileUri) {
                        setPhotoPath(MediaUtils.getPath(this, fileUri));
                    }
                }
                else if (null != fileUri) {
                    new File(fileUri.getPath()).delete();
                    getContentResolver().delete(fileUri, null, null);
                }
                break;

            case 3:
                // 下書き選択画面から戻ってきた時
                if (Activity.RESULT_OK == resultCode) {
                    // The key is taken over only for a draft, so later saves overwrite that draft;
                    // a template keeps the current key. The reply target and text come from either
                    // kind, and the null path resets the photo icon.
                    extras = data.getExtras();
                    if ("draft".equals(extras.getString("category"))) {
                        // 下書きの場合,保存時のためにデータのIDを控える。
                        // スレッドの設定は、下書きでもテンプレートでも保持する。
                        this.draftData.setKey(extras.getString("draftKey"));
                    }
                    this.inReplyToStatusId = extras.getLong("inReplyToStatusId");
                    this.inReplyToScreenName = extras.getString("inReplyToScreenName");
                    setTextAndReplyInfo(extras.getString("text"), null);
                }
                break;

            case 4:
                if (Activity.RESULT_OK == resultCode) {
                    // ハッシュタグが選択されたとき
                    extras = data.getExtras();
                    String hashtag = extras.getString("keyword");
                    // The text is trimmed and joined to the keyword by one space, so "hello " and
                    // "#tag" give "hello #tag".
                    String text = getTweetText().trim();
                    if (!StringUtils.isNullOrEmpty(text))
                        hashtag = text + " " + hashtag;
                    setTweetText(hashtag);
                }
                break;

            case 7:
                if (Activity.RESULT_OK == resultCode) {
                    extras = data.getExtras();
                    // The Mushroom result is inserted at the cursor, and the full new text is set;
                    // an empty result is ignored.
                    String result = extras.getString(PluginLauncher.MushroomExtra.replace_key.name());
                    if (!StringUtils.isNullOrEmpty(result)) {
                        result = insertText(result);
                        setTweetText(result);
                    }
                }
                break;

            case 5:
                if (Activity.RESULT_OK == resultCode) {
                    extras = data.getExtras();
                    // The Twicca plugin's text replaces the whole editor text.
                    String result = extras.getString(PluginLauncher.TwiccaExtra.text.key);
                    if (!StringUtils.isNullOrEmpty(result)) {
                        setTweetText(result);
                    }
                }
                break;

            case 6:
                if (Activity.RESULT_OK == resultCode) {
                    // 画像URLを使う
                    Uri uri = data.getData();
                    // The image URL from the upload plugin is refused when it points at
                    // api.twitter.com; otherwise it is appended to the body parsed from tweetText,
                    // which was set from the editor before launch.
                    String text = uri.toString();
                    if (text.contains("api.twitter.com")) {
                        DialogUtils.showInfo(this, getString(R.string.info_sorry_this_twicca_plugin_not_be_used));
                    } else {
                        TwitterUtils.TweetText s = new TwitterUtils.TweetText(tweetText);
                        // 文末に画像URLが追加される
                        String imageUrl = text;
                        // A space goes before the URL unless the body is empty or already ends
                        // with a newline or a space.
                        if (!(StringUtils.isNullOrEmpty(s.body) || s.body.endsWith("\n") || s.body.endsWith(" ")))
                            imageUrl = " " + imageUrl;
                        s.body = s.body + imageUrl;
                        setTweetText(s.build());
                        // The uploaded image is now a link in the text, so the photo path is
                        // cleared.
                        setPhotoPath(null);
                        DialogUtils.showInfoToast(this, getString(R.string.info_upload));
                    }
                }
                break;

            case 8:
                // After the official app returns, the screen closes and the draft is deleted,
                // whatever the result code.
                finish();
                DataStore.getInstance(this).deleteDraft(draftData.getKey());
                break;

            case 9:
                if (Activity.RESULT_OK == resultCode) {
                    // The recognized speech is inserted at the cursor, and the full text is set.
                    tweetText = SpeechUtils.getRecognizedText(data, UiUtils.getSpeechLanguage(this));
                    tweetText = insertText(tweetText);
                    setTweetText(tweetText);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 入力文字数カウントを更新する
     */
    public void updateCharCount(final CharSequence charSequence) {
        // Shows the remaining count and colours it.
        TextView countTextView = (TextView) findViewById(R.id.countTextView);

        final int LIGHT_THEME_COLOR = android.R.color.primary_text_light;
        final int DARK_THEME_COLOR = android.R.color.primary_text_dark;
        final int WARNING_COLOR = R.color.red;
        int lengthMax = isDirectMessage ? 10000 : TwitterUtils.getMaxTweetLength();

        // The limit is 10000 for direct messages, else TwitterUtils.getMaxTweetLength(). With a
        // limit of 140, 130 counted characters and a promotion length of 39, the counter shows 140
        // - 130 - 39 = -29.
        int count = lengthMax - StringUtils.getTextLengthWithShortenedUrl(charSequence.toString(), 23);
        // プロモーション文字列の分を引く
        count -= promotionLength;

        // Red when the count is negative, when nothing is counted and no photo is attached, or
        // when 10 or fewer remain; otherwise the theme's text colour. With 140 and 135 counted, 5
        // shows in red; with 100 counted, 40 shows in the normal colour.
        int color = WARNING_COLOR;
        if (0 <= count && (lengthMax > count || hasPhoto())) {
            if (10 >= count)
                color = WARNING_COLOR;
            else {
                color = DeviceUtils.isLightTheme(this) ? LIGHT_THEME_COLOR : DARK_THEME_COLOR;
            }
        }

        countTextView.setText(String.valueOf(count));
        countTextView.setTextColor(getResources().getColor(color));
    }

    /**
     * 指定されたインデックスの写真を，バックグランドでアップロードする。
     */
    protected void uploadPhotoAt(final List<Uri> uris, final int idx){
        // ダイアログ
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The progress text uses the count already uploaded plus one over the total, so
                // the second of three shows 2 and 3.
                if (progressDialog != null)
                    progressDialog.dismiss();
                // プログレスダイアログを表示
                progressDialog = DialogUtils.showProgress(TweetActivity.this, getString(R.string.sending_images, uploadedMediaIds.size() + 1, uris.size()));
            }
        });

        // twitter4j
        final Twitter twitter = TwitterClientProvider.getSession(this).getTwitter();
        final Uri uri = uris.get(idx);
        final String path = MediaUtils.getPath(TweetActivity.this, uri);
        // A resolvable file path is read as a file and keeps its file name for the upload; other
        // URIs are read through the content resolver with an empty name.
        InputStream inputStream = null;
        try {
            if(null != path){
                inputStream = TwitterUtils.openInputStream(path);
                Logger.log("path: " + path);
            } else {
                inputStream = getContentResolver().openInputStream(uri);
                Logger.log("uri: string: " + uri.toString() + ", path: " + uri.getPath());
            }
            String filenameWithoutPath = "";
            if (null != path)
                filenameWithoutPath = new File(path).getName();

            final long media_id = twitter.uploadMedia(filenameWithoutPath, inputStream).getMediaId();
            uploadedMediaIds.add(media_id);
            // 次に進む
            if (uris.size() <= uploadedMediaIds.size()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitTweet(true);
                    }
                });
            } else {
                // 再帰的に呼ぶ
                uploadPhotoAt(uris, idx + 1);
            }
        } catch (final Exception e) {
            // Any failure replaces the progress dialog with an error dialog and stops the chain,
            // so nothing is sent.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    // エラーダイアログを表示
                    progressDialog = DialogUtils.showError(TweetActivity.this, e, null);
                }
            });
        } finally {
            // The stream for each photo is closed here, whether the upload succeeded or failed.
            if(null != inputStream){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 写真をバックグラウンドでアップロードする
     * @return 写真があるかどうか。ない場合, false, ある場合, true
     */
    protected boolean uploadPhotosInBackground()
    {
        // Clears the ids before each run, so a new send attempt does not reuse ids from an earlier
        // one.
        uploadedMediaIds.clear();
        final List<Uri> photos = getPhotoUris();
        // False means there are no photos, and submitTweet sends at once; true means the thread
        // will call submitTweet(true) later.
        if (photos.size() <= 0)
            return false;

        // 別スレッドでアップロード
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadPhotoAt(photos, 0);
            }
        }).start();
        return true;
    }

    /**
     * 写真がある場合はストレージのパーミッションを確認してから送信する。
     */
    protected void checkPermissionAndSend(){
        // Storage access is asked for only when photos are attached; the post_tweet_permission
        // code brings the system's answer back to confirmAndSend.
        if(getPhotoUris().size() > 0) {
            PermissionHelper.request(
                    this,
                    PermissionHelper.Permission.read_external_storage,
                    RequestCode.post_tweet_permission.code,
                    new PermissionHelper.OnGrantedListener() {
                @Override
                public void onGranted() {
                   confirmAndSend();
                }
            });
        } else {
            confirmAndSend();
        }
    }
    /**
     * 設定に応じて確認ダイアログを表示してから送信する．
     */
    protected void confirmAndSend(){
        // Runs only for a tweet, or for a message with at most one photo, which is the picker's
        // limit for messages.
        if (!isDirectMessage || 1 >= getPhotoUris().size()) {
            // まず、確認ダイアログ

                String key_of_confirm = "confirmation_tweet";
                int id_of_confirm = R.string.dialog_confirm_tweet;
                if (isDirectMessage) {
                    key_of_confirm = "confirmation_send_direct_message";
                    id_of_confirm = R.string.dialog_confirm_send_message;
                }
                // The confirmation preferences default to true; when the user has turned one off,
                // the text is sent without a dialog.
                if (!PreferenceUtils.getBoolean(this, key_of_confirm, true))
                    submitTweet(false);
                else {

                    DialogUtils.showConfirm(this, getString(id_of_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    //OKを押したときは、つぶやく
                                    if (DialogInterface.BUTTON_POSITIVE == which) submitTweet(false);
                                }
                            });
                }

        }
    }
    /**
     * 本文＋添付画像をツイートする．
     * @param force 画像のアップロードが済んでいる場合true
     */
    public  void submitTweet(boolean force){
        // With force false, photos start the background upload and this call ends; the upload
        // thread then calls again with force true. The text is read when that second call runs.
        if (force || !uploadPhotosInBackground()) {
            String text = getTweetTextWithPromotion();
            // The upload progress is closed on every route: message, official app or tweet.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (isDirectMessage) {  // ダイレクトメッセージの送信
                String[] strings = new String[]{senderScreenName, text};
                // The message task gets the recipient and the text as parameters, and also the
                // uploaded media ids.
                new SendDirectMessageTask(this, TwitterClientProvider.getSession(this).getTwitter(), uploadedMediaIds).start(strings);

            } else {  // ツイートの送信
                // 下書き保存
                draftData.setText(text);
                saveDraft();

                // Screen names in the text, except the user's own, are added to the autocomplete
                // store that updateAutoCompleteList reads.
                Set<String> autoCompleteStrings = TwitterUtils.extractScreenNames(text);
                autoCompleteStrings.remove(Settings.getScreenName(this));  // 自身の名前はキャッシュしない
                AutoCompleteStore.addAll(DataStore.getInstance(this).getDatabase(), true, true, autoCompleteStrings);

                // ハッシュタグを取得
                for (String s : TwitterUtils.extractHashtags(text)) {
                    // Hashtags are stored under "hashtags", the same category the hashtag button
                    // opens KeywordsActivity with.
                    KeywordData entity = new KeywordData("hashtags", s);
                    DataStore.getInstance(this).addKeyword(entity);
                }


                    // 公式アプリ
                    if (Settings.TweetApp.tweecha_app_twitter_app == Settings.getTweetApp(this))
                        TwitterUtils.tweetOnOfficialApp(this, 8, text, inReplyToStatusId);
                    else {

                        // twitter4j を使って投稿する
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // The status task gets the text, the reply id, the quote URL, the uploaded
                        // media ids and the draft key.
                        UpdateStatusTask sendTask = new UpdateStatusTask(this, TwitterClientProvider.getSession(this).getTwitter(), null, text, inReplyToStatusId, quotedTweetUrl, uploadedMediaIds, draftData.getKey());

                        sendTask.start(new Void[0]);
                    }

                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled; for every other key the method returns false.
        boolean return_value = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (this.isDirectMessage) {
                // A message screen closes at once, because messages are never saved as drafts.
                finish();
            } else {
                // Back finishes without a prompt when the text equals a non-empty launch text.
                // Empty text deletes the draft. Any other text asks whether to keep it as a draft,
                // and "no" deletes it.
                if (this.savedTweetTexts.equals(getTweetText()) && !StringUtils.isNullOrEmpty(getTweetText())) {
                    finish();
                } else if (StringUtils.isNullOrEmpty(getTweetText())) {
                    DataStore.getInstance(this).deleteDraft(draftData.getKey());
                    finish();

                } else {
                    DialogUtils.showConfirm(this, getString(R.string.dialog_confirm_save_as_draft),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                saveDraft();
                                DialogUtils.showInfoToast(TweetActivity.this, getString(R.string.info_saved_draft));
                            } else {
                                DataStore.getInstance(TweetActivity.this).deleteDraft(draftData.getKey());
                            }
                            TweetActivity.this.finish();
                        }
                    });
                }

            }

        } else {
            return_value = false;
        }
        return return_value;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The photo button's menu offers the picker, the external gallery, the camera and the
        // official app; onContextItemSelected handles these by the same ids.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (view.getId() == R.id.photoImageButton) {
            menu.add(Menu.NONE, 1007, Menu.NONE, getString(R.string.select_multiple_photos_internal));
            menu.add(Menu.NONE, 1008, Menu.NONE, getString(R.string.select_a_photo_external));
            menu.add(Menu.NONE, 1002, Menu.NONE, getString(R.string.label_take_photo));
            menu.add(Menu.NONE, 1006, Menu.NONE, getString(R.string.tweet_on_official_twitter_app));
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 紐付いているメニューを判別
        switch (item.getItemId()) {
            case 1008: // 写真を選択
                // Every photo source first refuses a quote tweet.
                if(!checkPhotosAllowed())
                    return true;
                // APIレベルによるものの処理に分ける
                if(DeviceUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN)){
                    pickMultiplePhotos();
                } else {
                    pickPhotoFromGallery();
                }
                break;

            case 1002: // 写真を撮影
                if(!checkPhotosAllowed())
                    return true;
                takePhoto();
                break;

            case 1003: // 写真を削除
                removePhoto();
                break;

            // ここから公式アプリ呼び出し
            case 1005:
            case 1006:
                // Opens the official app with request code 8, so case 8 closes this screen and
                // deletes the draft.
                AccountManager.openOfficialApp(this, 8, getTweetText(), inReplyToStatusId);
                break;

            case 1007: // 複数の写真を選択
                if(!checkPhotosAllowed())
                    return true;
                requestStoragePermissionThenPick();
                break;

            case 1004: // Twicca 画像投稿プラグイン
                if (!AccountManager.canLaunchPlugin(this))
                    return true;
                // The upload plugin needs photoPath, and its result comes back under code 6.
                String path = photoPath;

                if (StringUtils.isNullOrEmpty(path)) {
                    // パスが無く動かない
                    DialogUtils.showInfo(this, getString(R.string.info_first_select_from_gallery));
                    return true;
                } else {
                    // 画像URIを取得
                    Uri photo_uri = MediaUtils.getContentUri(this, path);
                    tweetText = getTweetText();

                    PluginLauncher.launchTwiccaUploadPlugin(
                            this
                            , 6
                            , getString(R.string.info_application_not_found_for_this_action)
                            , photo_uri
                            , tweetText
                            , Settings.getScreenName(this), StringUtils.valueOf(inReplyToStatusId)
                    );
                }
                break;

            default:
                return false;
        }

        return true;
    }

    public void setAutoCompleteVisible(boolean bIsVisible) {
        // Changes the visibility only when it differs from the current state.
        int currentVisibility = autoCompleteLayout.getVisibility();
        int toVisibility = bIsVisible ? View.VISIBLE : View.GONE;
        if (currentVisibility != toVisibility)
            autoCompleteLayout.setVisibility(toVisibility);
    }

    public void onClickAutoCompleteText(View view) {
        // Finds the space-separated word that holds the cursor, replaces it with the chip text,
        // and puts the cursor after it. For "hi @ta" with the cursor at 6 and the chip "@tom", the
        // second word is replaced by "@tom " because it is the last one, giving "hi @tom " with
        // the cursor at 8.
        TextView textView = (TextView) view;
        String tweet = tweetEditText.getText().toString();
        int cursor = tweetEditText.getSelectionStart();

        // String.split drops trailing empty pieces, so trailing spaces are lost when the pieces
        // are joined again.
        String[] strings = tweet.split(" ");
        int length = 0;
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            // Each piece after the first follows one space, an empty piece too.
            length += 0 < i ? 1 : 0;
            if (0 == s.length())
                continue;

            length += s.length();
            if (cursor <= length) {
                strings[i] = textView.getText().toString() + (strings.length - 1 == i ? " " : "");
                length += strings[i].length() - s.length();
                break;
            }
        }

        tweet = StringUtils.join(strings, " ");
        this.tweetEditText.setText(tweet);
        this.tweetEditText.setSelection(length);
        setAutoCompleteVisible(false);
    }

    public void onClickAutoCompleteButton(View view) {
        // Puts "@" at the cursor, trimming the text on both sides. For "hello world" with the
        // cursor at 5 this gives "hello @ world" with the cursor at 7, right after "@"; an empty
        // head gives just "@".
        String tweet = tweetEditText.getText().toString();
        int cursor = tweetEditText.getSelectionStart();

        String head = tweet.substring(0, cursor).trim();
        String tail = tweet.substring(cursor).trim();

        String atString = head + (0 == head.length() ? "@" : " @");
        String newText = atString;
        if (0 < tail.length())
            newText += " " + tweet.substring(cursor).trim();

        tweetEditText.setText(newText);
        tweetEditText.setSelection(atString.length());

        // The list is forced open after setText, because the TextWatcher has just run with the new
        // text. A null prefix asks AutoCompleteStore for all candidates.
        setAutoCompleteVisible(true);

        updateAutoCompleteList(null);
    }

    public void updateAutoCompleteList(final String prefix) {
        // Rebuilds the chips from scratch each time; an empty result hides the row.
        autoCompleteLayout.removeAllViews();

        List<String> autoCompleteStrings = AutoCompleteStore.find(DataStore.getInstance(this).getDatabase(), prefix);

        if (0 == autoCompleteStrings.size()) {
            setAutoCompleteVisible(false);
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);

            // Scrolls back to the start, so the first candidate is in view.
            autoCompleteScrollView.scrollTo(0, 0);
            for (String autoCompleteString : autoCompleteStrings) {
                TextView textView = (TextView) inflater.inflate(R.layout.auto_complete_text, null);
                textView.setOnClickListener(this);
                // The tag is how onClick tells a chip from the other views.
                textView.setTag("auto_complete");
                textView.setText(TwitterUtils.toAutoCompleteText(autoCompleteString));
                autoCompleteLayout.addView(textView);
            }
        }
    }

    public void updateAutoComplete() {
        // Finds the word under the cursor the same way onClickAutoCompleteText does. When the
        // cursor is past every word, as in "hi " with the cursor at 3, no word is found and the
        // list is hidden.
        String tweet = tweetEditText.getText().toString();
        int cursor = tweetEditText.getSelectionStart();
        String[] strings = tweet.split(" ");
        String word = "";

        int length = 0;
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            // Each piece after the first follows one space, an empty piece too.
            length += 0 < i ? 1 : 0;
            if (0 == s.length())
                continue;

            length += s.length();
            if (cursor <= length) {
                word = strings[i];
                break;
            }
        }

        if (0 == word.length())
            setAutoCompleteVisible(false);
        else {
            // The list is shown only while the word starts with "@". The prefix passed on drops
            // the "@" ("@ta" gives "ta"), and a lone "@" gives an empty prefix.
            boolean bIsMention = '@' == word.charAt(0);
            setAutoCompleteVisible(bIsMention);
            if (bIsMention)
                updateAutoCompleteList(1 == word.length() ? "" : word.substring(1));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Message screens show no options menu, and menu stays null.
        if (isDirectMessage)
            return false;

        this.menu = menu;
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The stored menu lets the hardware menu key open the action_menu item; a handled key is
        // consumed here.
        if (DeviceUtils.handleMenuKey(menu, event, R.id.action_menu))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onLongClick(View v) {
        int viewId = v.getId();
        // A long press on the sender image starts speech input with code 9, and case 9 inserts the
        // recognized text at the cursor.
        if (R.id.senderImageView == viewId) {
            SpeechUtils.startRecognition(this, 9, getString(R.string.please_speech));
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Each code checks only the first grant result; a denial shows a toast, and neither the
        // picker nor the send goes ahead.
        if(RequestCode.camera_permission.code == requestCode){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // We can select a photo.
                openPhotoPicker();
            } else {
                DialogUtils.showInfoToast(TweetActivity.this, getString(R.string.grant_permission_required_for_read_external_storage));
            }
        } else if (RequestCode.post_tweet_permission.code == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                confirmAndSend();
            } else {
                DialogUtils.showInfoToast(TweetActivity.this, getString(R.string.grant_permission_required_for_read_external_storage));
            }
        }
    }
}
