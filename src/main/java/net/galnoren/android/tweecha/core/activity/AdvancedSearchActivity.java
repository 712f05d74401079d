/*
 * Builds an advanced Twitter search query from a form and returns it to the caller. The keyword
 * arrives in the keyword extra and is prefilled and selected. On Search, search() joins the typed
 * keyword, a lang: filter, a retweets token and one token per checked option with spaces, and
 * returns the string under the same extra with RESULT_OK. Cancel finishes without setting a
 * result.
 */
package net.galnoren.android.tweecha.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.tweecha.core.ErrorReporter;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.Arrays;
import net.galnoren.android.tweecha.core.util.TweechaColorUtils;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.android.util.ViewUtils;
import net.galnoren.util.StringUtils;
import net.galnoren.util.TwitterCoreUtils;

public class AdvancedSearchActivity extends ActionBarActivity
		implements View.OnClickListener {
	public static final String EXTRA_KEYWORD = "keyword";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		TweechaCore.setTheme(this);
		super.onCreate(savedInstanceState);

		ErrorReporter.setup(this);
		AndroidUtils.setContentView(this, R.layout.activity_advanced_search, TweechaPrimeUtils.getIcon(this), true,
				TweechaPreference.isGpuRenderingForced(this));
		TweechaColorUtils.setBackgroundAndTextColorByIds(this, true, true, this);
		TweechaPrimeUtils.setAppTitle(this, R.string.title_activity_advanced_search);
		TweechaUtils.setBackground(this);

		// ViewHolder looks up its views in its constructor, so it must be created after
		// setContentView and before setViews uses it.
		_viewHolder = new ViewHolder();
		setViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	/**
	 * Null until onCreate builds it; the click handler and search() read every view through it.
	 */
	public ViewHolder _viewHolder = null;
	/**
	 * Holds the form's views, fetched once so that search() and onClick need no repeated lookups.
	 */
	public class ViewHolder {
		public final EditText _keywordEditText;
		public final Spinner  _writtenInSpinner;
		public final Spinner  _retweetsSpinner;
		public final CheckBox _containingImagesCheckBox;
		public final CheckBox _containingLinksCheckBox;
		public final CheckBox _questionCheckBox;
		public final CheckBox _positiveCheckBox;
		public final CheckBox _negativeCheckBox;
		public final Button   _searchButton;
		public final Button   _cancelButton;
		public ViewHolder() {
			_keywordEditText	 		= (EditText)	findViewById(R.id.keywordEditText);
			_writtenInSpinner			= (Spinner)		findViewById(R.id.WirittenInSpinner);
			_retweetsSpinner			= (Spinner)		findViewById(R.id.RetweetsSpinner);
			_containingImagesCheckBox	= (CheckBox)	findViewById(R.id.ContainingImagesCheckBox);
			_containingLinksCheckBox	= (CheckBox)	findViewById(R.id.ContainingLinksCheckBox);
			_questionCheckBox			= (CheckBox)	findViewById(R.id.QuestionCheckBox);
			_positiveCheckBox			= (CheckBox)	findViewById(R.id.PositiveCheckBox);
			_negativeCheckBox			= (CheckBox)	findViewById(R.id.NegativeCheckBox);
			_searchButton		  		= (Button)	findViewById(R.id.searchButton);
			_cancelButton		  		= (Button)	findViewById(R.id.cancelButton);
		}
	}


	public void setViews() {
		_viewHolder._searchButton.setOnClickListener(this);
		_viewHolder._cancelButton.setOnClickListener(this);
		final String keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
		_viewHolder._keywordEditText.setText(keyword);
		// Selects the whole prefilled keyword so that typing replaces it.
		_viewHolder._keywordEditText.setSelection(0, keyword.length());
	}


	//--------------------------------------------------------------
	//	Event listeners
	//--------------------------------------------------------------

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();

		// Buttons are matched by comparing ids taken from the held views.
		if (viewId == _viewHolder._searchButton.getId()) { // Search button
			search();

		} else if (viewId == _viewHolder._cancelButton.getId()) { // Cancel button
			finish();

		} else {
			DialogUtils.showNotImplementedToast(this);
		}

	}

	public void search() {
		final List<String> words = new ArrayList<String>();

		// An empty spinner value adds no lang: token.
		final String writtenIn = ViewUtils.getSpinnerValue(this, _viewHolder._writtenInSpinner, R.array.written_in_value);
		final Arrays.SearchRetweetsValue searchRetweets = Arrays.SearchRetweetsValue.get(this, _viewHolder._retweetsSpinner);

		// keyword
		StringUtils.addIfNotEmpty(words, _viewHolder._keywordEditText.getText().toString());

		// written in
		if (StringUtils.isNotEmpty(writtenIn)) {
			words.add("lang:" + writtenIn);
		}
		// Retweets
		switch (searchRetweets) {
		case include_retweets:
			words.add(Arrays.SearchRetweetsValue.include_retweets._keyword);
			break;

		case exclude_retweets:
			words.add(Arrays.SearchRetweetsValue.exclude_retweets._keyword);
			break;

		default:
			// Any value other than the two handled ones stops the search with
			// IllegalStateException, so the retweets spinner must map to one of them.
			throw new IllegalStateException("Case not defined: "+searchRetweets.toString());
		}
		// containing images
		if (_viewHolder._containingImagesCheckBox.isChecked()) {
			words.add(TwitterCoreUtils.SearchOption.FilterImages._text);
		}
		// containing links
		if (_viewHolder._containingLinksCheckBox.isChecked()) {
			words.add(TwitterCoreUtils.SearchOption.FilterLinks._text);
		}
		// are you asked?
		if (_viewHolder._questionCheckBox.isChecked()) {
			words.add(TwitterCoreUtils.SearchOption.Question._text);
		}
		// Is it positive?
		if (_viewHolder._positiveCheckBox.isChecked()) {
			words.add(TwitterCoreUtils.SearchOption.Positive._text);
		}
		// Is it negative?
		if (_viewHolder._negativeCheckBox.isChecked()) {
			words.add(TwitterCoreUtils.SearchOption.Negative._text);
		}

		// For example, keyword cat with spinner value en, include_retweets and only the images box
		// checked gives cat, lang:en, the include_retweets keyword and the images filter text,
		// joined by single spaces; an empty keyword adds no element at all.
		final String keyword = StringUtils.join(words, " ");

		final Intent data = new Intent();
		data.putExtra(EXTRA_KEYWORD, keyword);
		setResult(RESULT_OK, data);

		finish();

	}

}
