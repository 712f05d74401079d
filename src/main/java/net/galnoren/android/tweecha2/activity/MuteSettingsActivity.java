/*
 * Edits mute rules in four pager tabs, covering who retweeted, user, app and text. Every tab is a
 * MuteSettingsFragment whose section key filters one shared TreeMap, obtained through DataStore,
 * by the key prefix "sectionKey:". Adding a value, toggling a row and deleting a row each write to
 * DataStore first and then to that map, after which refreshList rebuilds the tab's rows from the
 * map. Rows are shown by MuteSettingAdapter as a check box for the enabled flag next to the muted
 * value.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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

import net.galnoren.android.debug.ErrorLogger;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.model.MuteSetting;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.ThemeUtils;
import net.galnoren.util.StringUtils;

/**
 * ミュート設定のアクティビティクラスです。
 */
public class MuteSettingsActivity extends android.support.v7.app.AppCompatActivity {

    private SectionsPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Each row holds a kind name and a tab title, and the row order sets the tab order. The array
     * is filled in onCreate because the titles come from getString.
     */
    private String[][] sections = null;

    /**
     * ミュートキーをキー、ミュートモデルを値とするTreeMapです。
     * <br> このマップは、各フラグメントでも使用されます。
     */
    public TreeMap<String, MuteSetting> getMutes() {
        // Fragments read this map and also put into or remove from it after each DataStore write.
        return DataStore.getInstance(this).getMutes();
    }

    @Override
    public void onResume() {
        AccountManager.refreshTheme(this);

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ErrorLogger.Tracer.start(true);

        AccountManager.applyTheme(this);

        super.onCreate(savedInstanceState);

        AccountManager.setupLayout(this, R.layout.activity_mute_settings, R.string.title_activity_mute_settings);

        // Index 0 is retwees, 1 is user, 2 is app and 3 is text. The pager adapter reads column 0
        // as the section key and column 1 as the title.
        sections = new String[][] {

                { MuteSetting.Kind.retwees.name(), getString(R.string.twitter_who_retweeted) },

                { MuteSetting.Kind.user.name(), getString(R.string.label_user) },

                { MuteSetting.Kind.app.name(), getString(R.string.label_app) },

                { MuteSetting.Kind.text.name(), getString(R.string.label_text) }
        };

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // Index 1 opens the pager on the user tab.
        viewPager.setCurrentItem(1);

        ErrorLogger.Tracer.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * このアクティビティのUI実装を担うフラグメントです。
     */
    public static class MuteSettingsFragment extends Fragment {

        /**
         * Taken from the fragment arguments. It becomes the prefix of every key this tab creates
         * or lists.
         */
        private String sectionKey = null;
        private List<MuteSetting> mutes = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_mute_settings, container, false);

            ThemeUtils.apply(getActivity(), true, true, true, rootView, new int[0]);

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // These arguments are set by SectionsPagerAdapter.getItem for this tab's position.
            sectionKey = getArguments().getString("section_key");
            final View root = getView();

            // イベントリスナーを登録
            Button addButton = (Button) root.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EditText muteEditText = (EditText) root.findViewById(R.id.muteEditText);
                    String muteValue = muteEditText.getText().toString();

                    // Empty input is ignored, and so is a value whose key already exists. For
                    // example, value "foo" in the user tab checks the key "user:foo".
                    if (!StringUtils.isNullOrEmpty(muteValue)) {

                        MuteSettingsActivity activity = (MuteSettingsActivity) getActivity();

                        // 同一キーがミュート設定に存在しなければ
                        if (activity.getMutes().get(sectionKey + ":" + muteValue) == null) {

                            if (AccountManager.checkLogin(getActivity())) {

                                // The text box is cleared only when a mute is actually added,
                                // which is after the login check passes.
                                muteEditText.setText("");

                                // ミュートリストに追加する。
                                MuteSetting mute = addMute(muteValue, true);

                                // ミュート設定のリストをリフレッシュ
                                refreshList(mute);
                            }
                        }
                    }
                }
            });

            // ミュート設定のリスト
            ListView list = (ListView) getView().findViewById(R.id.muteSettingListView);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    MuteSetting mute = (MuteSetting) parent.getItemAtPosition(position);
                    // Toggling builds a new setting with the same value and the opposite flag.
                    // Because the key is the same, it replaces the old entry in both the store and
                    // the map.
                    MuteSetting updated = addMute(mute.getValue(), !mute.isEnabled());
                    refreshList(updated);
                }
            });

            registerForContextMenu(list);

            list.requestFocus();
            refreshList(null);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

            super.onCreateContextMenu(menu, view, menuInfo);

            // Every context menu in this fragment gets the Delete item with id 1.
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.label_delete));
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {

            // The pager keeps neighbouring fragments alive, and a context item is offered to each
            // fragment in turn. Returning false from the tabs the user cannot see lets the visible
            // tab handle the item.
            if (!getUserVisibleHint()) {

                return false;
            }

            ListView listView = (ListView) getView().findViewById(R.id.muteSettingListView);
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            switch (item.getItemId()) {

            case 1: {
                // The setting at the long-pressed row. It is deleted only when the user confirms
                // with the positive button.
                final MuteSetting mute = (MuteSetting) listView.getItemAtPosition(menuInfo.position);

                DialogHelper.showConfirm(getActivity(), getString(R.string.dialog_confirm_delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                if (DialogInterface.BUTTON_POSITIVE == which) {

                                    // ミュートデータから除去
                                    removeMute(mute);

                                    // リストをリフレッシュ
                                    refreshList(null);
                                }
                            }
                        });
            } break;

            default: {
                // 実装していない。
                DialogHelper.showNotImplemented(getActivity());
            } break;
            }

            return true;
        }

        /**
         * Rebuilds the rows from the map on every call, and TreeMap iteration keeps them sorted by
         * key. A row matches when its key starts with the section key.
         */
        private void refreshList(MuteSetting selectedItem) {

            // ミュート設定のリスト
            mutes = new ArrayList<MuteSetting>();

            MuteSettingsActivity activity = (MuteSettingsActivity) getActivity();

            // アクティビティからリストにミュートモデルを追加
            for (MuteSetting mute : activity.getMutes().values()) {
                // The colon is part of the prefix, so the section "user" matches keys such as
                // "user:foo".
                if (mute.getKey().startsWith(sectionKey + ":")) {
                    mutes.add(mute);
                }
            }

            // ミュート設定のリスト
            ListView listView = (ListView) getView().findViewById(R.id.muteSettingListView);
            // A new adapter over the new list is set on each refresh.
            listView.setAdapter(new MuteSettingAdapter(getActivity(), R.layout.row_mute_setting, mutes));

            if (selectedItem != null) {
                // After addMute, the map holds the very object that was returned, so indexOf finds
                // it and the list scrolls to the new or toggled row.
                int position = mutes.indexOf(selectedItem);
                if (position >= 0) {
                    listView.setSelection(position);
                }
            }
        }

        /**
         * The setting is saved to DataStore and then put in the map under its key. An existing key
         * is overwritten, which is how toggling works.
         */
        public MuteSetting addMute(String muteValue, Boolean enabled) {

            // ミュートモデルを生成してデータストアに保存。
            MuteSetting result = new MuteSetting(sectionKey, muteValue, enabled);
            DataStore.getInstance(getActivity()).saveMute(result);

            MuteSettingsActivity activity = (MuteSettingsActivity) getActivity();
            activity.getMutes().put(result.getKey(), result);

            return result;
        }

        /**
         * The setting is deleted from DataStore by key and then removed from the shared map, so
         * the next refreshList no longer shows it.
         */
        public void removeMute(MuteSetting mute) {

            // データストアから削除。
            DataStore.getInstance(getActivity()).deleteMute(mute.getKey());

            MuteSettingsActivity activity = (MuteSettingsActivity) getActivity();
            activity.getMutes().remove(mute.getKey());
        }
    }

    /**
     * An inner class, so it can read sections. getItem builds a fragment carrying its section key
     * and title, and FragmentPagerAdapter calls it only for positions that have no fragment yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment result = new MuteSettingsFragment();

            Bundle args = new Bundle();
            args.putString("section_key", sections[position][0]);
            args.putString("section_title", sections[position][1]);
            result.setArguments(args);

            return result;
        }

        @Override
        public int getCount() {
            return sections.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return sections[position][1];
        }
    }

    /**
     * Each call to getView inflates a new row. The row shows the setting's enabled flag in the
     * check box and its value in the text view.
     */
    public static class MuteSettingAdapter extends ArrayAdapter<MuteSetting> {

        private int layoutResource;
        private List<MuteSetting> items;
        private LayoutInflater inflater;

        public MuteSettingAdapter(Context context, int textViewResourceId, List<MuteSetting> objects) {

            super(context, textViewResourceId, objects);

            layoutResource = textViewResourceId;
            items = objects;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = inflater.inflate(layoutResource, null);

            CheckBox enableCheckBox = (CheckBox) view.findViewById(R.id.enableCheckBox);
            TextView valueTextView = (TextView) view.findViewById(R.id.muteSettingTextView);

            enableCheckBox.setChecked(items.get(position).isEnabled());
            valueTextView.setText(items.get(position).getValue());

            return view;
        }
    }
}
