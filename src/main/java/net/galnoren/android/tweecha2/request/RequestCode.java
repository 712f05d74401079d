package net.galnoren.android.tweecha2.request;

/**
 * Request codes of the compose screen that are not plain literals there (its literals are 2 to
 * 11, so these keep clear of them; laevatein must stay 1, the screen's "case 1").
 */
public enum RequestCode {
	camera_permission(101), post_tweet_permission(102), laevatein(1);

	public final int code;

	RequestCode(int code) {
		this.code = code;
	}
}
