/*
 * Shows the signed-in account's name, bio, location and website in edit fields, lets the user pick
 * a new icon or header image from the gallery, and sends the changes through twitter4j. showData
 * fills the fields and wires the listeners. A tap on the icon or header either starts a pick
 * intent or, if a file is already chosen, reverts to the account's current image. Picked paths
 * come back through onActivityResult into setPhoto and setHeader, which keep them in _iconFilePath
 * and _headerFilePath for UpdateProfileTask to read later. The bio length check gates the save
 * confirmation. Confirming runs UpdateProfileTask, which sends the text, then the icon, then the
 * header, and finishes the activity on success.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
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

import net.galnoren.android.graphics.GetImageTask;
import net.galnoren.android.graphics.GetProfileImageTask;
import net.galnoren.android.graphics.ImageUtils;
import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TwitterUtils;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.util.StringUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class EditProfileActivity extends ActionBarActivity
        implements View.OnClickListener {

    /**
     * Request codes tell onActivityResult which image pick returned; REQUEST_PICK_HEADER works out
     * to 2.
     */
    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_PICK_HEADER = REQUEST_PICK + 1;

    /**
     * countBioText counts the bio against this limit; at or below ALERT_LENGTH characters left,
     * the counter turns red but saving is still allowed.
     */
    public static final int MAX_BIO_LENGTH = 160;
    public static final int ALERT_LENGTH = 10;

    /**
     * Path of a locally picked icon. Null means the account's current icon is shown and no icon is
     * uploaded, and it decides whether a tap picks a new image or reverts.
     */
    private String _iconFilePath = null;
    /**
     * Same role for the header image; UpdateProfileTask reads this field directly instead of
     * taking it as a constructor argument.
     */
    private String _headerFilePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before the layout is inflated, so the
        // inflated views use it.
        TweechaCore.setTheme(this);
        super.onCreate(savedInstanceState);
        ErrorReporter.setup(this);
        AndroidUtils.setContentView(this, R.layout.activity_edit_profile,
                TweechaPrimeUtils.getIcon(this), true,
                TweechaPreference.isGpuRenderingForced(this));
        TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);
        TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_edit_profile);

        TweechaUtils.setBackground(this);
        // Runs after the content view is set, because showData looks up views by id.
        showData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    public void showData() {
        final ImageView iconImageView = (ImageView) findViewById(R.id.iconImageView);
        final TextView usernameTextView = (TextView) findViewById(R.id.usernameTextView);
        final EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
        final EditText bioEditText = (EditText) findViewById(R.id.bioEditText);
        final EditText locationEditText = (EditText) findViewById(R.id.locationEditText);
        final EditText websiteEditText = (EditText) findViewById(R.id.websiteEditText);
        final View headerImageLayout = findViewById(R.id.headerImageLayout);
        final Button saveChangesButton = (Button) findViewById(R.id.saveChangesButton);

        // Without an account the fields stay empty and no listeners are attached, so the image
        // taps and the save button do nothing.
        final AccountData account = getAccount();
        if (account != null) {
            nameEditText.setText(account.getName());
            usernameTextView.setText(TwitterUtils.getScreenNameWithMark(account.getScreenName()));
            bioEditText.setText(account.getDescription());
            locationEditText.setText(account.getLocation());
            websiteEditText.setText(StringUtils.toString(account.getWebsite()));

            // Sets the counter for the existing bio before the user types anything.
            countBioText(account.getDescription());
            iconImageView.setOnClickListener(this);
            headerImageLayout.setOnClickListener(this);
            // Recounts on every edit so the counter tracks the current bio length.
            bioEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    countBioText(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            saveChangesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText bioEditText = (EditText) findViewById(R.id.bioEditText);
                    // countBioText refreshes the counter and also returns whether the length fits,
                    // so a tap on save with an over-long bio does nothing.
                    if (countBioText(bioEditText.getText())) {
                        DialogUtils.showConfirm(EditProfileActivity.this,
                                getString(R.string.dialog_confirm_update),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Only the positive button starts the update; any other
                                        // button just closes the dialog.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                updateProfile();
                                                break;
                                        }
                                    }
                                });
                    }
                }
            });
            // Passing null loads the account's current icon and header and leaves both stored
            // paths null.
            setPhoto(null);
            setHeader(null);
        }
    }

    /**
     * Any error while loading the account is shown to the user and swallowed, and null is
     * returned; every caller here treats null as nothing to show.
     */
    public AccountData getAccount() {
        AccountData account = null;
        try {
            account = TweechaCore.getAccount(this);
        } catch (Exception e) {
            TweechaUtils.showError(this, e, null);
            e.printStackTrace();
        }
        return account;
    }

    /**
     * With a path, the local file is decoded and scaled to fit 320 by 320 for preview. With null,
     * the account's larger profile image is loaded from its URL. A null account returns before the
     * stored path is changed.
     */
    public void setPhoto(String filePath) {
        final ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
        if (filePath == null) {
            final AccountData account = getAccount();
            if (account == null) {
                return;
            }
            final String url = account._profileUrlBigger;
            GetProfileImageTask.get(this, url, imageView, false, imageView);
        } else {
            imageView.setImageBitmap(
                    ImageUtils.getResizedAndRotatedImage(
                            filePath,
                            320, 320));
        }
        _iconFilePath = filePath;
    }

    /**
     * Set preview image.
     *
     * @param filePath Set image file path to get bitmap from.
     *                 If path is null, the account's current header image will be set
     */
    public void setHeader(String filePath) {
        final ImageView imageView = (ImageView) findViewById(R.id.headerImageView);

        // Stored before the deferred runnable is posted, because setHeaderDelayed reads this field
        // and not a parameter.
        _headerFilePath = filePath;
        if (filePath == null) {
            final AccountData account = getAccount();
            if (account != null) {
                String imageUrl = StringUtils.toString(account.getHeaderImageUrl());

                // An account with no header URL gets a cleared image view instead of a load
                // attempt.
                if (StringUtils.isNullOrEmpty(imageUrl)) {
                    imageView.setImageDrawable(null);
                } else {
                    try {
                        GetImageTask.get(this, null, null, new java.net.URL(imageUrl), imageView, true, null,
                                TweechaPreference.getLoadingAnimationType(this), true,
                                false);

                    } catch (MalformedURLException e) {
                        DialogUtils.showError(this, e, null);
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Defer the decode so the header view's width is read when the runnable runs rather
            // than now. setHeaderDelayed uses that width both for the decode size and for the
            // height it sets.
            new Handler().postDelayed(_setHeaderDelayedRunnable, 10l);
        }
    }

    /**
     * A single runnable instance is kept and reposted by each deferred setHeader call.
     */
    private final Runnable _setHeaderDelayedRunnable = new Runnable() {
        @Override
        public void run() {
            setHeaderDelayed();
        }
    };

    /**
     * Decodes the picked header at the view's current width, both ways, then sets the view height
     * to half that width and crops to fill it. For example, a width of 1080 gives a height of 1080
     * / 1252 * 626 = 540.
     */
    public void setHeaderDelayed() {
        final ImageView imageView = (ImageView) findViewById(R.id.headerImageView);

        imageView.setImageBitmap(
                ImageUtils.getResizedAndRotatedImage(
                        _headerFilePath,
                        imageView.getWidth(), imageView.getWidth()));
        // The same LayoutParams object is changed and set back so the new height takes effect.
        final ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // Rescale ratio of twitter header image is 1252 : 626
        lp.height = (int) ((double) imageView.getWidth() / 1252.0 * 626.0);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes a returned pick to the icon or the header by request code; cancelled picks and
        // unknown codes leave the current images alone.
        switch (requestCode) {
            case REQUEST_PICK:
                if (RESULT_OK == resultCode) {
                    final String filePath
                            = ImageUtils.getPath(this, data);
                    // A null path is ignored, so the previous preview and stored path stay as they
                    // were.
                    if (filePath != null) {
                        setPhoto(filePath);
                    }
                }
                break;
            case REQUEST_PICK_HEADER:
                if (RESULT_OK == resultCode) {
                    final String filePath
                            = ImageUtils.getPath(this, data);
                    if (filePath != null) {
                        setHeader(filePath);
                    }
                }
                break;
        }
    }

    /**
     * @param s CharSequence
     * @return If return true, action OK.
     */
    public boolean countBioText(CharSequence s) {
        final TextView countTextView = (TextView) findViewById(R.id.countTextView);

        final int remainedLength = MAX_BIO_LENGTH - StringUtils.toString(s).length();

        int colorId;
        boolean result;

        if ((remainedLength < 0) || (MAX_BIO_LENGTH < remainedLength)) {
            colorId = R.color.red;
            result = false;
        } else {
            if (ALERT_LENGTH >= remainedLength) {
                colorId = R.color.red;
            } else {
                colorId = AndroidUtils.isLightTheme(this)
                        ? android.R.color.primary_text_light
                        : android.R.color.primary_text_dark;
            }
            result = true;
        }

        // The remaining count is shown in brackets, for example "[5]", and can go negative.
        countTextView.setText(String.format("[%s]", String.valueOf(remainedLength)));
        countTextView.setTextColor(getResources().getColor(colorId));

        return result;
    }

    /**
     * Reads the current text from all four fields and the stored icon path at the moment the user
     * confirms; the header path is read later by the task itself.
     */
    public void updateProfile() {
        final String name = ((EditText) findViewById(R.id.nameEditText)).getText().toString();
        final String bio = ((EditText) findViewById(R.id.bioEditText)).getText().toString();
        final String location = ((EditText) findViewById(R.id.locationEditText)).getText().toString();
        final String website = ((EditText) findViewById(R.id.websiteEditText)).getText().toString();

        // The Twitter client comes from the core account info, and the task is started through
        // execute2 of AsyncTaskOnExecutor.
        new UpdateProfileTask(this,
                TweechaCore.getTwitterInfo(this).getTwitter(),
                name, bio, location, website, _iconFilePath)
                .execute2();
    }

    @Override
    public void onClick(View view) {
        // A tap on the icon or header toggles between picking a new image when none is chosen and
        // reverting to the account's current image when one is.
        final int id = view.getId();
        if (id == R.id.iconImageView) {
            if (_iconFilePath == null) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK);
            } else {
                setPhoto(null);
            }
        } else if (id == R.id.headerImageLayout) {
            if (_headerFilePath == null) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_HEADER);
            } else {
                setHeader(null);
            }
        } else {
            // Any other view that routes its click here only shows a not-implemented toast.
            DialogUtils.showNotImplementedToast(this);
        }
    }

    /**
     * An inner class, so it can read the activity's _headerFilePath and call setResult on the
     * enclosing activity.
     */
    public class UpdateProfileTask extends AsyncTaskOnExecutor<Void, Integer, Boolean> {

        private Context _context;

        private Twitter _twitter;
        private String _name;
        private String _bio;
        private String _location;
        private String _website;
        private String _filePath;

        private String _message;
        /**
         * Holds the failure caught on the background thread so that onPostExecute can report it on
         * the UI thread.
         */
        private Exception _e;

        public UpdateProfileTask(
                Context context, Twitter twitter,
                final String name,
                final String bio, final String location, final String website,
                String filePath) {
            _context = context;
            _twitter = twitter;
            _name = name;
            _bio = bio;
            _location = location;
            _website = website;
            _filePath = filePath;
        }

        private ProgressDialog _progressDialog;

        @Override
        protected void onPreExecute() {
            // The progress dialog opens on the UI thread before the background work starts and is
            // dismissed in onPostExecute.
            _progressDialog = DialogUtils.showProgress(_context, _context.getString(R.string.info_connecting));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The text fields go first in a single call; twitter4j takes them in the order
                // name, website URL, location, description.
                _twitter.updateProfile(_name, _website, _location, _bio);
                // With no picked icon the upload is skipped and the account's current icon is
                // kept.
                if (StringUtils.isNullOrEmpty(_filePath)) {
                } else {
                    // The picked image is re-encoded to fit 1000 by 1000 at quality 95 before it
                    // is uploaded.
                    InputStream inputStream
                            = ImageUtils.getResizedAndRotatedImageInputStream(_filePath, 1000, 1000, 95);
                    _twitter.updateProfileImage(inputStream);
                    inputStream.close();
                }
                if (StringUtils.isNullOrEmpty(_headerFilePath)) {
                } else {
                    InputStream inputStream
                            = ImageUtils.getResizedAndRotatedImageInputStream(
                            _headerFilePath, 1000, 1000, 95);
                    _twitter.updateProfileBanner(inputStream);
                    inputStream.close();
                }
            } catch (TwitterException e) {
                e.printStackTrace();
                _e = e;
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                _e = e;
                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            postExecute2(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed on both success and failure, before any error is shown.
            DialogUtils.dismiss(_progressDialog);
            if (_e != null) {
                TweechaUtils.showError(_context, _e, null);
            }
            // On success the caller gets RESULT_OK, the activity finishes, and then the success
            // toast is shown; a failure keeps the screen open for another attempt.
            if (result) {
                final Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                ((Activity) _context).finish();
                postExecute2(result);
            }
        }

        /**
         * The message is the updated text when result is true or the task was not cancelled, and
         * the cancelled text only when result is false and the task was cancelled.
         */
        protected void postExecute2(Boolean result) {
            if (result || !isCancelled()) {
                _message = _context.getString(R.string.info_profile_updated);
            } else {
                _message = _context.getString(R.string.info_cancelled);
            }
            DialogUtils.showInfoToast(_context, _message);
        }
    }
}
