/*
 * Lets the user pick saved keywords or hashtags and hands the chosen text back to the calling
 * activity as its result. On creation the activity loads all saved entries from the SQLite helper
 * into one shared ordered map and shows two pager pages, one per category. Each page filters that
 * map into its own list, adds and deletes entries in both the database and the map, and keeps its
 * checkboxes in step with the other page through the static pager adapter. Finishing goes through
 * execute, which joins the selected entries of both pages into one space-separated string.
 */
package net.galnoren.android.tweecha.core.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.LinkedHashMap;
import java.util.List;

import net.galnoren.android.log.LogUtilsAndroid;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.data.KeywordData;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.util.StringUtils;

public class KeywordsActivity extends ActionBarActivity {

    /**
     * Static so the static nested KeywordFragment can reach both pages through it; each onCreate
     * replaces it with a new adapter bound to the current activity's fragment manager, and
     * onDestroy lets go of it.
     */
    private static SectionsPagerAdapter s_sectionsPagerAdapter;

    /**
     * Set in onCreate and read by onDestroy and by SectionsPagerAdapter.instantiateItem, so it
     * must exist before any fragment asks the adapter for a page.
     */
    private ViewPager _viewPager;

    /**
     * Each row is {category key, page title}; the row index is the page position, so index 1 must
     * stay "hashtags" for setCurrentItem(1) in onCreate.
     */
    private String[][] _sections = null;

    /**
     * Shared by both pages; each page reads it by key prefix, and add swaps in a whole new map
     * through setItems, so callers must not hold on to an old reference.
     */
    private LinkedHashMap<String, KeywordData> _items = new LinkedHashMap<String, KeywordData>();
    public LinkedHashMap<String, KeywordData> getItems() {
        return _items;
    }
    public void setItems(LinkedHashMap<String, KeywordData> value) {
        _items = value;
    }


    /**
     * True only when the launching intent's "category" extra equals "hashtags"; it changes the
     * load query, the opening page, the "#" prefixing in execute and whether the search-now box is
     * shown.
     */
    private boolean _isHashtagMode = false;
    public boolean isHashtagMode() {
        return _isHashtagMode;
    }

    /**
     * Starts from the stored preference and is sent back as "search_now"; the checkbox changes it
     * only for this screen.
     */
    private boolean _searchesKeywordNow = false;
    public boolean searchesKeywordNow() {
        return _searchesKeywordNow;
    }
    public void setSearchesKeywordNow(boolean value) {
        _searchesKeywordNow = value;
    }


    /**
     * Used as the item id of the single Delete entry, which onContextItemSelected matches on.
     */
    public static final int CONTEXT_ITEM_DELETE = Menu.FIRST;

    public KeywordsActivity() {
        super();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtilsAndroid.s_instance.outputStopwatchTotalBegin(true);

        // Applied before super.onCreate so that the views built afterwards use this theme.
        TweechaCore.setTheme(this);

        super.onCreate(savedInstanceState);

        //エラーレポートを送信する
        ErrorReporter.setup(this);

        AndroidUtils.setContentView(this, R.layout.activity_keywords, TweechaPrimeUtils.getIcon(this), true, TweechaPreference.isGpuRenderingForced(this));
        TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);

        TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_keywords);

        //背景を変更する
        TweechaUtils.setBackground(this);

        // Read before the fragments exist so their search-now boxes can start from it.
        _searchesKeywordNow = TweechaPreference.searchesKeywordNow(this);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String category = bundle.getString("category");
            if ("hashtags".equals(category))
                _isHashtagMode = true;
        }

        TweechaSQLiteOpenHelper.getInstance(this).selectKeyword(_items, _isHashtagMode);

        // Must be filled before the adapter is attached below, since getCount and getItem read it.
        _sections = new String[][] {
                { "keywords", getString(R.string.label_keywords) },
                { "hashtags", getString(R.string.label_hashtags) },
        };

        s_sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        _viewPager = (ViewPager) findViewById(R.id.pager);
        _viewPager.setAdapter(s_sectionsPagerAdapter);


        // Opens on the hashtags page; otherwise the pager stays at page 0, the keywords page.
        if (_isHashtagMode)
            _viewPager.setCurrentItem(1);


        LogUtilsAndroid.s_instance.outputStopwatchTotalEnd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter holds this activity; a newer screen's adapter is left in place.
        if (s_sectionsPagerAdapter == _viewPager.getAdapter()) {
            s_sectionsPagerAdapter = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the menu be shown.
        return true;
    }



    /**
     * Builds the result from the selected entries of both pages and closes the screen. Each page
     * is fetched through the adapter; if a page has not yet built its list, the method returns
     * without finishing. Example in hashtag mode with "foo" and "#bar" selected: the builder holds
     * " #foo #bar", and substring(1) drops the leading space to give "#foo #bar". With nothing
     * selected it finishes without calling setResult.
     */
    public void execute() {
        StringBuilder sb = new StringBuilder();

    	for (int j = 0; j < s_sectionsPagerAdapter.getCount(); j++) {
    		KeywordFragment fragment = (KeywordFragment)s_sectionsPagerAdapter.instantiateItem(j);

	    	List<KeywordData> items = fragment._localItems;
	    	if (items == null)
	    		return;

            for (KeywordData item : items) {
                if (item.isSelected()) {
                    // The "#" prefix depends on the activity's mode, not on the page, so in
                    // hashtag mode selected entries from the keywords page are prefixed too.
                    sb.append(" " + ((_isHashtagMode && !item.getText().startsWith("#")) ? "#" : "")
                              + item.getText());
                }
            }
    	}

        if (sb.length() <= 0) {
            finish();
        }
        else {
            String keyword = sb.toString().substring(1);

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("keyword", keyword);
            bundle.putBoolean("search_now", _searchesKeywordNow);
            intent.putExtras(bundle);

            setResult(RESULT_OK, intent);

            finish();
        }
    }





    //
    // アダプター
    //

    public static class KeywordAdapter extends ArrayAdapter<KeywordData> {
        /**
         * Layout resource inflated for every row.
         */
        private int _layout = 0;
        private List<KeywordData> _items;
        private LayoutInflater _inflater;

        public KeywordAdapter(Context context, int resource, List<KeywordData> objects) {
            super(context, resource, objects);
            _layout = resource;
            _items = objects;
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            view = _inflater.inflate(_layout, null);

            CheckBox checkBox = (CheckBox)view.findViewById(R.id.enableCheckBox);
            TextView textView = (TextView)view.findViewById(R.id.keywordTextView);

            checkBox.setChecked(_items.get(position).isSelected());
            textView.setText(_items.get(position).getText());

            return view;
        }
    }



    //
    // フラグメント
    //

    public static class KeywordFragment extends Fragment {

        /**
         * Argument key for the category string, "keywords" or "hashtags", which becomes _category
         * and the key prefix used to filter the shared map.
         */
        public static final String ARG_SECTION_KEY = "section_key";
        public static final String ARG_SECTION_TITLE = "section_title";

        private String _category = null;
        /**
         * Null until showData first runs in onActivityCreated; execute treats null as a page not
         * ready.
         */
        private List<KeywordData> _localItems = null;

        public KeywordFragment() {
        	super();
        }


    	/**
    	 * Needs the fragment's view to exist, since it looks the box up in getView().
    	 */
    	public void setMultipleSelection(boolean value) {
        	CheckBox checkBox = (CheckBox)getView().findViewById(R.id.multipleSelectionCheckBox);
        	checkBox.setChecked(value);
    	}

    	public void setSearchesKeywordNow(boolean value) {
        	CheckBox checkBox = (CheckBox)getView().findViewById(R.id.searchNowCheckBox);
        	checkBox.setChecked(value);
    	}


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_keywords, container, false);
        	TweechaColorUtils.setBackgroundAndTextColorByIds(getActivity(), true, true, true, view);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            _category = getArguments().getString(ARG_SECTION_KEY);

            final View view = getView();


            //
            // 追加ボタンの追加
            //

            Button button = (Button)view.findViewById(R.id.addButton);
            button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editText = (EditText)view.findViewById(R.id.keywordEditText);
					String keyword = editText.getText().toString();
					// Empty input is ignored and the text field is left as it is.
					if (StringUtils.isNullOrEmpty(keyword))
						return;

					//重複を許可しない
			    	KeywordData keywordData = ((KeywordsActivity)getActivity()).getItems().get(_category + ":" + keyword);
					// An entry whose key is already in the map is not added again, and the typed
					// text stays in the field.
					if (keywordData != null)
						return;

					editText.setText("");

					// New entries start selected, and showData then scrolls the list to them.
					KeywordData data = add(keyword, true);
					showData(data);
				}
            });


			//
            // OKボタンの追加
            //

            button = (Button)view.findViewById(R.id.okButton);
            button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((KeywordsActivity)getActivity()).execute();
				}
            });


            //
            // 複数選択チェックボックス
            //

        	CheckBox checkBox = (CheckBox)view.findViewById(R.id.multipleSelectionCheckBox);
        	// Copies this box's state to the same box on every page, so both pages always share
        	// one multiple-selection setting.
        	checkBox.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			final boolean checked = ((CheckBox)v).isChecked();

			    	for (int j = 0; j < s_sectionsPagerAdapter.getCount(); j++) {
			    		KeywordFragment fragment = (KeywordFragment)s_sectionsPagerAdapter.instantiateItem(j);
    			    	fragment.setMultipleSelection(checked);
			    	}
        		}
        	});


        	//
        	// キーワード直接検索チェックボックス
        	//

        	checkBox = (CheckBox)view.findViewById(R.id.searchNowCheckBox);

        	// Hidden in hashtag mode; the flag is still returned by execute with its starting
        	// value.
        	if (((KeywordsActivity)getActivity()).isHashtagMode())
        		checkBox.setVisibility(View.GONE);
        	else {
            	checkBox.setChecked(((KeywordsActivity)getActivity()).searchesKeywordNow());
            	// Saves the choice on the activity, which execute returns, and mirrors it on both
            	// pages.
            	checkBox.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			final boolean checked = ((CheckBox)v).isChecked();
            			((KeywordsActivity)getActivity()).setSearchesKeywordNow(checked);

			    		for (int j = 0; j < s_sectionsPagerAdapter.getCount(); j++) {
			    			KeywordFragment fragment = (KeywordFragment)s_sectionsPagerAdapter.instantiateItem(j);
			    			fragment.setSearchesKeywordNow(checked);
			    		}
            		}
            	});
        	}


        	ListView listView = (ListView)getView().findViewById(R.id.keywordListView);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a row flips its selected flag and updates the row's checkbox in
                    // place without rebuilding the list.
                    KeywordData data = (KeywordData)parent.getItemAtPosition(position);
                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.enableCheckBox);
                    CheckBox multipleSelectionCheckBox = (CheckBox)getView().findViewById(R.id.multipleSelectionCheckBox);

                    data.setSelected(!data.isSelected());
                    checkBox.setChecked(data.isSelected());

                    // Without multiple selection, a single tap picks the entry and closes the
                    // screen at once.
                    if (!multipleSelectionCheckBox.isChecked()) {
                        ((KeywordsActivity)getActivity()).execute();
                    }
                }
            });


            //コンテキストメニュー
            registerForContextMenu(listView);

            listView.requestFocus();


            showData(null);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);

            menu.add(Menu.NONE, CONTEXT_ITEM_DELETE, Menu.NONE, getString(R.string.label_delete));
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Context item selections are offered to every fragment in the activity, and
            // FragmentPagerAdapter marks only the current page as user-visible; returning false
            // lets the visible page handle the item instead.
            if (!getUserVisibleHint())
                return false;

            ListView listView = (ListView)getView().findViewById(R.id.keywordListView);
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            switch (item.getItemId()) {
                case CONTEXT_ITEM_DELETE:
                    // The entry is captured now because the list can change before the user
                    // answers the dialog.
                    final KeywordData keyword = (KeywordData)listView.getItemAtPosition(menuInfo.position);
                    DialogUtils.showConfirm(getActivity(), getString(R.string.dialog_confirm_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Only the positive button deletes; any other button just closes the
                            // dialog.
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                delete(keyword);
                                showData(null);
                            }
                        }
                    });
                    break;

                default:
                    DialogUtils.showNotImplementedToast(getActivity());
                    break;
            }

            return true;
        }


        /**
         * Rebuilds this page's list from the activity's shared map, keeping the map's order. Items
         * belong to the page when their key starts with the category and ":".
         */
        private void showData(KeywordData activeItem) {
        	// A new list is made on every call, so the adapter below never shares a list with an
        	// earlier one.
        	_localItems = new ArrayList<KeywordData>();
        	for (KeywordData item : ((KeywordsActivity)getActivity()).getItems().values()) {
        		if (item.getKey().startsWith(_category + ":")) {
        			_localItems.add(item);
        		}
        	}


        	final ListView listView = (ListView)getView().findViewById(R.id.keywordListView);

        	KeywordAdapter adapter = new KeywordAdapter(
        			getActivity(),
        			R.layout.row_keyword,
        			_localItems);

        	listView.setAdapter(adapter);

            // Scrolls to the given entry when it is on this page; null or an entry not found
            // leaves the scroll position alone.
            if (activeItem != null) {
                final int i = _localItems.indexOf(activeItem);
                if (i >= 0) {
                    listView.setSelection(i);
                }
            }
        }


        /**
         * Stores a new entry in the database and the shared map and returns it. On the hashtags
         * page the text gets a leading "#" when it has none, so "cats" is stored as "#cats". The
         * caller must call showData to refresh the list.
         */
        public KeywordData add(String text, Boolean isSelected) {
            String key = ("hashtags".equals(_category) && !text.startsWith("#"))
                                ? "#" + text : text;

            KeywordData data = new KeywordData(_category, key);
            data.setSelected(isSelected);


            //DB更新
            TweechaSQLiteOpenHelper.getInstance(getActivity()).insertOrReplaceKeyword(data);

            //リスト更新
            LinkedHashMap<String, KeywordData> items = new LinkedHashMap<String, KeywordData>();
            LinkedHashMap<String, KeywordData> currentItems = ((KeywordsActivity)getActivity()).getItems();

            // The new entry is put first, and the existing entries follow in their old order, so
            // it appears at the top of its page's list.
            items.put(data.getKey(), data);
            for (KeywordData item : currentItems.values()) {
            	items.put(item.getKey(), item);
            }

            ((KeywordsActivity)getActivity()).setItems(items);


            return data;
        }

        /**
         * Removes the entry from the database and from the shared map by its key; the caller
         * refreshes the list with showData.
         */
        public void delete(KeywordData data) {
            //DB更新
            TweechaSQLiteOpenHelper.getInstance(getActivity()).deleteKeyword(data.getKey());

            //リスト更新
            ((KeywordsActivity)getActivity()).getItems().remove(data.getKey());
        }
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Not static, so each adapter reads the enclosing activity's _sections and _viewPager.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
        	Fragment fragment = new KeywordFragment();
        	Bundle args = new Bundle();
            args.putString(KeywordFragment.ARG_SECTION_KEY, _sections[position][0]);
            args.putString(KeywordFragment.ARG_SECTION_TITLE, _sections[position][1]);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return _sections.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return _sections[position][1];
        }

        /**
         * Returns the fragment already attached for the position, or has getItem create one, so
         * the page controllers can reach each other's fragments through the shared adapter.
         */
        public Fragment instantiateItem(int position) {
        	return (Fragment)super.instantiateItem(_viewPager, position);
        }
    }
}
