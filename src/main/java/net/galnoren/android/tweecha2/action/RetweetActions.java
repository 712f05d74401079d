package net.galnoren.android.tweecha2.action;

/**
 * The callback of a retweet (AccountManager.retweet): its dialog is gone.
 */
public final class RetweetActions {
	private RetweetActions() {
	}

	public interface Listener {
		void onDialogDismissed();
	}
}
