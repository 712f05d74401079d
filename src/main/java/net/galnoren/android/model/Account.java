package net.galnoren.android.model;

import android.graphics.Bitmap;

import java.io.Serializable;

import twitter4j.User;

/**
 * A signed-in account of the tweecha2 screens: its access token pair, its user and icon. The key
 * is the screen name.
 */
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	private String token;
	private String tokenSecret;
	private User user;
	private transient Bitmap icon;
	/**
	 * The user's profile image URL (bigger size, set with the user).
	 */
	public String profileImageUrl;

	public Account(String token, String tokenSecret, User user, Bitmap icon) {
		update(token, tokenSecret, user, icon);
	}

	/**
	 * Replaces the token pair, the user and the icon in place.
	 */
	public void update(String token, String tokenSecret, User user, Bitmap icon) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.user = user;
		this.icon = icon;
		this.profileImageUrl = user.getBiggerProfileImageURL();
	}

	public String getKey() {
		return getScreenName();
	}

	public String getScreenName() {
		return user.getScreenName();
	}

	public long getUserId() {
		return user.getId();
	}

	public String getName() {
		return user.getName();
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public User getUser() {
		return user;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public String getDescription() {
		return user.getDescription();
	}

	public String getLocation() {
		return user.getLocation();
	}

	/**
	 * The website, null when there is none.
	 */
	public String getUrl() {
		return user.getURL();
	}

	/**
	 * The header image (twitter4j ends it with "/web"), null when there is none.
	 */
	public String getProfileBannerUrl() {
		return user.getProfileBannerURL();
	}
}
