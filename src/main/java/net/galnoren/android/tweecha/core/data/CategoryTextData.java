package net.galnoren.android.tweecha.core.data;

/**
 * A saved row keyed by its category and text (keywords, mutes).
 */
public abstract class CategoryTextData {
	private final String _category;
	private final String _text;

	CategoryTextData(String category, String text) {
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
}
