package net.galnoren.android.twitter;

import android.graphics.Bitmap;

import java.io.Serializable;

import twitter4j.User;

/**
 * A signed-in account of the core screens: its access token pair, its user and icon. The key is
 * the screen name, the value of the current-account preference.
 */
public class AccountData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _token;
	private final String _tokenSecret;
	private final User _user;
	private final transient Bitmap _icon;
	/**
	 * The icon's address (bigger size).
	 */
	public String _profileUrlBigger;

	public AccountData(String token, String tokenSecret, User user, Bitmap icon) {
		_token = token;
		_tokenSecret = tokenSecret;
		_user = user;
		_icon = icon;
		_profileUrlBigger = user.getBiggerProfileImageURL();
	}

	public String getKey() {
		return getScreenName();
	}

	public String getScreenName() {
		return _user.getScreenName();
	}

	public String getName() {
		return _user.getName();
	}

	public long getUserId() {
		return _user.getId();
	}

	public String getToken() {
		return _token;
	}

	public String getTokenSecret() {
		return _tokenSecret;
	}

	public User getUser() {
		return _user;
	}

	public Bitmap getIcon() {
		return _icon;
	}

	public String getDescription() {
		return _user.getDescription();
	}

	public String getLocation() {
		return _user.getLocation();
	}

	/**
	 * The website, null when there is none.
	 */
	public String getWebsite() {
		return _user.getURL();
	}

	/**
	 * The header image, null when there is none.
	 */
	public String getHeaderImageUrl() {
		return _user.getProfileBannerURL();
	}

	public boolean isProtected() {
		return _user.isProtected();
	}
}
