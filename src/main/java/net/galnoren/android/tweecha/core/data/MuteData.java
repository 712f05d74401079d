package net.galnoren.android.tweecha.core.data;

/**
 * A mute rule of the core screens: a category and its text, on or off. Stored in the mutes table
 * that the tweecha2 MuteSetting rows share (kind = category, value = text).
 */
public class MuteData {
	/**
	 * The categories; their names are stored in the keys ("retwees" as spelled).
	 */
	public static enum MuteCategory {
		retwees, user, app, text
	}

	private final String _category;
	private final String _text;
	private final boolean _enabled;

	public MuteData(String category, String text, Boolean enabled) {
		_category = category;
		_text = text;
		_enabled = enabled;
	}

	/**
	 * category + ":" + text.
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

	public boolean isEnabled() {
		return _enabled;
	}
}
