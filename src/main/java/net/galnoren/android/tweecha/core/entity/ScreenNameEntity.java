package net.galnoren.android.tweecha.core.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The screen names offered by the compose screen's @-completion (table screen_names).
 */
public final class ScreenNameEntity {
	private ScreenNameEntity() {
	}

	/**
	 * Stores names (without '@') as the newest; the two flags are kept as given.
	 */
	public static void insertOrReplace(SQLiteDatabase db, boolean flag1, boolean flag2, Set<String> names) {
		final long now = System.currentTimeMillis();
		for (String name : names) {
			final ContentValues values = new ContentValues();
			values.put("screen_name", name);
			values.put("flag1", flag1 ? 1 : 0);
			values.put("flag2", flag2 ? 1 : 0);
			values.put("updated_at", now);
			db.insertWithOnConflict("screen_names", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Names starting with match (any case), newest first; null or "" gives all.
	 */
	public static List<String> select(SQLiteDatabase db, String match) {
		final List<String> names = new ArrayList<String>();
		final boolean all = match == null || match.length() == 0;
		final Cursor c = db.query("screen_names", new String[] { "screen_name" },
				all ? null : "screen_name LIKE ? ESCAPE '\\'",
				all ? null : new String[] { match.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%" },
				null, null, "updated_at DESC, screen_name");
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
