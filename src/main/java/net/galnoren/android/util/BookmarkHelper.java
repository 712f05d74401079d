/*
 * Asks the browser to add a bookmark for an address, using the address as the title too.
 */
package net.galnoren.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.galnoren.android.tweecha.forjapan.R;

/**
 * Hands an address to the browser's "add bookmark" (the insert of its bookmarks).
 */
public final class BookmarkHelper {
	private BookmarkHelper() {
	}

	public static void add(Context context, String url) {
		final Intent intent = new Intent(Intent.ACTION_INSERT, Uri.parse("content://browser/bookmarks"));
		intent.putExtra("title", url);
		intent.putExtra("url", url);
		// When nothing handles this insert, startActivity throws ActivityNotFoundException;
		// catching it shows a short toast and keeps the caller from crashing.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.info_application_not_found_for_this_action, Toast.LENGTH_SHORT).show();
		}
	}
}
