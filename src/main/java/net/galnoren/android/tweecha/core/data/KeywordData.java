package net.galnoren.android.tweecha.core.data;

/**
 * A saved keyword or hashtag (one row of the keywords table). category is "keywords" or
 * "hashtags"; hashtags are kept with their leading '#'.
 */
public class KeywordData {
	private final String _category;
	private final String _text;
	private boolean _isSelected = false;

	public KeywordData(String category, String text) {
		_category = category;
		_text = text;
	}

	/**
	 * category + ":" + text, the row's key.
	 */
	public String getKey() {
		return _category + ":" + _text;
	}

	public String getCategory() {
		return _category;
	}

	public String getText() {
		return _text;
	}

	public boolean isSelected() {
		return _isSelected;
	}

	public void setSelected(boolean value) {
		_isSelected = value;
	}
}
