package net.galnoren.android.tweecha2.model;

/**
 * A mute rule of the tweecha2 screens: a kind and its value, on or off. Stored in the mutes table
 * that the core MuteData rows share.
 */
public class MuteSetting {
	/**
	 * The kinds; their names are stored in the keys ("retwees" as spelled).
	 */
	public static enum Kind {
		retwees, user, app, text
	}

	private final String kind;
	private final String value;
	private final boolean enabled;

	public MuteSetting(String kind, String value, Boolean enabled) {
		this.kind = kind;
		this.value = value;
		this.enabled = enabled;
	}

	/**
	 * kind + ":" + value.
	 */
	public String getKey() {
		return kind + ":" + value;
	}

	public String getKind() {
		return kind;
	}

	public String getValue() {
		return value;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
