package net.galnoren.android.tweecha2;

import net.galnoren.android.model.Account;
import net.galnoren.android.tweecha2.service.TweechaStreamingNotificationService;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;
import net.galnoren.android.twitter.TwitterFactoryHelper;

import twitter4j.TwitterStream;
import twitter4j.auth.AccessToken;

/**
 * The user stream of the current account, feeding a streaming service. Connected from connect
 * until disconnect, including while twitter4j (re)opens the connection.
 */
public class StreamConnection {
	private TwitterStream stream;

	/**
	 * The service is handed over again on connect (it is still being built here).
	 */
	public StreamConnection(TweechaStreamingNotificationService service) {
	}

	public synchronized boolean isConnected() {
		return stream != null;
	}

	/**
	 * Closes the stream; the service gets no more events.
	 */
	public synchronized void disconnect() {
		if (stream != null) {
			stream.clearListeners();
			stream.shutdown();
			stream = null;
		}
	}

	/**
	 * Opens the user stream of the current account with service as its listener; false when
	 * there is no account or the stream cannot be set up. Later failures reach the service's
	 * onException.
	 */
	public synchronized boolean connect(TweechaStreamingNotificationService service) {
		disconnect();
		final Account account = TwitterClientProvider.getCurrentAccount(service);
		if (account == null) {
			return false;
		}
		try {
			stream = TwitterFactoryHelper.createStream(service, AccountManager.getConsumerKey(service),
					AccountManager.getConsumerSecret(service),
					new AccessToken(account.getToken(), account.getTokenSecret(), account.getUserId()));
			stream.addListener(service);
			stream.user();
			return true;
		} catch (RuntimeException e) {
			stream = null;
			return false;
		}
	}
}
