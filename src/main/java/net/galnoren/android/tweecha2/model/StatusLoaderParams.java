package net.galnoren.android.tweecha2.model;

import android.content.Context;

import net.galnoren.android.tweecha2.util.TwitterClientProvider;

import twitter4j.Twitter;

/**
 * A status id and the current account's client, for a loader.
 */
public class StatusLoaderParams {
	public final Context context;
	public final Twitter twitter;
	public final long statusId;

	public StatusLoaderParams(Context context, long statusId) {
		this.context = context;
		this.twitter = TwitterClientProvider.getSession(context).getTwitter();
		this.statusId = statusId;
	}
}
