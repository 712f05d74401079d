package net.galnoren.android.tweecha2;

import android.app.Activity;
import android.widget.LinearLayout;

import net.galnoren.android.model.Account;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TweetData;

/**
 * Shows a stored item in a row of the tweecha2 screens (the compose screen's reply preview) with
 * the row binder of the timelines.
 */
public class StatusViewer {
	public enum ListType {
		Timeline
	}

	public enum ActionType {
		OtherFunction
	}

	private final TwitterViewInfo info;

	/**
	 * list is the list the row is in (null: none).
	 */
	public StatusViewer(Activity activity, Account account, Object list, LinearLayout row, StatusViewSetter setter,
			TweetData tweetData, ListType listType, ActionType actionType, int placeholderResId) {
		info = new TwitterViewInfo(activity,
				new AccountData(account.getToken(), account.getTokenSecret(), account.getUser(), account.getIcon()), list,
				row, setter, tweetData, TwitterViewInfo.ItemType.valueOf(listType.name()),
				TwitterViewInfo.MuteTargetCategory.valueOf(actionType.name()), placeholderResId);
	}

	public void show() {
		info.updateViews();
	}
}
