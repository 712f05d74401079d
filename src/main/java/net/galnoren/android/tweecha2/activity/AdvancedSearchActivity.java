/*
 * Builds an advanced search string from a form and returns it to the caller in the keyword extra.
 * The parts are added in order: keyword, lang:language, retweet-mode query, then one filter query
 * per ticked box. They are joined with single spaces. The keyword field starts with the keyword
 * passed in and is fully selected.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.util.EditTextUtils;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.helper.SearchOptions;
import net.galnoren.util.SearchFilters;
import net.galnoren.util.StringUtils;

/**
 * <p>TITLE :テキスト検索画面
 */
public class AdvancedSearchActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
	/**
	 * Created in onCreate after the layout is set, because its field initializers call
	 * findViewById.
	 */
	public SearchViews views = null;
	
	@Override
	public void onResume() {
		
		AccountManager.refreshTheme( this );
		super.onResume();
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		
		AccountManager.applyTheme( this );
		
		super.onCreate(savedInstanceState);
		
		AccountManager.setupLayout( this, R.layout.activity_advanced_search, R.string.title_activity_advanced_search );
		
		//ビュー
		this.views = new SearchViews();
		
		bindViews();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {


		return true;
	}
	
	/**
	 * 画面アタッチ
	 */
	public void bindViews() {
		
		views.searchButton.setOnClickListener( this );
		views.cancelButton.setOnClickListener( this );
		
		//キーワードを全選択
		String text = getIntent().getStringExtra( "keyword" );
		views.keywordEditText.setText( text );
		// Selecting 0 to length highlights the whole passed-in keyword, so typing replaces it.
		views.keywordEditText.setSelection( 0, text.length() );
	}
	
	/**
	 * テキスト検索画面のビューを集めたクラス
	 *
	 */
	public class SearchViews {
		/**
		 * These initializers run when SearchViews is constructed and look up views in the
		 * enclosing activity's current layout.
		 */
		public final EditText keywordEditText = (EditText)findViewById(R.id.keywordEditText);
		
		public final Spinner writtenInSpinner = (Spinner)findViewById(R.id.WirittenInSpinner);
		
		public final Spinner retweetsSpinner = (Spinner)findViewById(R.id.RetweetsSpinner);
		
		public final CheckBox imagesCheckBox = (CheckBox)findViewById(R.id.ContainingImagesCheckBox);
		
		public final CheckBox linksCheckBox = (CheckBox)findViewById(R.id.ContainingLinksCheckBox);
		
		public final CheckBox questionCheckBox = (CheckBox)findViewById(R.id.QuestionCheckBox);
		
		public final CheckBox positiveCheckBox = (CheckBox)findViewById(R.id.PositiveCheckBox);
		
		public final CheckBox negativeCheckBox = (CheckBox)findViewById(R.id.NegativeCheckBox);
		
		public final Button searchButton = (Button)findViewById(R.id.searchButton);
		public final Button cancelButton = (Button)findViewById(R.id.cancelButton);
	}
	
	@Override
	public void onClick( View view ) {
		
		final int id = view.getId();
		// Matches by the ids of the views held in SearchViews. Any other clicked view shows the
		// not-implemented dialog.
		if(id == views.searchButton.getId()) {
			submitSearch();
		}else if(id == views.cancelButton.getId()) {
			finish();
		}else {
			DialogHelper.showNotImplemented(this);
		}
	}

	public void submitSearch() {

		// The order of additions fixes the order of terms in the final query.
		List<String> seachQueries = new ArrayList<String>();
		//言語
		String language = EditTextUtils.getSelectedValue(
			this
			, views.writtenInSpinner
			, R.array.written_in_value
		);
		//ＲＴ設定を反映
		SearchOptions.RetweetMode retweetMode = SearchOptions.RetweetMode.fromSpinner(
			this
			, views.retweetsSpinner
		);
		//キーワード
		StringUtils.addIfNotEmpty(
			seachQueries
			, views.keywordEditText.
				getText().toString()
		);
		//言語追加
		if(StringUtils.isNotEmpty(language)) {
			// Example: language value "ja" adds the term "lang:ja".
			seachQueries.add("lang:" + language);
		}
		//ツイートモード反映
		switch(retweetMode) {
			//ＲＴを含まない
			case exclude_retweets:
				seachQueries.add(
					SearchOptions.RetweetMode.exclude_retweets.query
				);
				break;
			//ＲＴを含む
			case include_retweets:
				seachQueries.add(
					SearchOptions.RetweetMode.include_retweets.query
				);
				break;
				
			default:
				// Only the two handled modes are allowed. Any other value stops the search with an
				// exception.
				throw new IllegalStateException("Case not defined: " + retweetMode.toString());
		}
		//画像が必要
		if(views.imagesCheckBox.isChecked()) {
			seachQueries.add(SearchFilters.FilterType.FilterImages.query);
		}
		//リンク必要
		if(views.linksCheckBox.isChecked()) {
			seachQueries.add(SearchFilters.FilterType.FilterLinks.query);
		}
		//質問
		if(views.questionCheckBox.isChecked()) {
			seachQueries.add(SearchFilters.FilterType.Question.query);
		}
		//ポジティブ
		if(views.positiveCheckBox.isChecked()) {
			seachQueries.add(SearchFilters.FilterType.Positive.query);
		}
		//ネガティブ
		if(views.negativeCheckBox.isChecked()) {
			seachQueries.add(SearchFilters.FilterType.Negative.query);
		}
		// Example: keyword "cats", language "en" and exclude mode give "cats lang:en" followed by
		// the exclude-retweets query, separated by spaces.
		final String searchQuery = StringUtils.join(
			seachQueries, " "
		);
		//完了
		Intent intent = new Intent();
		intent.putExtra(
			"keyword"
			, searchQuery
		);
		// The caller receives RESULT_OK with the combined query under the keyword extra.
		setResult(
			RESULT_OK
			, intent
		);
		finish();
	}
}
