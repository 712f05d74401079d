package net.galnoren.android.tweecha2.action;

/**
 * The callback of a like or unlike (AccountManager.favorite).
 */
public final class FavoriteActions {
	private FavoriteActions() {
	}

	public interface Listener {
		void onFavoriteStateChanged(boolean favorited);
	}
}
