package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import net.galnoren.android.model.UserListData;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.model.TaskResult;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * 
 * this activity shows the edit list form.
 *
 */
public class EditListActivity extends android.support.v7.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<TaskResult<Void>>, View.OnClickListener {

	// dialogs.
	private static ProgressDialog progressDialog = null;

	// for list model
	private long listId = 0;
	/**
	 * Starts empty with listId 0, so without extras the form is blank and saving creates a new
	 * list.
	 */
	private UserListData userList = new UserListData();

	// ui parts.
	// for list data
	private EditText nameEditText = null;
	private EditText descriptionEditText = null;
	private Spinner privacySpinner = null;

	/**
	 * load user list object which is passed from parent activity.
	 */
	public void loadUserList() {

		Bundle b = this.getIntent().getExtras();
		// No extras means a new list; the fields keep the defaults of the empty UserListData.
		if(b == null) {
			return;
		}

		// load user list from extras.
		this.userList = (UserListData)b.getSerializable("user_list");
		// The id is kept apart from the form fields so submitUserList updates the same list. An id
		// of 0 or less makes the loader create a new list.
		this.listId = this.userList.id;
	}

	/**
	 * set up the form views and fill them with the passed list.
	 */
	public void initViews() {

		// find view
		this.nameEditText = (EditText)this.findViewById(R.id.nameEditText);
		this.descriptionEditText = (EditText)this.findViewById(R.id.descriptionEditText);
		this.privacySpinner = (Spinner)this.findViewById(R.id.privacySpinner);

		Button saveButton = (Button)this.findViewById(R.id.saveButton);
		Button cancelButton = (Button)this.findViewById(R.id.cancelButton);

		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		ArrayAdapter<String> privacyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Order matters: position 0 is private and position 1 is public. Both initViews and
		// submitUserList rely on this mapping.
		privacyAdapter.add(this.getString(R.string.label_private));
		privacyAdapter.add(this.getString(R.string.label_public));

		this.privacySpinner.setAdapter(privacyAdapter);

		this.loadUserList();

		// set up data
		this.nameEditText.setText(this.userList.name);
		this.descriptionEditText.setText(this.userList.description);
		this.privacySpinner.setSelection(this.userList.isPublic ? 1 : 0);
	}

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
		AccountManager.setupLayout(this, R.layout.activity_edit_list, R.string.label_edit_list);

		this.initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * save list settings or create new list.
	 */
	public void submitUserList() {

		// get input datas
		UserListData input = new UserListData();
		input.id = this.listId;
		input.name = this.nameEditText.getText().toString();
		input.description = this.descriptionEditText.getText().toString();
		// Only position 1 counts as public; any other position saves the list as private.
		input.isPublic = (this.privacySpinner.getSelectedItemPosition() == 1);

		// let data loader to do update or create tasks.
		Bundle b = new Bundle();
		b.putSerializable("user_list", input);
		// The form data travels in args. onCreateLoader(int, Bundle) below reads "user_list" from them to build
		// the loader.
		this.getSupportLoaderManager().restartLoader(0, b, this);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.saveButton: {
			DialogHelper.showConfirm(this, this.getString(R.string.confirm_save), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(DialogInterface.BUTTON_POSITIVE == which) {
						EditListActivity.this.submitUserList();
					}
				}
			});
		}
		break;
		case R.id.cancelButton: {
			this.finish();
		}
		break;
		default: {
			DialogHelper.showNotImplemented(this);
		}
		break;
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<TaskResult<Void>> onCreateLoader(int id, Bundle args) {
		// Kept in a field so the result callback can dismiss it once the loader returns.
		progressDialog = DialogHelper.showProgress(this, this.getString(R.string.info_connecting));
		Loader<TaskResult<Void>> loader = new UserListLoader(this, args);
		loader.forceLoad();

		return loader;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<TaskResult<Void>> loader, TaskResult<Void> data) {

		// dismiss progress dialog.
		DialogHelper.dismiss(progressDialog);
		progressDialog = null;

		// On error the result carries an exception and no "user_list" extra.
		if(data.hasError()) { // error occured.
			AccountManager.showError(this, data.exception, null);
		} else { // success.
			DialogHelper.showMessage(this, this.getString(R.string.info_saved));

			// Returns the list as the server saved it, not the form input, so the caller sees the
			// server's values.
			Intent intent = this.getIntent();
			intent.putExtra("user_list", data.extras.getSerializable("user_list"));
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<TaskResult<Void>> loader) {

	}

	/**
	 * loader that creates or updates a user list.
	 *
	 */
	public static class UserListLoader extends android.support.v4.content.AsyncTaskLoader {
		private final UserListData userList;

		/* (non-Javadoc)
		 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
		 */
		@Override
		public Object loadInBackground() {
			return this.saveUserList();
		}

		public UserListLoader(Context context, Bundle args) {
			super(context);

			this.userList = (UserListData)args.getSerializable("user_list");
		}

		/**
		 * send update(or create) list request to the server.
		 * @return
		 * 		result holding the saved user list.
		 */
		public TaskResult<Void> saveUserList() {

			TaskResult<Void> result = new TaskResult<Void>();

			UserList list = null;
			// An id of 0 or less means the list does not exist yet; a positive id updates that
			// list.
			if(0 >= this.userList.id) { // create
				try {
					list = TwitterClientProvider.getSession(this.getContext()).getTwitter()
							.createUserList(this.userList.name
									, this.userList.isPublic
									, this.userList.description);
				} catch (TwitterException e) {
					// On failure, the returned result holds only the exception.
					result.exception = e;
					return result;
				}
			} else { // update
				try {
					list = TwitterClientProvider.getSession(this.getContext()).getTwitter()
							.updateUserList(this.userList.id
									, this.userList.name
									, this.userList.isPublic
									, this.userList.description);
				} catch (TwitterException e) {
					result.exception = e;
					return result;
				}
			}

			// Wraps the server's copy of the list so the caller receives its id and stored values.
			result.extras.putSerializable("user_list", new UserListData(list));

			return result;
		}
	}
}
