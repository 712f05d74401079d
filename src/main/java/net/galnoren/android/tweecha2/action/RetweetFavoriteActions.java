package net.galnoren.android.tweecha2.action;

/**
 * The callback of a retweet-and-like (AccountManager.retweetAndFavorite): true when both are
 * done.
 */
public final class RetweetFavoriteActions {
	private RetweetFavoriteActions() {
	}

	public interface Listener {
		void onRetweetStateChanged(boolean done);
	}
}
