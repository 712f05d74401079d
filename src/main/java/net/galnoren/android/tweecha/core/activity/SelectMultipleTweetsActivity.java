/*
 * Shows the given tweet ids in a list so the user can toggle several rows, highlighting each
 * chosen row, then turns the chosen items into a string of screen names and opens TweetActivity
 * with it as the starting text. onCreate reads the ids, the initially chosen id and the scroll
 * position from the launching intent and builds a TweetAdapter over them. onItemClick toggles ids
 * in _selectedItemIds, and onDataAssigned repaints rows from that list. The done button launches
 * the composer for a result, and onActivityResult hands its "key_status" extra back to this
 * activity's caller only on RESULT_OK.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.galnoren.android.log.LogUtilsAndroid;
import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.tweecha.core.adapter.TweetAdapter;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha.core.data.ColorLabelData;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;

public class SelectMultipleTweetsActivity extends ActionBarActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, TweetAdapter.TweetAdapterListener {

    // Request
    public static final int REQUEST_TWEET = 0x0001;

    // Intent
    public static final String INTENT_COLUMN_ID = "column_id";
    public static final String INTENT_ITEM_IDS = "item_ids";
    public static final String INTENT_SELECTED_ID = "selected_id";
    public static final String INTENT_LIST_POSITION = "list_position";
    public static final String INTENT_LIST_POSITION_Y = "list_position_y";
    public static final String INTENT_MUTED_ITEM_IDS = "muted_item_ids";

    // View
    private String _columnId = null;
    /**
     * Ids handed to the adapter in the order the caller gave them; on a fresh start _selectedId
     * becomes the first entry of the selection.
     */
    private ArrayList<String> _itemIds = null;
    private String _selectedId = null;
    /**
     * _position and _positionY feed setSelectionFromTop so the list opens at the caller's row and
     * pixel offset.
     */
    private int _position = 0;
    private int _positionY = 0;

    // Data
    private List<String> _selectedItemIds = new ArrayList<String>();
    /**
     * Screen names built on each done press. The set drops a repeated name, so two chosen tweets
     * by the same account yield one name, and its insertion order keeps names in the order the
     * rows were chosen.
     */
    private LinkedHashSet<String> _selectedNames = new LinkedHashSet<String>();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies into an ArrayList because putStringArrayList needs that type while the field is
        // declared as List.
        outState.putStringArrayList("_selectedItemIds", new ArrayList<String>(_selectedItemIds));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtilsAndroid.s_instance.outputStopwatchTotalBegin(true);
        TweechaCore.setTheme(this);
        super.onCreate(savedInstanceState);

        // Set exception handler
        ErrorReporter.setup(this);

        // Set content view
        AndroidUtils.setContentView(this, R.layout.activity_select_multiple_tweets, TweechaPrimeUtils.getIcon(this),
                true, TweechaPreference.isGpuRenderingForced(this));

        // Set background
        TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);

        // Title
        TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_select_multiple_tweets);

        // Set background
        TweechaUtils.setBackground(this);

        // Get parameters
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _columnId = extras.getString(INTENT_COLUMN_ID);
            _itemIds = extras.getStringArrayList(INTENT_ITEM_IDS);
            _selectedId = extras.getString(INTENT_SELECTED_ID);
            _position = extras.getInt(INTENT_LIST_POSITION);
            _positionY = extras.getInt(INTENT_LIST_POSITION_Y);
        } else if (savedInstanceState != null) {
            // For restart
            finish();
            return;
        }

        // Set timelines
        ListView listTimeline = (ListView) findViewById(R.id.mainListView);
        listTimeline.setOnItemClickListener(this);

        // Set actions
        ImageButton done = (ImageButton) findViewById(R.id.replyImageButton);
        ImageButton cancel = (ImageButton) findViewById(R.id.cancelImageButton);
        done.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Set data (a recreated screen keeps the rows the user toggled)
        if (savedInstanceState != null) {
            // The restored list replaces the initial one, so rows toggled before recreation stay
            // highlighted.
            _selectedItemIds = savedInstanceState.getStringArrayList("_selectedItemIds");
        } else {
            // On a fresh start the row the user came from begins selected.
            _selectedItemIds.add(_selectedId);
        }

        // Create adapter
        TwitterViewInfo.MuteTargetCategory category = TwitterViewInfo.getTimelineCategory(_columnId);
        TweetAdapter adapter = null;
        try {
            adapter = new TweetAdapter(this, TweechaCore.getAccount(this), R.layout.rowset_timeline,
                    TwitterViewInfo.ItemType.Timeline, _itemIds, category, this);
        } catch (Exception e) {
            // If the adapter cannot be built, the error is shown and the screen closes before any
            // adapter is attached.
            DialogUtils.showError(this, e, null);
            e.printStackTrace();
            finish();
            return;
        }
        listTimeline.setAdapter(adapter);
        listTimeline.setSelectionFromTop(_position, _positionY);

        // Output execution time
        LogUtilsAndroid.s_instance.outputStopwatchTotalEnd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String selectedId = (String) ((ListView) parent).getAdapter().getItem(position);
        // Only rows whose id contains the status or user type name can be toggled; taps on other
        // rows are ignored.
        if (selectedId.contains(TweetData.TweetDataType.status.name())
                || selectedId.contains(TweetData.TweetDataType.user.name())) {
            // Tapping a chosen row removes it and tapping an unchosen one appends it, so the list
            // keeps the order of selection.
            if (_selectedItemIds.contains(selectedId))
                _selectedItemIds.remove(selectedId);
            else
                _selectedItemIds.add(selectedId);

            // Repaints the tapped row at once rather than waiting for the adapter to rebind it.
            onDataAssigned(selectedId, view);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.cancelImageButton) {
            finish();
        } else if (viewId == R.id.replyImageButton) {
            // With nothing selected the done button does nothing.
            if (_selectedItemIds.size() > 0) {

                // Format names
                _selectedNames.clear();
                for (String selectedId : _selectedItemIds) {
                    _selectedNames.add(TweetDataCache.getAndShowError(this, selectedId).getScreenNameWithMark());
                }
                StringBuilder sb = new StringBuilder();
                for (String name : _selectedNames) {
                    // Each name is followed by one space, so names a and b give "a b " with a
                    // trailing space.
                    sb.append(name + " ");
                }

                // Go to edit
                String statusText = "" + sb.toString();
                Intent intent = new Intent(this, TweetActivity.class);
                intent.putExtra("tweet_texts", statusText);
                startActivityForResult(intent, REQUEST_TWEET);
            }

        } else {
            DialogUtils.showNotImplementedToast(this);
        }
    }

    @Override
    public void onDataAssigned(String id, View view) {
        // Zero clears the background, which matters because row views are reused: a row
        // highlighted for a chosen id loses the highlight when bound to an unchosen one.
        int backgroundResId = 0;

        // Change background
        if (_selectedItemIds.contains(id)) {
            String colorLabel = TweechaPreference.getBackgroundColorOfMe(this);
            // Chosen rows use the background resource for the user's own color label setting.
            backgroundResId = ColorLabelData.getBackgroundColorResourceId(colorLabel);
        }
        view.setBackgroundResource(backgroundResId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_TWEET:
            // A cancelled composer leaves this screen open with its selection kept.
            if (Activity.RESULT_OK == resultCode) {
                Intent intent = new Intent();
                // Passes the composer's status extra through unchanged to whoever started this
                // activity.
                intent.putExtra("key_status", data.getStringExtra("key_status"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }
}
