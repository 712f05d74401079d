/*
 * Lets the user compose a status update or a direct message, fills the editor from a restored
 * state, a share intent or explicit extras, and hands the result to background tasks for sending.
 * onCreate sets the fields, views and listeners. showData and setText push text and photo into the
 * views, and countTweetText keeps the remaining-length counter current; onClick repeats the same
 * length check to choose between posting, the long-post path or doing nothing. _draftData holds
 * the draft, which saveAsDraft writes to the database when state is saved, before posting and when
 * leaving with the back key. Results from the picker, camera, draft, hashtag and plugin activities
 * return through onActivityResult, keyed by the REQUEST_ constants.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Set;

import net.galnoren.android.graphics.GetProfileImageTask;
import net.galnoren.android.graphics.ImageUtils;
import net.galnoren.android.receiver.MediaPlayerPreference;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.TweetViewHolder;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha2.model.DraftData;
import net.galnoren.android.tweecha.core.data.KeywordData;
import net.galnoren.android.tweecha.core.entity.ScreenNameEntity;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.task.PostTwitLongerTask;
import net.galnoren.android.tweecha.core.task.SendMessageTask;
import net.galnoren.android.tweecha.core.task.TweetTask;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.twitter.TwiccaUtils;
import net.galnoren.android.twitter.TwitterUtils;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.android.util.PreferenceUtils;
import net.galnoren.util.StringUtils;
import net.galnoren.android.tweecha2.activity.DraftActivity;

/**
 * Acts as the click listener for the toolbar buttons, the tweet button, the in-reply-to preview
 * and every auto-complete entry, so onClick tells them apart by view id or by tag.
 */
public class TweetActivity extends ActionBarActivity implements View.OnClickListener {
	public static final boolean SWITCH_DEBUG_NO_TWEET = false;
	
	/**
	 * Kept from onPrepareOptionsMenu so that dispatchKeyEvent can open the action menu from the
	 * hardware menu key; it stays null for direct messages because onPrepareOptionsMenu returns
	 * before assigning it.
	 */
	private Menu _menu = null;
	/**
	 * Zero means the text is not a reply; showData and saveAsTemplate test for a value above zero.
	 */
	private long _inReplyToStatusId = 0;
	private String _inReplyToScreenName = "";
	/**
	 * Cached copy of the editor text. setText, onSaveInstanceState, saveAsTemplate and the upload
	 * context item refresh it, and the REQUEST_UPLOAD result builds its new text from it rather
	 * than from the editor.
	 */
	private String _text = "";
	private String _senderScreenName = "";
	private String _photoPath = "";
	/**
	 * True only when explicit extras carry a non-empty sender_screen_name. It switches the title,
	 * the buttons, the menu, the send path and whether drafts are saved at all.
	 */
	private Boolean _isDirectMessage = false;
	/**
	 * Its key decides which stored draft row insertOrReplaceDraft replaces. A fresh start creates
	 * it in the "draft" category, and a restart restores it from the saved bundle.
	 */
	private DraftData _draftData = null;
	/**
	 * Fixed at creation. Overflowing text reaches the long-post path only when this is true;
	 * otherwise the tweet button does nothing for it.
	 */
	private boolean _isTwitlongerEnabled = false;
	/**
	 * The text passed by the explicit intent. onKeyDown closes without a prompt when the editor
	 * still holds exactly this text; it is not saved in the bundle, so it is "" after a restart.
	 */
	private String _defaultText = "";
	/**
	 * Loaded at the end of onCreate; tweetTweechaAnalysis reads its name and screen name.
	 */
	private AccountData _account = null;
	
	/**
	 * The editor and auto-complete views are looked up once in onCreate and reused by the
	 * auto-complete methods.
	 */
	private EditText _tweetEditText;
	private HorizontalScrollView _autoCompleteHorizontalScrollView;
	private LinearLayout _autoCompleteLinearLayout;
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// The draft is written to the database before the fields are stored. Each bundle key
		// matches its field name and is read back in the savedInstanceState branch of onCreate.
		super.onSaveInstanceState(outState);
		_text = getText();
		saveAsDraft();
		outState.putLong("_inReplyToStatusId", _inReplyToStatusId);
		outState.putString("_inReplyToScreenName", _inReplyToScreenName);
		outState.putString("_text", _text);
		outState.putString("_senderScreenName", _senderScreenName);
		outState.putString("_photoPath", _photoPath);
		outState.putBoolean("_isDirectMessage", _isDirectMessage);
		outState.putBoolean("_isTwitlongerEnabled", _isTwitlongerEnabled);
		outState.putSerializable("_draftData", _draftData);
	}
    
	public String getText() {
    	// Looks the editor up on every call instead of using _tweetEditText, so the result is
    	// always the text currently shown.
    	final EditText tweetEditText = (EditText) findViewById(R.id.tweetEditText);
    	return tweetEditText.getText().toString();
	}
	
	/**
	 * Returns "" when nothing is selected and also when the selection runs backwards (end before
	 * start). Example: "hello world" selected from 3 to 7 gives "lo w".
	 */
	public String getSelectedText() {
		final EditText editText = (EditText) findViewById(R.id.tweetEditText);
		final String text = editText.getText().toString();
		final int start = editText.getSelectionStart();
		final int end = editText.getSelectionEnd();
		if (end <= start) { return ""; }
		return text.substring(start, end);
	}
	
	/**
	 * Builds a new string and leaves the editor unchanged. With no selection, start equals end, so
	 * s is inserted at the cursor: "abc" with the cursor at 1 and s "X" gives "aXbc".
	 */
	public String getReplacedSelectedText(final String s) {
		final EditText editText = (EditText) findViewById(R.id.tweetEditText);
		final String text = editText.getText().toString();
		// A selection made backwards has its start after its end.
		final int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
		final int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
		return text.substring(0, start) + s + text.substring(end);
	}
	
	public static boolean isProtected(final Context context) {
		// Any exception from the account lookup leaves the result false, so an unreadable account
		// counts as public.
		boolean ret = false;
		try {
			final AccountData account = TweechaCore.getAccount(context);
			ret = account.isProtected();
		} catch (final Exception e) {
			// nop
		}
		return ret;
	}
	
	public boolean getTwitLongerEnabled() {
		// Direct messages never take the long-post path, whatever the preference says.
		return _isDirectMessage ? false : TweechaPreference.isTwitlongerEnabled(this);
	}
	
	/**
	 * This shows one of the two button layouts according to the preference and returns the visible
	 * button. Both button ids are handled by isTweetButton.
	 */
	public Button getTweetButton() {
		if ("left".equals(TweechaPreference.getTweetButtonPosition(this))) {
			findViewById(R.id.tweetButtonLayout).setVisibility(View.GONE);
			findViewById(R.id.tweetButtonLayout2).setVisibility(View.VISIBLE);
			return (Button) findViewById(R.id.tweetButton2);
		} else {
			findViewById(R.id.tweetButtonLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.tweetButtonLayout2).setVisibility(View.GONE);
			return (Button) findViewById(R.id.tweetButton);
		}
    }
    
    @Override
	public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before the layout is inflated, so the
        // views built below use it.
        TweechaCore.setTheme(this);
        super.onCreate(savedInstanceState);
		ErrorReporter.setup(this);
		AndroidUtils.setContentView(this, R.layout.activity_tweet, TweechaPrimeUtils.getIcon(this), true,
				TweechaPreference.isGpuRenderingForced(this));
        TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);
		TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_tweet);
        TweechaUtils.setBackground(this);
    	
    	final View.OnClickListener buttonListener = this;
    	
		_tweetEditText = (EditText) findViewById(R.id.tweetEditText);
		_autoCompleteHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.autoCompleteHorizontalScrollView);
		_autoCompleteLinearLayout = (LinearLayout) findViewById(R.id.autoCompleteLinearLayout);
    	// The size preference is stored as a string and parsed with Long.valueOf, defaulting to
    	// "18"; a value that is not a number throws NumberFormatException here.
    	_tweetEditText.setTextSize(Long.valueOf(PreferenceUtils.getString(this, "tweet_size_text", "18")));
		Uri imageUri = null;
    	// After a restart every field comes from the bundle. The intent is not read again and the
    	// media-provider check below is skipped.
    	if (savedInstanceState != null) {
    		_inReplyToStatusId = savedInstanceState.getLong("_inReplyToStatusId");
    		_inReplyToScreenName = savedInstanceState.getString("_inReplyToScreenName");
    		_text = savedInstanceState.getString("_text");
    		_senderScreenName = savedInstanceState.getString("_senderScreenName");
    		_photoPath = savedInstanceState.getString("_photoPath");
    		_isDirectMessage = savedInstanceState.getBoolean("_isDirectMessage");
    		_isTwitlongerEnabled = savedInstanceState.getBoolean("_isTwitlongerEnabled");
    		_draftData = (DraftData) savedInstanceState.getSerializable("_draftData");
    	} else {
        	_draftData = new DraftData("draft");
    		final Intent intent = getIntent();
			final Bundle bundle = getIntent().getExtras();
    		// For a share intent the bundle is read without a null check. A subject is put in
    		// front of the text with one space between: subject "News" and text "link" give "News
    		// link", and a subject alone gives "News ".
    		if (Intent.ACTION_SEND.equals(intent.getAction())) { //implicit intent
    			CharSequence charSequence;
    			charSequence = bundle.getCharSequence(Intent.EXTRA_TEXT);
    			if (charSequence != null) {
    				_text = charSequence.toString();
				}
    			charSequence = bundle.getCharSequence(Intent.EXTRA_SUBJECT);
    			if (charSequence != null) {
    				_text = charSequence.toString() + " " + _text;
				}
    			// The shared stream is kept as a Uri and turned into a file path only after the
    			// buttons and listeners are set up.
    			Object stream = bundle.get(Intent.EXTRA_STREAM);
    			if (stream != null) {
    				imageUri = Uri.parse(stream.toString());
    			}
    		} else { //explicit intent
        		// An explicit start may pass reply data, initial text, a direct-message recipient
        		// and a draft key; without a bundle the fields keep their defaults.
        		if (bundle != null) {
        			_inReplyToStatusId = bundle.getLong("in_reply_to_status_id");
        			_inReplyToScreenName = bundle.getString("in_reply_to_screen_name");
        			_text = bundle.getString("tweet_texts"); // normal tweet and direct message
        			_defaultText = _text;
            		_senderScreenName = bundle.getString("sender_screen_name"); // direct message
            		_isDirectMessage = !StringUtils.isNullOrEmpty(_senderScreenName);
		    		final String draftKey = bundle.getString("draft_key"); // draft & template
		    		// A non-empty draft_key makes later saves replace that stored draft or
		    		// template row instead of the default key.
		    		if (!StringUtils.isNullOrEmpty(draftKey)) {
		    			_draftData.setKey(draftKey);
					}
        		}
			}
    		// Both branches end here, so the draft starts with the same reply data and text the
    		// editor will show.
    		_isTwitlongerEnabled = getTwitLongerEnabled();
			_draftData.setInReplyToStatusId(_inReplyToStatusId);
			_draftData.setInReplyToScreenName(_inReplyToScreenName);
			_draftData.setText(_text);
			
    		final TweechaPreference.MediaProviderType provider = TweechaPreference.getMediaProvider(this);
    		// TWITPIC and YFROG are switched to TWITTER and a warning names the old provider. This
    		// runs only on a fresh start.
    		if (TweechaPreference.MediaProviderType.TWITPIC == provider
        		|| TweechaPreference.MediaProviderType.YFROG == provider) {
    			TweechaPreference.setMediaProvider(this, TweechaPreference.MediaProviderType.TWITTER);
    			DialogUtils.showWarning(this, getString(R.string.info_service_is_unavailable_anymore, provider.name()));
    		}
		}
    	
    	// set text length counter to tweet editor
    	_tweetEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				countTweetText(s);
			}
			
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

			@Override
			public void afterTextChanged(final Editable s) {
				setAutoCompleteMode();
			}
    	});
    	
    	// Besides returning the button, this call shows the button layout chosen by preference and
    	// hides the other one.
    	final Button tweetButton = getTweetButton();
    	final ImageButton photoImageButton = (ImageButton) findViewById(R.id.photoImageButton);
    	final ImageButton draftImageButton = (ImageButton) findViewById(R.id.draftImageButton);
    	final ImageButton hashtagsImageButton = (ImageButton) findViewById(R.id.hashtagsImageButton);
    	final ImageButton screenNameImageButton = (ImageButton) findViewById(R.id.screenNameImageButton);
    	// For direct messages the photo, draft and rocateImageButton controls are hidden, the
    	// button gets the send-message label and its compound drawables are removed.
    	if (_isDirectMessage) {
			TweechaPrimeUtils.setAppTitle(this,
					getString(R.string.twitter_direct_messages_short) + " to @" + _senderScreenName);
    		// hide buttons irrelevant to direct messages
    		photoImageButton.setVisibility(View.GONE);
			draftImageButton.setVisibility(View.GONE);
			hashtagsImageButton.setOnClickListener(buttonListener);
			screenNameImageButton.setOnClickListener(buttonListener);
    		final View rocateImageButton = findViewById(R.id.rocateImageButton);
			rocateImageButton.setVisibility(View.GONE);
			tweetButton.setText(R.string.twitter_send_direct_message);
			tweetButton.setCompoundDrawables(null, null, null, null);
		} else {
    		// add onClickListener to buttons relevant to status update
    		photoImageButton.setOnClickListener(buttonListener);
    		draftImageButton.setOnClickListener(buttonListener);
    		hashtagsImageButton.setOnClickListener(buttonListener);
    		screenNameImageButton.setOnClickListener(buttonListener);
			// The long-press photo menu is registered only for status updates, because the photo
			// button is hidden for direct messages.
			registerForContextMenu(photoImageButton);
			final View rocateImageButton = findViewById(R.id.rocateImageButton);
			rocateImageButton.setOnClickListener(buttonListener);
		}
		tweetButton.setOnClickListener(buttonListener);
    	
		// setImage stores the path in _photoPath before showData runs, so showData passes the
		// shared image on rather than the empty default.
		if (imageUri != null) {
			setImage(ImageUtils.getRealpathFromUri(this, imageUri));
		}
		showData(_text, _photoPath);
		
		if (!StringUtils.isNullOrEmpty(_text)) {
			// When the text starts with a space, the cursor goes to position 0; otherwise it goes
			// to the end. Example: " #tag" puts the cursor at 0, "@bob " puts it at 5.
			if (0 == _text.indexOf(" ")) {
    			_tweetEditText.setSelection(0, _text.length());
    			_tweetEditText.setSelection(0);
			} else {
				_tweetEditText.setSelection(_text.length());
			}
		}
        
		// If the account cannot be read, an error is shown and onCreate stops here, so _account
		// stays null and no profile image is loaded.
		try {
			_account = TweechaCore.getAccount(this);
		} catch (final Exception e) {
			DialogUtils.showError(this, e, null);
			e.printStackTrace();
			return;
		}
		final String imageUrl = _account._profileUrlBigger;
		final ImageView senderImageView = (ImageView) findViewById(R.id.senderImageView);
		GetProfileImageTask.get(this, imageUrl.toString(), senderImageView, false, null);
    }
    
	/**
	 * Puts the cursor at the end, updates the cached text and refreshes the counter. The text
	 * watcher also fires during setText, which re-runs auto-complete detection.
	 */
	public void setText(final String text) {
		final EditText tweetEditText = (EditText) findViewById(R.id.tweetEditText);
		tweetEditText.setText(text);
		tweetEditText.setSelection(text.length());
		_text = text;
		countTweetText(text);
	}
    
    /**
     * Shows the text and photo, then builds the in-reply-to preview only when there is a reply id
     * and the tweet is found in TweetDataCache. If the cached tweet is missing, the preview views
     * keep whatever state they had.
     */
    public void showData(final String text, final String photoPath) {
    	setText(text);
		setImage(photoPath);
		final LinearLayout inReplyToLayout = (LinearLayout) findViewById(R.id.inReplyToLayout);
		final ImageButton showInReplyToImageButton = (ImageButton) findViewById(R.id.showInReplyToImageButton);
        if (0 < _inReplyToStatusId) {
        	// set custom view as inReplyTo
    		final TweetViewHolder viewHolder = new TweetViewHolder(this, inReplyToLayout);
    		AccountData account;
			try {
				account = TweechaCore.getAccount(this);
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtils.showError(this, e, null);
				return;
			}
			final String dataTypeName = _isDirectMessage ? TweetData.TweetDataType.message.name() : TweetData.TweetDataType.status.name();
        	// The cache key combines the account screen name, the data type (message for direct
        	// messages, status otherwise) and the replied-to id.
        	final String tweetDataKey = TweetData.getKey(account.getScreenName(), dataTypeName, _inReplyToStatusId);
			final TweetData tweetData = TweetDataCache.getAndShowError(this, tweetDataKey);
			if (tweetData != null) {
				final String contentName = null;
				final TwitterViewInfo info = new TwitterViewInfo(
						this, account, contentName, inReplyToLayout, viewHolder, tweetData,
						TwitterViewInfo.ItemType.Timeline, TwitterViewInfo.MuteTargetCategory.OtherFunction, R.drawable.ic_action_search);
				info.updateViews();
				inReplyToLayout.setOnClickListener(this);
				showInReplyToImageButton.setOnClickListener(this);
				// The preview's initial visibility follows the preference, but the toggle button
				// is always shown; a click on either one flips the preview in onClick.
				final boolean isVisible = TweechaPreference.displaysOriginalInReply(this);
				inReplyToLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				showInReplyToImageButton.setVisibility(View.VISIBLE);
			}
		} else {
			// hide inReplyTo
			inReplyToLayout.setVisibility(View.GONE);
			showInReplyToImageButton.setVisibility(View.GONE);
		}
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// No menu is inflated for direct messages, and onPrepareOptionsMenu also returns false for
		// them.
		if (!_isDirectMessage) {
			getMenuInflater().inflate(R.menu.activity_tweet, menu);
		}
		return true;
	}
    
    /**
     * Passes "draft" or "template" as draftType; the chosen entry comes back through
     * REQUEST_DRAFT.
     */
    private void startDraftActivity(final String category) {
		final Intent intent = new Intent(this, DraftActivity.class);
		intent.putExtra("draftType", category);
		startActivityForResult(intent, REQUEST_DRAFT);
    }
	
	/**
	 * A null result from the helper means there is no data for that key, and only an info dialog
	 * is shown. Otherwise the result is appended after the right-trimmed text plus one space: "hi
	 * " and "X" give "hi X", and an empty editor gives just "X".
	 */
	public void tweetTweechaAnalysis(final String screenNameKey) {
		final String text = getText();
		final TweechaSQLiteOpenHelper helper = TweechaSQLiteOpenHelper.getInstance(this);
		final String tweetText = helper.getTweechaAnalysisData(_account.getName(), _account.getScreenName(), screenNameKey);
		if (tweetText == null) {
			DialogUtils.showInfo(this, getString(R.string.info_tweecha_analysis_nobody));
		} else {
			final String newText = StringUtils.isNullOrEmpty(text) ? text : StringUtils.trimRight(text) + " ";
			setText(newText + tweetText);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// Returning false for the action menu item leaves its handling to the framework; unknown
		// ids show a toast and also return false.
		if (itemId == R.id.action_menu) {
			return false;
		} else if (itemId == R.id.menu_load_draft || itemId == R.id.menu_load_template) {
			startDraftActivity(R.id.menu_load_template == item.getItemId() ? "template" : "draft");
		} else if (itemId == R.id.menu_save_as_template) {
			if (saveAsTemplate()) {
				DialogUtils.showInfoToast(this, getString(R.string.info_saved_template));
			}
		} else if (itemId == R.id.menu_get_system_info) {
    		// The system info goes on its own line only when the editor already has text.
    		String text = getText();
    		if (!StringUtils.isNullOrEmpty(text)) {
    			text = text + "\n";
    		}
    		setText(text + AndroidUtils.getSystemInfo(this, TweechaPrimeUtils.getAppName(this)));
		} else if (itemId == R.id.menu_tweet_now_playing) {
			// An IllegalStateException from the player lookup shows a warning and nothing is
			// appended. The album art is attached only when no photo is set and a non-empty art
			// path exists.
			String songText = null;
			try {
				songText = MediaPlayerPreference.getString(this);
			} catch (IllegalStateException e) {
				DialogUtils.showWarning(this, getString(R.string.error_cannot_get_playing_info));
				return false;
			}
			String text = getText();
			if (!StringUtils.isNullOrEmpty(text)) {
				text = StringUtils.trimRight(text) + " ";
			}
			setText(text + songText);
			if (!StringUtils.isNullOrEmpty(_photoPath)) {
				return true;
			}
			String mediaPath = MediaPlayerPreference.getAlbumArtPath(this);
			if (StringUtils.isNullOrEmpty(mediaPath)) {
				return true;
			}
			setImage(mediaPath);
		} else if (itemId == R.id.menu_tweet_timeline_analysis) {
			tweetTweechaAnalysis("sys:timeline");
		} else if (itemId == R.id.menu_tweet_mentions_analysis) {
			tweetTweechaAnalysis("sys:mentions");
		} else if (itemId == R.id.menu_launch_twicca_plugin) {
			// If plugins are not enabled, the item is consumed with no action. Otherwise the whole
			// text, the reply id as a string and the cursor position are sent, and the edited text
			// returns through REQUEST_EDIT_TWEET.
			if (!TweechaUtils.confirmsTwiccaPluginsEnabled(this)) {
				return true;
			}
			final TwitterUtils.TweetTextData tweetTextData = new TwitterUtils.TweetTextData(getText());
			final String inReplyToStatusId = StringUtils.toString(_inReplyToStatusId);
			final TwiccaUtils.EditTweetData data = new TwiccaUtils.EditTweetData(tweetTextData, inReplyToStatusId, _tweetEditText.getSelectionStart());
			TwiccaUtils.shareToEditTweet(this, REQUEST_EDIT_TWEET, getString(R.string.info_application_not_found_for_this_action), data);
		} else if (itemId == R.id.menu_launch_mushroom) {
			// Only the selected text is sent; the returned replacement is spliced over the
			// selection in the REQUEST_LAUNCH_MUSHROOM result.
			final TwitterUtils.TweetTextData tweetTextData = new TwitterUtils.TweetTextData(getSelectedText());
			final TwiccaUtils.EditTweetData data = new TwiccaUtils.EditTweetData(
					tweetTextData, StringUtils.toString(_inReplyToStatusId), _tweetEditText.getSelectionStart());
			TwiccaUtils.launchMushroom(this, REQUEST_LAUNCH_MUSHROOM,
					getString(R.string.info_application_not_found_for_this_action), data);
		} else {
			DialogUtils.showNotImplementedToast(this);
			return false;
		}
		return true;
	}
	
	/**
	 * Direct messages are never saved. The draft's current key decides which row is replaced, and
	 * false is returned when nothing was written.
	 */
	public boolean saveAsDraft() {
    	boolean isSaved = false;
		if ((_draftData != null) && !_isDirectMessage) {
			_draftData.setInReplyToStatusId(_inReplyToStatusId);
			_draftData.setInReplyToScreenName(_inReplyToScreenName);
			_draftData.setText(getText());
			isSaved = TweechaSQLiteOpenHelper.getInstance(this).insertOrReplaceDraft(this, _draftData);
		}
		return isSaved;
	}
	
	public boolean saveAsTemplate() {
		// A new template row is built on each call. It is saved when there is a reply id, text or
		// a photo; with none of these a warning toast is shown and false is returned.
		_text = getText();
		if (0 < _inReplyToStatusId
			|| !StringUtils.isNullOrEmpty(_text)
			|| !StringUtils.isNullOrEmpty(_photoPath)) {
	    	final DraftData data = new DraftData("template", _text, _inReplyToStatusId, _inReplyToScreenName, null);
	    	return TweechaSQLiteOpenHelper.getInstance(this).insertOrReplaceDraft(this, data);
		} else {
			DialogUtils.showWarningToast(this, getString(R.string.label_nothing_to_save));
			return false;
		}
	}
	
	/**
	 * A non-empty path is decoded to fit 320 by 320. If decoding yields no bitmap, a warning is
	 * shown and the method returns early, so _photoPath and the counter keep their previous state.
	 * A null or empty path restores the camera icon and clears the photo.
	 */
	public void setImage(final String photoPath) {
		if (!StringUtils.isNullOrEmpty(photoPath)) {
			final int IMAGEVIEW_WIDTH = 320;
			final int IMAGEVIEW_HEIGHT = 320;
			Bitmap bm = ImageUtils.getResizedAndRotatedImage(photoPath, IMAGEVIEW_WIDTH, IMAGEVIEW_HEIGHT);
		    if (bm == null) {
				DialogUtils.showWarningToast(this, "Image not found. path:\n" + photoPath);
		    	return;
		    }
			final ImageButton photoImageButton = (ImageButton) findViewById(R.id.photoImageButton);
			bm = ImageUtils.getResizedAndRotatedImage(photoPath, IMAGEVIEW_WIDTH, IMAGEVIEW_HEIGHT);
			photoImageButton.setImageBitmap(bm);
		} else {
			final ImageButton photoImageButton = (ImageButton) findViewById(R.id.photoImageButton);
			photoImageButton.setImageResource(android.R.drawable.ic_menu_camera);
		}
		_photoPath = photoPath;
		// The counter is recomputed because an attached photo lowers the limit by 23.
		countTweetText(getText());
	}
	
	public void selectPhoto() {
		// Opens an image picker; the chosen image returns through REQUEST_PICTURE.
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICTURE);
	}
	
	public void takePhoto() {
    	// The captured photo returns through REQUEST_CAMERA.
    	TweechaUtils.startCamera(this, REQUEST_CAMERA, "tweecha");
	}
	
	public void removePhoto() {
    	setImage(null);
	}
	
	public static boolean isTweetButton(final int id) {
		// Both button ids count, because getTweetButton shows one of two layouts.
		return (id == R.id.tweetButton) || (id == R.id.tweetButton2);
	}
	
	@Override
	public void onClick(final View v) {
    	final int id = v.getId();
        if (id == R.id.photoImageButton) {
        	// The short-click action comes from a preference. Any value other than the three
        	// handled ones does nothing.
        	final String action = TweechaPreference.getCameraShortClick(this);
        	if ("open_menu".equals(action)) {
        		AndroidUtils.openContextMenuWithoutLongClick(this, v);
	        } else if ("select_photo".equals(action)) {
	        	selectPhoto();
	        } else if ("take_photo".equals(action)) {
	        	takePhoto();
	        }
        } else if (id == R.id.draftImageButton) {
        	startDraftActivity("draft");
        } else if (id == R.id.hashtagsImageButton) {
        	final Intent intent = new Intent(this, KeywordsActivity.class);
        	intent.putExtra("category", "hashtags");
        	startActivityForResult(intent, REQUEST_HASHTAGS);
        } else if (isTweetButton(id)) {
        	final EditText tweetEditText = (EditText) findViewById(R.id.tweetEditText);
        	final String text = tweetEditText.getText().toString();
        	// Same rule as countTweetText: a limit of 140, minus 23 with a photo. Example: with a
        	// photo the limit is 117, so a length of 120 leaves -3 and takes the overflow branch.
        	// An empty editor with no photo leaves 140, which fails both branches, so nothing is
        	// sent.
        	final int maxLength = 140 - (StringUtils.isNullOrEmpty(_photoPath) ? 0 : 23);
		    final int remainedLength = maxLength - StringUtils.getTextLengthWithShortenedUrl(text, 22);
        	if (remainedLength < 0) {
    			// Overflowing text is handled only when the long-post option is on. Protected
    			// accounts get an info dialog; public ones get a confirmation and then
    			// postTwitLonger.
    			if (_isTwitlongerEnabled) {
    				if (isProtected(this)) {
    					DialogUtils.showInfo(this, getString(R.string.info_please_use_public_account_for_twitlonger));
    				} else {
	    				DialogUtils.showConfirm(this, getString(R.string.dialog_confirm_twitlonger),
		        			new DialogInterface.OnClickListener() {
		        				@Override
		            			public void onClick(final DialogInterface dialog, final int which) {
		            				dialog.dismiss();
		            				if (DialogInterface.BUTTON_POSITIVE == which) {
		            					postTwitLonger();
		            				}
		            			}
		        			});
    				}
    			}
        	} else if (0 <= remainedLength && 140 > remainedLength) {
        		if (_isDirectMessage) {
        			// The confirmation preference defaults to true. Without it the message is sent
        			// at once; the task gets the recipient first and the text second.
        			if (!PreferenceUtils.getBoolean(this, "confirmation_send_direct_message", true)) {
        				final String[] params = new String[]{_senderScreenName, text};
        				new SendMessageTask(v.getContext(), TweechaCore.getTwitterInfo(v.getContext()).getTwitter()).execute2(params);
        			} else {
        				DialogUtils.showConfirm(this, getString(R.string.dialog_confirm_send_message),
		        			new DialogInterface.OnClickListener() {
		        				@Override
		            			public void onClick(final DialogInterface dialog, final int which) {
		            				dialog.dismiss();
		            				if (DialogInterface.BUTTON_POSITIVE == which) {
		        						final String[] params = new String[]{_senderScreenName, text};
		        						new SendMessageTask(v.getContext(), TweechaCore.getTwitterInfo(v.getContext()).getTwitter()).execute2(params);
		            				}
		            			}
		        			});
        			}
        		} else {
        			// The tweet confirmation also defaults to true; either route ends in
        			// postTweet.
        			if (!PreferenceUtils.getBoolean(this, "confirmation_tweet", true)) {
        				postTweet();
        			} else {
	        			DialogUtils.showConfirm(this, getString(R.string.dialog_confirm_tweet),
		        			new DialogInterface.OnClickListener() {
		        				@Override
		            			public void onClick(final DialogInterface dialog, final int which) {
		            				dialog.dismiss();
		            				if (DialogInterface.BUTTON_POSITIVE == which) {
		        	        			postTweet();
		            				}
		            			}
		        			});
        			}
        		}
        	}
        } else if (id == R.id.inReplyToLayout || id == R.id.showInReplyToImageButton) {
        	final LinearLayout inReplyToLayout = (LinearLayout) findViewById(R.id.inReplyToLayout);
        	// Both the preview itself and its toggle button flip the preview between visible and
        	// gone.
        	inReplyToLayout.setVisibility((View.GONE == inReplyToLayout.getVisibility()) ? View.VISIBLE : View.GONE);
        } else if (id == R.id.screenNameImageButton) {
        	onClickAutoCompleteButton(v);
        } else if ("auto_complete".equals(v.getTag())) {
        	onClickAutoCompleteText(v);
        	
        } else { //unknown button
        	DialogUtils.showNotImplementedToast(this);
        }
	}
	
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case REQUEST_PICTURE:
			if (Activity.RESULT_OK == resultCode) {
				final String path = ImageUtils.getPath(this, intent);
				if (path != null) {
					setImage(path);
				}
			}
			break;
		case REQUEST_CAMERA:
			// The camera result is read before resultCode is checked. When the capture is not
			// accepted, both the file and its content-provider entry are deleted.
			final Uri photoUri = TweechaUtils.getStartCameraResult(this, intent);
			if (Activity.RESULT_OK == resultCode) {
				if (photoUri != null) setImage(ImageUtils.getRealpathFromUri(this, photoUri));
			} else {
				final File file = new File(photoUri.getPath());
				file.delete();
				getContentResolver().delete(photoUri, null, null);
			}
			break;
		case REQUEST_DRAFT:
			// Only a result in the "draft" category adopts the returned key, so later saves
			// replace that draft; a loaded template keeps the current key and its row is not
			// overwritten. Passing null to showData clears any attached photo.
			if (Activity.RESULT_OK == resultCode) {
				final Bundle bundle = intent.getExtras();
				final String category = bundle.getString("category");
				if ("draft".equals(category)) {
					_draftData.setKey(bundle.getString("draftKey"));
				}
				_inReplyToStatusId = bundle.getLong("inReplyToStatusId");
				_inReplyToScreenName = bundle.getString("inReplyToScreenName");
				String text = bundle.getString("text");
				showData(text, null);
	    	}
	    	break;
		case REQUEST_HASHTAGS:
			if (Activity.RESULT_OK == resultCode) {
				final Bundle bundle = intent.getExtras();
				String hashtag = bundle.getString("keyword");
				// The picked hashtag is appended after the trimmed text with one space, or becomes
				// the whole text when the editor is empty.
				final String oldText = getText().trim();
				if (!StringUtils.isNullOrEmpty(oldText)) {
					hashtag = oldText + " " + hashtag;
				}
				setText(hashtag);
	    	}
	    	break;
		case REQUEST_EDIT_TWEET:
			if (Activity.RESULT_OK == resultCode) {
				final Bundle bundle = intent.getExtras();
				String text = bundle.getString(TwiccaUtils.TwiccaExtraType.text._key);
				// An empty or missing returned text leaves the editor unchanged.
				if (!StringUtils.isNullOrEmpty(text)) {
					setText(text);
				}
			}
			break;
		case REQUEST_UPLOAD:
			if (Activity.RESULT_OK == resultCode) {
				// A returned link containing "api.twitter.com" is refused with an info dialog.
				// Otherwise the link is appended to _text, which was captured when the upload
				// started, with a space added unless the text already ends in a newline or space,
				// and the photo is cleared.
				final Uri data = intent.getData();
				String text = data.toString();
				if (text.contains("api.twitter.com")) {
					DialogUtils.showInfo(this, getString(R.string.info_sorry_this_twicca_plugin_not_be_used));
				} else {
					final TwitterUtils.TweetTextData tweetTextData = new TwitterUtils.TweetTextData(_text);
					if (!StringUtils.isNullOrEmpty(tweetTextData._userInput)) {
						if (!tweetTextData._userInput.endsWith("\n") && !tweetTextData._userInput.endsWith(" ")) {
							text = " " + text;
						}
					}
					tweetTextData._userInput += text;
					setText(tweetTextData.getText());
					setImage(null);
					DialogUtils.showInfoToast(this, getString(R.string.info_upload));
				}
			}
			break;
		case REQUEST_LAUNCH_MUSHROOM:
			if (Activity.RESULT_OK == resultCode) {
				final Bundle bundle = intent.getExtras();
				String replacedText = bundle.getString(TwiccaUtils.MushroomExtraType.replace_key.name());
				if (!StringUtils.isNullOrEmpty(replacedText)) {
					// The replacement is spliced over the current selection, or inserted at the
					// cursor when there is no selection.
					final String text = getReplacedSelectedText(replacedText);
					setText(text);
				}
			}
			break;
		default:
			break;
		}
	}

    /**
     * Shows the remaining count: 140, minus 23 with a photo, minus the length from
     * getTextLengthWithShortenedUrl(text, 22).
     */
    public void countTweetText(final CharSequence text) {
	    final TextView countTextView = (TextView) findViewById(R.id.countTextView);
	    final int currentTextLength = StringUtils.getTextLengthWithShortenedUrl(text.toString(), 22);
	    final int maxLength = 140 - (StringUtils.isNullOrEmpty(_photoPath) ? 0 : 23);
	    final int remainedLength = maxLength - currentTextLength;
	    // Remaining values from 11 to 139 use the theme's primary text color; 0 to 10, negatives
	    // and exactly 140 are red. Example: an empty editor with no photo leaves 140 and shows
	    // red; 11 shows the normal color, 10 shows red.
	    final int remainedLengthColorId = (0 <= remainedLength && 140 > remainedLength)
	    	? ((10 < remainedLength) // more than 10
	    		? (AndroidUtils.isLightTheme(this) ? android.R.color.primary_text_light : android.R.color.primary_text_dark)
				: R.color.red) //less than 11 and 0 or above
	    	: R.color.red; //less than 0 (overflow)
	    countTextView.setText(String.valueOf(remainedLength));
	    countTextView.setTextColor(getResources().getColor(remainedLengthColorId));
    }
    
    public void postTwitLonger() {
		// If the account cannot be read, an error dialog is shown and nothing is posted. The task
		// gets the screen name, text, reply data and photo path.
		String screenName;
		try {
			screenName = TweechaCore.getAccount(this).getScreenName();
		} catch (Exception e) {
			DialogUtils.showError(this, e, null);
			return;
		}
		new PostTwitLongerTask(this, screenName, getText(), _inReplyToStatusId, _inReplyToScreenName, _photoPath).execute2(new Void[0]);
    }
	
	public void postTweet() {
		// The draft is written before the task starts, and the task receives the draft key.
		final TweechaPreference.MediaProviderType provider = TweechaPreference.getMediaProvider(this);
		String text = getText();
		_draftData.setText(text);
		saveAsDraft();
		
		// screen name auto-complete
		Set<String> screenNames = TwitterUtils.extractScreenNames(text);
		screenNames.remove(TweechaPreference.getScreenName(this));
		SQLiteDatabase database = TweechaSQLiteOpenHelper.getInstance(this).getDatabase();
		ScreenNameEntity.insertOrReplace(database, true, true, screenNames);
		
		// hashtags
		List<String> hashtags = TwitterUtils.extractHashtags(text);
		for (String item : hashtags) {
			KeywordData keywordData = new KeywordData("hashtags", item);
			TweechaSQLiteOpenHelper.getInstance(this).insertOrReplaceKeyword(keywordData);
		}
		
		final TweetTask task = new TweetTask(this, TweechaCore.getTwitterInfo(this).getTwitter(),
				provider, text, _inReplyToStatusId, _photoPath,	_draftData.getKey());
		task.execute2(new Void[0]);
	}
	
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back closes at once for direct messages or when the text still equals _defaultText. An
		// empty editor deletes the stored draft and closes. Any other text asks whether to save as
		// draft or delete it, then closes either way. Other keys return false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (_isDirectMessage) {
				finish();
			} else if (_defaultText.equals(getText())) {
				finish();
			} else if (StringUtils.isNullOrEmpty(getText())) {
				TweechaSQLiteOpenHelper.getInstance(this).deleteDraft(_draftData.getKey());
				finish();
			} else {
				DialogUtils.showConfirm(this, getString(R.string.dialog_confirm_save_as_draft),
					new DialogInterface.OnClickListener() {
						@Override
            			public void onClick(final DialogInterface dialog, final int which) {
            				if (DialogInterface.BUTTON_POSITIVE == which) {
            					saveAsDraft();
            					DialogUtils.showInfoToast(TweetActivity.this, getString(R.string.info_saved_draft));
            				} else {
            					TweechaSQLiteOpenHelper.getInstance(TweetActivity.this).deleteDraft(_draftData.getKey());
            				}
            				finish();
            			}
					});
			}
			return true;
		default:
            break;
		}
		return false;
	}
	
	/**
	 * The context-menu item ids and the request codes are separate number ranges; the request
	 * codes must stay distinct from each other because onActivityResult switches on them.
	 */
	public static final int CONTEXT_ITEM_LOAD_DRAFT = 1;
	public static final int CONTEXT_ITEM_LOAD_TEMPLATE = 2;
	public static final int CONTEXT_ITEM_SAVE_AS_TEMPLATE = 3;
	public static final int CONTEXT_ITEM_SELECT_PHOTO = 1001;
	public static final int CONTEXT_ITEM_TAKE_PHOTO = 1002;
	public static final int CONTEXT_ITEM_REMOVE_PHOTO = 1003;
	public static final int CONTEXT_ITEM_TWICCA_UPLOAD = 1004;
	private static final int REQUEST_PICTURE = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_DRAFT = 3;
	private static final int REQUEST_HASHTAGS = 4;
	private static final int REQUEST_EDIT_TWEET = 5;
	private static final int REQUEST_UPLOAD = 6;
	private static final int REQUEST_LAUNCH_MUSHROOM = 7;
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added only for the photo button, the only view registered for a context menu.
		super.onCreateContextMenu(menu, v, menuInfo);
		final int id = v.getId();
		if (id == R.id.photoImageButton) {
			menu.add(Menu.NONE, CONTEXT_ITEM_SELECT_PHOTO,  Menu.NONE, getString(R.string.label_select_photo));
			menu.add(Menu.NONE, CONTEXT_ITEM_TAKE_PHOTO,    Menu.NONE, getString(R.string.label_take_photo));
			menu.add(Menu.NONE, CONTEXT_ITEM_REMOVE_PHOTO,  Menu.NONE, getString(R.string.label_remove_photo));
			menu.add(Menu.NONE, CONTEXT_ITEM_TWICCA_UPLOAD, Menu.NONE, getString(R.string.label_upload_by_a_twicca_plugin));
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
	    final int id = item.getItemId();
        // The upload item does nothing when plugins are not enabled and needs an attached photo.
        // It passes the photo Uri, the current text, the screen name and the reply id, and the
        // link returns through REQUEST_UPLOAD.
        if (id == CONTEXT_ITEM_SELECT_PHOTO) {
        	selectPhoto();
        } else if (id == CONTEXT_ITEM_TAKE_PHOTO) {
        	takePhoto();
        } else if (id == CONTEXT_ITEM_REMOVE_PHOTO) {
        	removePhoto();
        } else if (id == CONTEXT_ITEM_TWICCA_UPLOAD) {
			if (!TweechaUtils.confirmsTwiccaPluginsEnabled(this)) {
				return true;
			}
        	if (StringUtils.isNullOrEmpty(_photoPath)) {
				DialogUtils.showInfo(this, getString(R.string.info_first_select_from_gallery));
			} else {
				final Uri photoUri = ImageUtils.getUri(this, _photoPath);
				_text = getText();
				final String screenName = TweechaPreference.getScreenName(this);
				final String inReplyToStatusId = StringUtils.toString(_inReplyToStatusId);
				TwiccaUtils.shareToUpload(this, REQUEST_UPLOAD,
						getString(R.string.info_application_not_found_for_this_action),
						photoUri, _text, screenName, inReplyToStatusId);
			}
		} else {
        	return false;
        }
        return true;
	}
	
	/**
	 * Only the strip layout is shown or hidden, not its scroll view, and visibility is set only
	 * when it actually changes.
	 */
	public void setAutocompleteVisibility(final boolean isVisible) {
		final int visibility = _autoCompleteLinearLayout.getVisibility();
		final int newVisibility = isVisible ? View.VISIBLE : View.GONE;
		if (visibility != newVisibility) {
			_autoCompleteLinearLayout.setVisibility(newVisibility);
		}
	}
	
	public void onClickAutoCompleteText(final View view) {
		final TextView textView = (TextView) view;
		final String tweetText = _tweetEditText.getText().toString();
		final int cursorPosition = _tweetEditText.getSelectionStart();
		final String[] splitTweetText = tweetText.split(" ");
		int position = 0;
		String replacedTweetText = "";
		loop: for (int i = 0; i < splitTweetText.length; i++) {
			final String value = splitTweetText[i];
			if (0 == value.length()) {
				position += (0 < i) ? 1 : 0; //+1: the space an empty entry stands for
				continue;
			}
			// This is the end offset of the word, adding one space before every entry after the
			// first, empty ones too. Example: "hi @ab" gives "hi" 2, then "@ab" 2 + 1 + 3 = 6, so
			// a cursor at 6 picks "@ab"; in "hi  @ab" the empty entry adds 1 and "@ab" ends at 7.
			position += ((0 < i) ? 1 : 0) + value.length(); //+1: space
			if (position >= cursorPosition) {
				splitTweetText[i] = textView.getText().toString() + ((splitTweetText.length - 1 == i) ? " " : "");
				position += splitTweetText[i].length() - value.length();
				break loop;
			}
		}
		// String.split drops trailing empty entries, so trailing spaces are not rebuilt by the
		// join; if the cursor is past every word, nothing is replaced.
		replacedTweetText = StringUtils.join(splitTweetText, " ");
		_tweetEditText.setText(replacedTweetText);
		_tweetEditText.setSelection(position);
		// The strip is hidden after setText, because the text watcher may show it again while the
		// new text is being set.
		setAutocompleteVisibility(false);
	}
	
	/**
	 * Inserts "@" at the cursor and trims spaces around it. Example: "hi" and "there" with the
	 * cursor between them becomes "hi @ there", with the cursor at 4.
	 */
	public void onClickAutoCompleteButton(final View view) {
		final String tweetText = _tweetEditText.getText().toString();
		final int cursorPosition = _tweetEditText.getSelectionStart();
		String headText = tweetText.substring(0, cursorPosition).trim();
		final String tailText = tweetText.substring(cursorPosition).trim();
		headText += ((0 == headText.length()) ? "@" : " @");
		String text = headText;
		if (0 < tailText.length()) {
			text += " " + tweetText.substring(cursorPosition).trim();
		}
		// The text watcher runs during setText, before the cursor is placed, so visibility and the
		// list are set again afterwards.
		_tweetEditText.setText(text);
		_tweetEditText.setSelection(headText.length());
		setAutocompleteVisibility(true);
		
		// A null match asks ScreenNameEntity.select for the names without a filter, so the strip
		// is filled right after the bare "@".
		setAutoCompleteText(null);
	}

	/**
	 * Rebuilds the strip from stored screen names that match. With no names it hides the strip;
	 * otherwise it scrolls back to the start and adds one tagged, clickable entry for each name.
	 */
	public void setAutoCompleteText(final String match) {
		_autoCompleteLinearLayout.removeAllViews();
		final SQLiteDatabase database = TweechaSQLiteOpenHelper.getInstance(this).getDatabase();
		final List<String> screenNames = ScreenNameEntity.select(database, match);
		if (0 == screenNames.size()) {
			setAutocompleteVisibility(false);
		} else {
			final LayoutInflater inflate = LayoutInflater.from(this);
			_autoCompleteHorizontalScrollView.scrollTo(0, 0);
			for (String screenName : screenNames) {
				final TextView autoCompleteTextView = (TextView) inflate.inflate(R.layout.auto_complete_text, null);
				autoCompleteTextView.setOnClickListener(this);
				autoCompleteTextView.setTag("auto_complete");
				autoCompleteTextView.setText(TwitterUtils.getScreenNameWithMark(screenName));
				_autoCompleteLinearLayout.addView(autoCompleteTextView);
			}
		}
	}
	
	public void setAutoCompleteMode() {
		String tweetText = _tweetEditText.getText().toString();
		final int cursorPosition = _tweetEditText.getSelectionStart();
		String[] splitTweetText = tweetText.split(" ");
		String text = "";
		int position = 0;
		loop: for (int i = 0; i < splitTweetText.length; i++) {
			final String value = splitTweetText[i];
			if (0 == value.length()) {
				position += (0 < i) ? 1 : 0; //+1: the space an empty entry stands for
				continue;
			}
			position += ((0 < i) ? 1 : 0) + value.length(); //+1: space
			if (position >= cursorPosition) {
				text = splitTweetText[i];
				break loop;
			}
		}
		if (0 == text.length()) {
			setAutocompleteVisibility(false);
			return;
		}
		boolean isVisible = '@' == text.charAt(0);
		setAutocompleteVisibility(isVisible);
		if (isVisible) {
			final String keyword = ((1 == text.length()) ? "" : text.substring(1));
			setAutoCompleteText(keyword);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Direct messages have no menu, and _menu is not stored for them.
		if (_isDirectMessage) {
			return false;
		}
		_menu = menu;
		return true;
	}
	
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
		// A menu-key event that opens the action menu is consumed; every other event goes to the
		// default dispatch.
		if (AndroidUtils.openMenuOnPressedMenuButton(_menu, event, R.id.action_menu)) {
			return true;
		}
        return super.dispatchKeyEvent(event);
    }
}
