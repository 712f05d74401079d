/*
 * Binds drafts to rows of a given tweet layout. getView reuses or inflates a row and fills it from
 * the draft and from the single account passed in, which is shown as the author of every row.
 * Views that the layout lacks are skipped.
 */
package net.galnoren.android.tweecha2.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.galnoren.android.model.Account;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.model.DraftData;

/**
 * Draft and template rows in the tweet row layout: the account as the author, the text, and the
 * reply target ("> @name") when there is one.
 */
public class DraftAdapter extends ArrayAdapter<DraftData> {
	private final Activity activity;
	private final Account account;
	private final int layout;

	public DraftAdapter(Activity activity, Account account, int layout, List<DraftData> drafts) {
		super(activity, layout, drafts);
		this.activity = activity;
		this.account = account;
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row keeps its old contents, so every text below is set on each call, including
		// an empty reply target.
		final View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(layout, parent, false);
		final DraftData draft = getItem(position);
		setText(row, R.id.nameTextView, account.getName());
		setText(row, R.id.screenNameTextView, "@" + account.getScreenName());
		setText(row, R.id.messageTextView, draft.getText());
		final String target = draft.getInReplyToScreenName();
		// A null or empty target clears the text; for example, target "bob" gives "> @bob".
		setText(row, R.id.additionTextView, target == null || target.length() == 0 ? "" : "> @" + target);
		final ImageView icon = (ImageView) row.findViewById(R.id.iconImageView);
		if (icon != null && account.getIcon() != null) {
			icon.setImageBitmap(account.getIcon());
		}
		return row;
	}

	/**
	 * Skips ids the layout lacks, so layouts without some of these views still bind.
	 */
	private static void setText(View row, int id, String text) {
		final TextView view = (TextView) row.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}
}
