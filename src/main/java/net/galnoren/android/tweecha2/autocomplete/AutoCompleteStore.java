package net.galnoren.android.tweecha2.autocomplete;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.galnoren.android.tweecha.core.entity.ScreenNameEntity;

/**
 * Screen names for @-completion, in the screen_names table of the one database.
 */
public final class AutoCompleteStore {
	private AutoCompleteStore() {
	}

	/**
	 * Stores names (without '@'), the latest first in later finds; flag1 and flag2 are kept with
	 * each name as given, the way the core screens store them (ScreenNameEntity).
	 */
	public static void addAll(SQLiteDatabase db, boolean flag1, boolean flag2, Set<String> names) {
		ScreenNameEntity.insertOrReplace(db, flag1, flag2, names);
	}

	/**
	 * The names beginning with prefix (any case), latest first; all of them for null or "".
	 */
	public static List<String> find(SQLiteDatabase db, String prefix) {
		final boolean all = prefix == null || prefix.length() == 0;
		final Cursor c = db.query("screen_names", new String[] { "screen_name" },
				all ? null : "lower(substr(screen_name, 1, ?)) = lower(?)",
				all ? null : new String[] { String.valueOf(prefix.length()), prefix }, null, null,
				"updated_at DESC, screen_name");
		final List<String> names = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return names;
	}
}
