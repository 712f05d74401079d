/*
 * Lets the user pick several tweets from a column and quote their text in a new tweet. onCreate
 * rebuilds the column's list from the item keys passed in the intent, scrolls to the caller's
 * position and starts with the tapped item selected. Row taps toggle keys in selectedItems and
 * recolor the row through updateItemBackground. The reply button joins the selected tweets' texts
 * and opens TweetActivity. When that returns RESULT_OK, its key_status is passed back to the
 * caller and this screen closes.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.galnoren.android.debug.ErrorLogger;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.TimelineLoader;
import net.galnoren.android.tweecha2.adapter.TimelineAdapter;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.tweecha2.model.ThemeResources;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

public class SelectMultipleTweetsActivity extends android.support.v7.app.AppCompatActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener, TimelineAdapter.SelectionListener
{

	private String columnId = null;
	/**
	 * Keys of the column's items in list order, taken from the item_ids extra.
	 */
	private ArrayList<String> itemIds = null;
	private String selectedId = null;
	private int listPosition = 0;
	private int listPositionY = 0;
	/**
	 * Selected keys in the order they were picked; onCreate adds the initially selected id first.
	 */
	private List<String> selectedItems = new ArrayList<String>();
	/**
	 * Texts of the selected items; being a set, identical texts are sent once, in first-selected
	 * order.
	 */
	private LinkedHashSet<String> selectedTexts = new LinkedHashSet<String>();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		AccountManager.refreshTheme(this);
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        ErrorLogger.Tracer.start(true);
		AccountManager.applyTheme(this);
        super.onCreate(savedInstanceState);

        AccountManager.setupLayout(this, R.layout.activity_select_multiple_tweets, R.string.title_activity_select_multiple_tweets);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			this.columnId = bundle.getString("column_id");
			this.itemIds = bundle.getStringArrayList("item_ids");
			this.selectedId = bundle.getString("selected_id");
			this.listPosition = bundle.getInt("list_position");
			this.listPositionY = bundle.getInt("list_position_y");
		} else if (savedInstanceState != null) {
            finish();
            return;
		}

        // リスト（初期化開始）
        ListView mainListView = (ListView)findViewById(R.id.mainListView);
        mainListView.setOnItemClickListener(this);

        // ボタン（初期化開始）
        ImageButton replyButton = (ImageButton)findViewById(R.id.replyImageButton);
        ImageButton cancelButton = (ImageButton)findViewById(R.id.cancelImageButton);
        replyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // 選択中アイテム初期化
        this.selectedItems.add(this.selectedId);

		TimelineLoader.TimelineFunction timelineFunction = TimelineLoader.getFunction(this.columnId);
		TimelineAdapter adapter = null;
        try {
            // The activity passes itself as the adapter's SelectionListener, whose
            // updateItemBackground it implements below.
            adapter = new TimelineAdapter(this, TwitterClientProvider.getCurrentAccount(this), R.layout.rowset_timeline, TimelineLoader.TimelineType.Timeline, this.itemIds, timelineFunction, this);
        } catch (Exception ex){
            DialogHelper.showErrorDialog(this, ex, null);
            ex.printStackTrace();
            finish();
            return;
        }

        mainListView.setAdapter(adapter);
        // Restores the caller's scroll state: the same row at the same pixel offset from the top.
        mainListView.setSelectionFromTop( this.listPosition, this.listPositionY );
        ErrorLogger.Tracer.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView lv = (ListView)parent;
        String key = (String)lv.getAdapter().getItem(position);

        // Only keys containing the status or user kind name are toggled; other rows ignore taps.
        // Tapping a selected key removes it, and tapping it again adds it back at the end.
        if (key.contains(NotificationItem.StatusKind.status.name()) || key.contains(NotificationItem.StatusKind.user.name())) {

            if(this.selectedItems.contains(key))
                this.selectedItems.remove(key);
            else
                this.selectedItems.add(key);
            this.updateItemBackground(key, view);
         }
	}

    @Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.replyImageButton:
            // Does nothing while the selection is empty. For example, items with texts "hi" and
            // "yo", selected in that order, give "hi yo " with a trailing space.
            if(0 < this.selectedItems.size()) {
                this.selectedTexts.clear();

                for(String key : this.selectedItems) {
                    NotificationItem item = TweetRepository.find(this, key);
                    this.selectedTexts.add(item.getText());
                }

                StringBuilder sb = new StringBuilder();
                for(String text : this.selectedTexts) {
                    sb.append(text + " ");
                }

                String tweetTexts = sb.toString();

				Intent tweetIntent = new Intent(this, TweetActivity.class);
				tweetIntent.putExtra("tweet_texts", tweetTexts);
				// Request code 1 is the one matched in onActivityResult.
				startActivityForResult(tweetIntent, 1);
            }
			break;
		case R.id.cancelImageButton:
			this.finish();
			break;
		default:
			// Any other clicked view opens the help dialog.
			DialogHelper.showHelpDialog(this);
			break;
		}
	}

    @Override
    public void updateItemBackground(String itemKey, View view){
        // Resource 0 clears the background of unselected rows; selected rows get the current
        // theme's selected background.
        int background = 0;
        if(this.selectedItems.contains(itemKey)){
            background = ThemeResources.getSelectedBackground(Preferences.getTheme(this));
        }
        view.setBackgroundResource(background);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case 1:
            // Activityからの復帰
            if (RESULT_OK == resultCode) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("key_status", intent.getStringExtra("key_status"));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            break;
        default:
            break;
        }
    }

}
