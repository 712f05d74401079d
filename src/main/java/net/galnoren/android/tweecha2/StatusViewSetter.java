package net.galnoren.android.tweecha2;

import android.app.Activity;
import android.widget.LinearLayout;

import net.galnoren.android.tweecha.core.TweetViewHolder;

/**
 * The views of a tweet row inside a layout (the compose screen's reply preview); the same ids
 * as the timeline rows.
 */
public class StatusViewSetter extends TweetViewHolder {
	public StatusViewSetter(Activity activity, LinearLayout row) {
		super(activity, row);
	}
}
