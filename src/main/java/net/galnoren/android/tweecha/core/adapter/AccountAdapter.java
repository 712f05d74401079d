/*
 * Shows accounts as list rows: getView reuses or inflates the row layout, takes the name, screen
 * name and icon from either item type, and bind writes them into the row's three views.
 */
package net.galnoren.android.tweecha.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.galnoren.android.model.Account;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.twitter.AccountData;

/**
 * Rows of the account lists of both versions: AccountData (core) or Account (tweecha2) items.
 */
public class AccountAdapter extends ArrayAdapter<Object> {
	private final int _rowLayout;

	/**
	 * The unchecked cast lets one adapter take a list of either item type; element types are not
	 * checked here.
	 */
	@SuppressWarnings("unchecked")
	public AccountAdapter(Context context, int rowLayout, List<?> accounts) {
		super(context, rowLayout, (List<Object>) accounts);
		_rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(_rowLayout, parent, false);
		final Object item = getItem(position);
		if (item instanceof AccountData) {
			final AccountData account = (AccountData) item;
			bind(row, account.getName(), account.getScreenName(), account.getIcon());
		} else {
			final Account account = (Account) item;
			bind(row, account.getName(), account.getScreenName(), account.getIcon());
		}
		return row;
	}

	private static void bind(View row, String name, String screenName, android.graphics.Bitmap icon) {
		((TextView) row.findViewById(R.id.accountNameTextView)).setText(name);
		((TextView) row.findViewById(R.id.accountScreenNameTextView)).setText("@" + screenName);
		((ImageView) row.findViewById(R.id.accountIconImageView)).setImageBitmap(icon);
	}
}
