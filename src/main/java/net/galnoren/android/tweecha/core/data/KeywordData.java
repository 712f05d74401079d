package net.galnoren.android.tweecha.core.data;

/**
 * A saved keyword or hashtag (one row of the keywords table). category is "keywords" or
 * "hashtags"; hashtags are kept with their leading '#'.
 */
public class KeywordData extends CategoryTextData {
	private boolean _isSelected = false;

	public KeywordData(String category, String text) {
		super(category, text);
	}

	public boolean isSelected() {
		return _isSelected;
	}

	public void setSelected(boolean value) {
		_isSelected = value;
	}
}
