package net.galnoren.android.tweecha.core.data;

/**
 * A mute rule of the core screens: a category and its text, on or off. Stored in the mutes table
 * that the tweecha2 MuteSetting rows share (kind = category, value = text).
 */
public class MuteData extends CategoryTextData {
	/**
	 * The categories; their names are stored in the keys ("retwees" as spelled).
	 */
	public static enum MuteCategory {
		retwees, user, app, text
	}

	private final boolean _enabled;

	public MuteData(String category, String text, Boolean enabled) {
		super(category, text);
		_enabled = enabled;
	}

	public boolean isEnabled() {
		return _enabled;
	}
}
