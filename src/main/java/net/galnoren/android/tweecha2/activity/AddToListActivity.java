/*
 * Lets the user pick one of the current account's own lists and adds the member id from the
 * launching intent to it. A tap on a list restarts loader 0, whose AddMemberLoader calls the
 * Twitter API on a worker thread while a progress dialog is shown. onLoadFinished closes the
 * dialog and either shows the error or confirms and finishes. The create button opens
 * EditListActivity; a list it returns is put at the front of the stored lists and shown, and the
 * screen's result is marked so the caller knows a list was made.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.debug.ErrorLogger;
import net.galnoren.android.model.Account;
import net.galnoren.android.model.UserListData;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.model.TaskResult;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

/**
 * <p>TITLE :リスト選択時処理
 */
public class AddToListActivity extends android.support.v7.app.AppCompatActivity
	implements LoaderManager.LoaderCallbacks<TaskResult<Void>>, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Shown in onCreateLoader and dismissed in onLoadFinished.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Taken from the member_id extra. It stays 0 if the extra is absent.
	 */
	private long memberId = 0;
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
	}
	
	/**
	 * 初期化チェック
	 */
	@Override
	public void onResume() {
		
		AccountManager.refreshTheme( this );
		
		super.onResume();
	}

	private Account currentAccount = null;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		currentAccount = TwitterClientProvider.getCurrentAccount( this );
		// With no current account, nothing is set up and the screen closes.
		if( currentAccount == null ) {
			// super.onCreate must still be called before finishing, because Android requires it
			// for every activity.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		ErrorLogger.Tracer.start(true);

		AccountManager.applyTheme( this );
		
		super.onCreate(savedInstanceState);
		
		AccountManager.setupLayout( this, R.layout.activity_add_to_list, R.string.label_add_to_list );
		
		//バンドルからプロパティを設定(追加)
		Bundle extras = getIntent().getExtras();
		// With extras, the member id is read. Without extras but with saved state, the screen
		// closes. With neither, it continues using member id 0.
		if( extras != null ) {
			memberId = extras.getLong( "member_id" );
		} else if( savedInstanceState != null ) {
			finish();
			return;
		}
		
		((ListView) findViewById(R.id.mainListView)).setOnItemClickListener( this );
		((Button)findViewById(R.id.createNewListButton)).setOnClickListener( this );
		((Button)findViewById(R.id.cancelButton)).setOnClickListener( this );

		List<UserListData> storedLists = Preferences.getUserLists( this, currentAccount.getUserId() );
		List<UserListData> ownLists = new ArrayList<UserListData>();
		// Keeps only lists whose owner id equals the current account's user id, so lists the user
		// merely follows are left out.
		for (UserListData userList : storedLists) {
			if( currentAccount.getUserId() == userList.userId ) {
				ownLists.add( userList );
			}
		}
		showLists( ownLists );

		ErrorLogger.Tracer.stop();
	}
	
	
	public void showLists( List<UserListData> lists ) {
		
		TwitterListAdapter rowAdapter = new TwitterListAdapter(
				this, R.layout.row_twitter_list, lists );
		((ListView)findViewById(R.id.mainListView))
			.setAdapter(rowAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		return true;
	}
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
	  UserListData twitterList = (UserListData) parent.getAdapter().getItem( position );
		Bundle bundle = new Bundle();
		bundle.putLong( "list_id", twitterList.id );
		bundle.putLong( "member_id", memberId );
		// restartLoader drops any earlier loader with id 0 and builds a new one through
		// onCreateLoader, so each tap adds to the list just chosen.
		getSupportLoaderManager().restartLoader( 0, bundle, this );
	}
	
	@Override
	public void onClick( View view ) {
		final int id = view.getId();
		if( id == R.id.cancelButton ) {
			finish();
		} else if( id == R.id.createNewListButton ) {
			// Request code 1 is handled in onActivityResult.
			startActivityForResult( new Intent( this, EditListActivity.class ), 1 );
		} else {
			DialogHelper.showNotImplemented(this);
		}
	}
	
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data );
		
		switch( requestCode ) {
		case 1:
			if( RESULT_OK == resultCode ) {
				List<UserListData> storedLists = Preferences.getUserLists( this, currentAccount.getUserId() );
				// The new list goes to index 0 so it appears first, and the updated list is then
				// saved back.
				storedLists.add( 0, (UserListData)data.getSerializableExtra( "user_list" ) );
				Preferences.saveUserLists( this, currentAccount.getUserId(), storedLists );
				
				getIntent().putExtra( "is_new_list_created", true );
				// The result is set now, so the caller learns a list was created even if the user
				// later cancels.
				setResult( RESULT_OK, getIntent() );
				
				showLists( storedLists );
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * リスト追加コネクタ
	 */
	public static class AddMemberLoader extends android.support.v4.content.AsyncTaskLoader {

		private final long listId;
		private final long memberId;
		
		public AddMemberLoader( Context context, Bundle bundle ) {
			super( context );

			listId = bundle.getLong( "list_id" );
			memberId = bundle.getLong( "member_id" );
		}

		/**
		 * ライフサイクル
		 */
		@Override
		public Object loadInBackground() {
			// Runs on the loader's worker thread.
			return addMemberToList();
		}
		
		/**
		 * リストに追加
		 * @return 結果
		 */
		public TaskResult<Void> addMemberToList() {
			
			TaskResult<Void> result = new TaskResult<Void>();
			
			try {
				TwitterClientProvider.getSession( getContext() ).checkConnection();
			} catch( final Exception e ) {
				DialogHelper.handleException( getContext(), e, null );
			}
			
			try {
				TwitterClientProvider.getSession( getContext() )
					.getTwitter().createUserListMember( listId, memberId );
			} catch ( Exception e ) {

				// Failures are returned inside the result instead of thrown, and onLoadFinished
				// checks them with hasError.
				result.exception = e;
			}

			return result;
		}
	}
	
	@Override
	public Loader<TaskResult<Void>> onCreateLoader( int id, Bundle args ) {
		progressDialog = DialogHelper.showProgress( this, getString( R.string.info_connecting ) );
		AddMemberLoader connector = new AddMemberLoader( this, args );
		// An AsyncTaskLoader does not start loading on its own, so forceLoad starts the background
		// call right away.
		connector.forceLoad();
		return connector;
	}

	/**
	 * リスト追加終了時処理
	 * @param loader ローダー
	 * @param data 結果
	 */
	@Override
	public void onLoadFinished( Loader<TaskResult<Void>> loader, TaskResult<Void> data ) {
		
		DialogHelper.dismiss( progressDialog );
		
		if( data.hasError() ) {
			AccountManager.showError( this, data.exception, null );
		} else {
			DialogHelper.showMessage( this, getString( R.string.info_added_to_list ) );
			// Finishes only on success. After an error the screen stays open so another list can
			// be chosen.
			finish();
		}
	}

	@Override
	public void onLoaderReset( Loader<TaskResult<Void>> loader ) {
	}
	
	/**
	 * リスト選択アダプタ
	 */
	public class TwitterListAdapter extends ArrayAdapter<UserListData> {
		/**
		 * Used to inflate one row per getView call with the layout given to the constructor.
		 */
		private LayoutInflater inflater;
		
		private int layoutResId;
		
		private List<UserListData> lists;
		
		public TwitterListAdapter(
			Context context, int textViewResourceId, List<UserListData> objects) {
			super(context, textViewResourceId, objects);
			
			this.layoutResId = textViewResourceId;
			this.lists = objects;
			inflater = (LayoutInflater) context.getSystemService(
					Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(layoutResId, null);
			UserListData list = lists.get(position);
			
			((TextView)view.findViewById( R.id.titleTextView )).setText( list.name );
			// The lock icon appears only for lists that are not public.
			view.findViewById( R.id.lockImageView ).setVisibility( list.isPublic ? View.GONE : View.VISIBLE );
			
			return view;
		}
	}
}
