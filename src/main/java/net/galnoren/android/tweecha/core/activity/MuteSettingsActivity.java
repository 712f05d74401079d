/*
 * Edits the mute rules, with one ViewPager page for each mute category. Every page is a
 * MuteSettingFragment that lists the entries whose key starts with its category and a colon.
 * Entries can be added from a text field, toggled by tapping and deleted from a context menu. Each
 * change is written through TweechaSQLiteOpenHelper and put into the map returned by getItems, and
 * then the page's list is rebuilt from that map. The _sections array must be filled in onCreate
 * before the pager adapter is set, because the adapter reads it.
 */
package net.galnoren.android.tweecha.core.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.galnoren.android.log.LogUtilsAndroid;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.data.MuteData;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.util.StringUtils;

/**
 * ミュート設定 アクティビティ
 * 
 */
public class MuteSettingsActivity extends ActionBarActivity {

	/**
	 * Id of the single context menu entry, shared by all pages.
	 */
	public static final int CONTEXT_ITEM_DELETE = 1;

	/**
	 * Each row holds a category name and a page title; a row's index is its page position.
	 */
	private String[][] _sections = null;
	private SectionsPagerAdapter _sectionsPagerAdapter;
	private ViewPager _viewPager;
	
	// ------------------------------------------------------------
	
	public TreeMap<String, MuteData> getItems() {
		// Fragments look up entries with keys of the form category, colon, text.
		return TweechaSQLiteOpenHelper.getInstance(this).getMute();
	}

	// ------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtilsAndroid.s_instance.outputStopwatchTotalBegin(true);
		TweechaCore.setTheme(this);
		super.onCreate(savedInstanceState);
		ErrorReporter.setup(this);

		AndroidUtils.setContentView(this, R.layout.activity_mute_settings,
				TweechaPrimeUtils.getIcon(this), true, TweechaPreference.isGpuRenderingForced(this));
		TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);
		TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_mute_settings);
		TweechaUtils.setBackground(this);

		// This order fixes the pages: 0 retweets, 1 user, 2 app, 3 text.
		_sections = new String[][] {
				{ MuteData.MuteCategory.retwees.name(), getString(R.string.twitter_who_retweeted) },
				{ MuteData.MuteCategory.user.name(), getString(R.string.label_user) },
				{ MuteData.MuteCategory.app.name(), getString(R.string.label_app) },
				{ MuteData.MuteCategory.text.name(), getString(R.string.label_text) } };
		
		// Create the adapter that will return a fragment for each mute
		// category.
		_sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		_viewPager = (ViewPager) findViewById(R.id.pager);
		_viewPager.setAdapter(_sectionsPagerAdapter);
		// The pager opens on page 1, the user category.
		_viewPager.setCurrentItem(1);

		LogUtilsAndroid.s_instance.outputStopwatchTotalEnd();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	// ------------------------------------------------------------
	
	public static class MuteSettingFragment extends Fragment {
		/**
		 * Argument keys filled in by SectionsPagerAdapter.getItem.
		 */
		public static final String ARG_SECTION_KEY = "section_key";
		public static final String ARG_SECTION_TITLE = "section_title";

		/**
		 * The category name, used as the key prefix for this page's entries.
		 */
		private String _category = null;
		private List<MuteData> _localItems = null;

		public MuteSettingFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_mute_settings,
					container, false);
			TweechaColorUtils.setBackgroundAndTextColorByIds(getActivity(), true,
					true, true, rootView);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Every fragment the pager creates has these arguments set.
			_category = getArguments().getString(ARG_SECTION_KEY);
			
			final View view = getView();
			final Button addButton = (Button) view.findViewById(R.id.addButton);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText text = (EditText) view
							.findViewById(R.id.muteEditText);
					String value = text.getText().toString();
					// Empty text is ignored, and so is text whose key already exists; otherwise
					// the field is cleared and the text is added as enabled.
					if (!StringUtils.isNullOrEmpty(value)) {
						if (((MuteSettingsActivity)getActivity()).getItems().get(
								_category + ":" + value) == null) {
							text.setText("");
							MuteData item = add(value, true);
							showData(item);
						}
					}
				}
			});
			ListView listView = (ListView) getView().findViewById(
					R.id.muteSettingListView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MuteData item = (MuteData) parent
							.getItemAtPosition(position);
					// A tap saves the same text with the opposite enabled flag; because the key is
					// the same, insertOrReplaceMute overwrites the existing row.
					item = add(item.getText(), !item.isEnabled());
					showData(item);
				}
			});
			registerForContextMenu(listView);
			listView.requestFocus();
			// Fills the list with nothing selected.
			showData(null);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(Menu.NONE, CONTEXT_ITEM_DELETE, Menu.NONE, getString(R.string.label_delete));
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			boolean ret = false;
			// Context item selections reach every attached fragment, so only the visible page
			// handles them; returning false lets the next fragment try.
			if (getUserVisibleHint() == false) {
				return ret;
			}
			
			ListView listView = (ListView) getView().findViewById(R.id.muteSettingListView);
			AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			switch (item.getItemId()) {
			case CONTEXT_ITEM_DELETE:
				// The item is captured as final for the confirm dialog callback.
				final MuteData muteItem = (MuteData) listView.getItemAtPosition(menuinfo.position);
				DialogUtils.showConfirm(getActivity(),
						getString(R.string.dialog_confirm_delete),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The entry is deleted and then the list is rebuilt with
									// nothing selected.
									delete(muteItem);
									showData(null);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									break;
								}
							}
						});
				break;
			default:
				DialogUtils.showNotImplementedToast(getActivity());
			}
			// Once the page is visible, any item id returns true.
			ret = true;
			return ret;
		}

		// --------------------------------------------------

		private void showData(MuteData item) {
			// The list and its adapter are rebuilt on every call. Adding the colon to the prefix
			// keeps a key such as "username:x" off a "user" page.
			_localItems = new ArrayList<MuteData>();
			for (MuteData data : ((MuteSettingsActivity)getActivity()).getItems().values()) {
				// An item is listed when its key starts with this page's category.
				if (data.getKey().startsWith(_category + ":")) {
					_localItems.add(data);
				}
			}

			ListView listView = (ListView) getView().findViewById(
					R.id.muteSettingListView);
			MuteSettingAdapter adapter = new MuteSettingAdapter(getActivity(),
					R.layout.row_mute_setting, _localItems);
			listView.setAdapter(adapter);
			// The given item is selected only when it is found in the rebuilt list.
			if (item != null) {
				int index = _localItems.indexOf(item);
				if (index >= 0) {
					listView.setSelection(index);
				}
			}
		}

		public MuteData add(String text, Boolean enabled) {
			// The row is stored in the database and the map under the same key from getKey.
			MuteData item = new MuteData(_category, text, enabled);
			TweechaSQLiteOpenHelper.getInstance(getActivity())
					.insertOrReplaceMute(item);
			((MuteSettingsActivity)getActivity()).getItems().put(item.getKey(), item);
			return item;
		}

		public void delete(MuteData item) {
			// The key is removed from both the database and the map.
			TweechaSQLiteOpenHelper.getInstance(getActivity()).deleteMute(
					item.getKey());
			((MuteSettingsActivity)getActivity()).getItems().remove(item.getKey());
		}
	}
	
	public static class MuteSettingAdapter extends
			ArrayAdapter<MuteData> {

		private int _layout;
		private List<MuteData> _items;
		private LayoutInflater _inflater;

		public MuteSettingAdapter(Context context, int textViewResourceId,
				List<MuteData> objects) {
			super(context, textViewResourceId, objects);
			_layout = textViewResourceId;
			// The adapter keeps its own reference to the list so that getView can read each row.
			_items = objects;
			_inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row: the checkbox shows the enabled state and the text view
			// shows the mute text.
			View view = _inflater.inflate(_layout, null);
			CheckBox cb = (CheckBox) view.findViewById(R.id.enableCheckBox);
			TextView tv = (TextView) view
					.findViewById(R.id.muteSettingTextView);
			cb.setChecked(_items.get(position).isEnabled());
			tv.setText(_items.get(position).getText());
			return view;
		}
	}

	/**
	 * This is an inner class, not a static one, because it reads the activity's _sections.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is created with the category and title of row number position.
			Fragment fragment = new MuteSettingFragment();
			Bundle args = new Bundle();
			args.putString(MuteSettingFragment.ARG_SECTION_KEY,
					_sections[position][0]);
			args.putString(MuteSettingFragment.ARG_SECTION_TITLE,
					_sections[position][1]);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// One page for each row of _sections, which is four.
			return _sections.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return _sections[position][1];
		}
	}

}
