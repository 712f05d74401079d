/*
 * Lets the user edit their profile name, bio, location, website, icon and header image, and sends
 * the changes to Twitter through twitter4j. loadProfile fills the form from the current account
 * and wires the click and text handlers. Tapping the icon or header opens an image picker; the
 * result arrives in onActivityResult and is kept in iconPath or headerPath, and tapping again
 * reverts to the account's current image. Saving checks the bio length and asks for confirmation.
 * It then runs ProfileUpdateTask, which sends the text fields, then any picked icon and header,
 * and finishes the activity with RESULT_OK on success.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.galnoren.android.graphics.ImageUtils;
import net.galnoren.android.image.ImageLoader;
import net.galnoren.android.image.RemoteImageLoader;
import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.model.Account;
import net.galnoren.android.model.NameFormatter;
import net.galnoren.android.util.DeviceUtils;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;
import net.galnoren.util.StringUtils;

import twitter4j.TwitterException;
import twitter4j.Twitter;

/**
 * 
 * this activity edits the user's profile.
 * 
 */
public class EditProfileActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

	// new icon and header file in order to upload.
	private String iconPath = null;
	/**
	 * Null means the current banner is kept. ProfileUpdateTask reads this field when it runs, not
	 * when it is created.
	 */
	private String headerPath = null;

	// runnables to setup layout.
	private final Runnable headerSizeRunnable = new Runnable() {

		@Override
		public void run() {
			// setHeader posts this runnable with a delay instead of calling applyHeaderLayout
			// directly.
			EditProfileActivity.this.applyHeaderLayout();
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		AccountManager.refreshTheme(this);
		super.onResume();
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AccountManager.applyTheme(this);

		super.onCreate(savedInstanceState);

		// set layout and title
		AccountManager.setupLayout(this, R.layout.activity_edit_profile, R.string.title_activity_edit_profile);

		this.loadProfile();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * load profile data and setup the layout of this activity.
	 */
	public void loadProfile() {

		// get views
		ImageView iconImageView = (ImageView)this.findViewById(R.id.iconImageView);

		final TextView tv_username = (TextView)this.findViewById(R.id.usernameTextView);
		final EditText tv_name = (EditText)this.findViewById(R.id.nameEditText);
		final EditText tv_bio = (EditText)this.findViewById(R.id.bioEditText);
		final EditText tv_location = (EditText)this.findViewById(R.id.locationEditText);
		final EditText tv_website = (EditText)this.findViewById(R.id.websiteEditText);

		View headerView = this.findViewById(R.id.headerImageLayout);
		final Button saveButton = (Button)this.findViewById(R.id.saveChangesButton);

		// fetch current user account.
		Account account = this.getAccount();
		// Without an account the form stays empty, and none of the handlers, including the save
		// button, are wired.
		if(account == null) {
			return;
		}

		// setup data.
		tv_name.setText(account.getName());
		tv_username.setText(NameFormatter.format(account.getScreenName()));
		tv_bio.setText(account.getDescription());
		tv_location.setText(account.getLocation());
		tv_website.setText(StringUtils.toString(account.getUrl()));

		// Sets the counter for the loaded bio before any typing happens.
		this.updateBioCount(account.getDescription());

		// setup event handlers.
		iconImageView.setOnClickListener(this);
		headerView.setOnClickListener(this);

		// bio，字数
		tv_bio.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditProfileActivity.this.updateBioCount(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		saveButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText bioEditText = (EditText)EditProfileActivity.this.findViewById(R.id.bioEditText);

				// A bio longer than 160 characters stops here, before the confirm dialog;
				// updateBioCount has already turned the counter red.
				if(!EditProfileActivity.this.updateBioCount(bioEditText.getText())) {
					return;
				}

				// update with confirm.
				DialogHelper.showConfirm(EditProfileActivity.this, EditProfileActivity.this.getString(R.string.dialog_confirm_update)
						, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(DialogInterface.BUTTON_POSITIVE == which) {
									EditProfileActivity.this.saveProfile();
								}
							}
						});
			}
		});

		// clear selected icon and header file.
		this.setIcon(null);
		// Resetting both paths shows the account's current images and makes the first tap on each
		// image open the picker.
		this.setHeader(null);
	}

	/**
	 * return the current user's account.
	 * @return
	 * 		current user's account.
	 * 		null will return if the app fail to fetch user data.
	 */
	public Account getAccount() {
		Account account = null;

		try {
			// On failure the error is shown and null is returned, so every caller must check for
			// null.
			account = TwitterClientProvider.getAccount(this);
		} catch (Exception e) {
			AccountManager.showError(this, e, null);
			e.printStackTrace();
		}

		return account;
	}

	/**
	 * show the picked icon, or the current one when path is null.
	 */
	public void setIcon(String path) {
		ImageView ivIcon = (ImageView)this.findViewById(R.id.iconImageView);

		if(path == null) { // use original image.
			Account account = this.getAccount();
			if(account == null) {
				return;
			}

			ImageLoader.load(this, account.profileImageUrl, ivIcon, false, ivIcon);
		} else { // crop to square and apply.
			// The picked file is decoded within 320 by 320 for display only; the upload reads the
			// file again at its own size.
			ivIcon.setImageBitmap(ImageUtils.getResizedAndRotatedImage(path, 320, 320));
		}

		// Stored only after the image is shown. If path is null and no account is found, the early
		// return leaves iconPath unchanged.
		this.iconPath = path;
	}

	/**
	 * show the picked header, or the current one when path is null.
	 */
	public void setHeader(String path) {
		ImageView ivHeader = (ImageView)this.findViewById(R.id.headerImageView);

		// Stored before the branches, unlike setIcon, so the path is cleared even if the account
		// lookup then fails.
		this.headerPath = path;

		if(path == null) { // use original image.
			Account account = this.getAccount();
			if(account == null) {
				return;
			}

			String headerUrl = StringUtils.toString(account.getProfileBannerUrl());
			if(StringUtils.isNullOrEmpty(headerUrl)) { // set null to imageview.
				ivHeader.setImageDrawable(null);
			} else {
				// remove "/web" suffix.
				headerUrl = headerUrl.replaceAll("/web$", "");

				try {
					// load image to ivHeader.
					RemoteImageLoader.load(this, null, null
							, new URL(headerUrl)
							, ivHeader, ivHeader
							, null
							, true
							, null
							, Preferences.getImageLoadSetting(this)
							, true, false);
				} catch (MalformedURLException e) {
					DialogHelper.showErrorDialog(this, e, null);
					e.printStackTrace();
				}
			}
		} else {
			// setup layout.
			new Handler().postDelayed(this.headerSizeRunnable, 10);
		}
	}

	/**
	 * show the picked header and fit its height to a third of its width.
	 */
	public void applyHeaderLayout() {

		ImageView ivHeader = (ImageView)this.findViewById(R.id.headerImageView);

		// set layout according to setImageBitmap.
		if(this.headerPath != null) { // set bitmap.
			// Uses the view's current width as both bounds. getWidth returns 0 until the view is
			// laid out, so the result depends on the view being measured by the time the posted
			// runnable runs.
			ivHeader.setImageBitmap(ImageUtils.getResizedAndRotatedImage(this.headerPath, ivHeader.getWidth(), ivHeader.getWidth()));
		}

		// obtain layout
		ViewGroup.LayoutParams lp = ivHeader.getLayoutParams();
		// Gives the header a 3:1 shape; for example, a view 900 px wide gets a height of 300 px.
		lp.height = ivHeader.getWidth() / 3;

		// CENTER_CROP fills that box and trims whatever overflows it.
		ivHeader.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String path = null;
		switch(requestCode) {
		case 1: { // icon image.
			if(Activity.RESULT_OK == resultCode) {
				// Request codes 1 and 2 match the codes onClick passes to startActivityForResult.
				// A canceled pick or a null path leaves the current selection unchanged.
				path = ImageUtils.getPath(this, data);
				if(path != null) {
					this.setIcon(path);
				}
			}
		}
		break;
		case 2: { // header image.
			if(Activity.RESULT_OK == resultCode) {
				path = ImageUtils.getPath(this, data);
				if(path != null) {
					this.setHeader(path);
				}
			}
		}
		break;
		}
	}

	/**
	 * update bio count and change the color of it.
	 */
	public boolean updateBioCount(CharSequence bio) {
		boolean canPost = true;
		int color;

		TextView tvCount = (TextView)this.findViewById(R.id.countTextView);

		// For example, a 150-character bio leaves 10 and a 165-character bio leaves -5. A null bio
		// goes through StringUtils.toString before its length is taken.
		int remaining = 160 - StringUtils.toString(bio).length();

		// A negative remainder means the bio is too long, so it is the only case that blocks
		// saving.
		if (remaining < 0 || 160 < remaining) {
			color = R.color.red;
			canPost = false;
		} else if (10 < remaining) {
			if (DeviceUtils.isLightTheme(this)) {
				color = android.R.color.primary_text_light;
			} else {
				color = android.R.color.primary_text_dark;
			}

		} else {
			// 0 to 10 characters left shows red as a warning but still allows saving; for example,
			// 155 characters leave 5.
			color = R.color.red;
		}

		tvCount.setText(String.format("[%s]", String.valueOf(remaining)));
		tvCount.setTextColor(this.getResources().getColor(color));

		// 有効になっているかNGか
		return canPost;
	}

	/**
	 * start updating profile.
	 */
	public void saveProfile() {

		String name = ((EditText)this.findViewById(R.id.nameEditText)).getText().toString();
		String bio = ((EditText)this.findViewById(R.id.bioEditText)).getText().toString();
		String location = ((EditText)this.findViewById(R.id.locationEditText)).getText().toString();
		String website = ((EditText)this.findViewById(R.id.websiteEditText)).getText().toString();

		// The icon path is copied into the task now, while the header path is read from the
		// activity when the upload runs.
		ProfileUpdateTask task = new ProfileUpdateTask(this
				, TwitterClientProvider.getSession(this).getTwitter()
				, name
				, bio
				, location, website
				, this.iconPath);

		task.start(new Void[0]);
	}

	/**
	 * update profile data background task.
	 *
	 */
	public class ProfileUpdateTask extends BackgroundTask {
		private Context context;
		private Twitter twitter;
		private ProgressDialog pd;
		private String message;
		private String iconPath;
		private Exception lastError;

		private String name;
		private String bio;
		private String location;
		private String website;

		public ProfileUpdateTask(Context context_, Twitter twitter_
				, String name_
				, String bio_
				, String location_, String website_, String iconpath_) {
			this.context = context_;
			this.twitter = twitter_;

			this.name = name_;
			this.bio = bio_;
			this.location = location_;
			this.website = website_;

			this.iconPath = iconpath_;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.uploadProfile((Void[]) params);
		}

		@Override
		protected void onPreExecute() {
			this.pd = DialogHelper.showProgress(this.context, this.context.getString(R.string.info_connecting));
		}

		/**
		 * here actual async tasks.
		 */
		protected Boolean uploadProfile(Void... params) {

			try {
				// The text fields are sent first. If this call throws, neither image is uploaded.
				this.twitter.updateProfile(this.name, this.website, this.location, this.bio);

				if(!StringUtils.isNullOrEmpty(this.iconPath)) {
					InputStream is = ImageUtils.getResizedAndRotatedImageInputStream(this.iconPath, 2048, 2048, 95);
					this.twitter.updateProfileImage(is);

					// Closed only when the upload succeeds; an exception jumps to the catch blocks
					// below.
					is.close();
				}

				if(!StringUtils.isNullOrEmpty(EditProfileActivity.this.headerPath)) {
					InputStream is = ImageUtils.getResizedAndRotatedImageInputStream(EditProfileActivity.this.headerPath, 1500, 1500, 95);
					this.twitter.updateProfileBanner(is);

					is.close();
				}

				// Reaching here means every requested update succeeded. Any failure returns false
				// with lastError set.
				return true;
			} catch (TwitterException e) {
				e.printStackTrace();
				this.lastError = e;
			} catch (IOException e) {
				e.printStackTrace();
				this.lastError = e;
			}

			return false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// A canceled task reports through showResultMessage instead of handleResult.
			this.showResultMessage(false);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.handleResult((Boolean) result);
		}

		/**
		 * show dialog or something to show result of this update task.
		 * @param success
		 * 		the result of this task.
		 */
		protected void handleResult(Boolean success) {

			DialogHelper.dismiss(this.pd);

			// The error dialog is shown whenever an exception was recorded. On failure nothing
			// else happens, so the form stays open for another try.
			if(this.lastError != null) {
				AccountManager.showError(this.context, this.lastError, null);
			}

			if(success) {
				final Intent intent = new Intent();

				// finish activity.
				EditProfileActivity.this.setResult(Activity.RESULT_OK, intent);
				((Activity)this.context).finish();
				
				// Shown through the task's context after finish has been requested on that
				// activity.
				this.showResultMessage(success);
			}
		}

		protected void showResultMessage(Boolean success) {
			// Only a canceled, unsuccessful task gets the canceled text. The call from
			// handleResult passes true, so it always shows the updated text.
			if(success || !this.isCancelled()) {
				this.message = this.context.getString(R.string.info_profile_updated);
			} else {
				this.message = this.context.getString(R.string.info_cancelled);
			}
			
			DialogHelper.showMessage(this.context, this.message);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		Intent intent;

		switch(v.getId()) {
		case R.id.iconImageView: { // icon image
			// Each image acts as a toggle: with no pick it opens the picker, and with a pick it
			// reverts to the account's current image.
			if(this.iconPath == null) {
				// for choosing image
				intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");

				this.startActivityForResult(intent, 1);
			} else {
				this.setIcon(null);
			}
		}
		break;
		case R.id.headerImageLayout: { // header image
			if(this.headerPath == null) {
				// for choosing image
				intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");

				this.startActivityForResult(intent, 2);
			} else {
				this.setHeader(null);
			}
		}
		break;
		default: {
			DialogHelper.showNotImplemented(this);
		}
		break;
		}
	}
}
