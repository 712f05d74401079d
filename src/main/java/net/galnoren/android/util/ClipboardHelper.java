/*
 * Puts a string on the system clipboard as plain text.
 */
package net.galnoren.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Text to the clipboard.
 */
public final class ClipboardHelper {
	private ClipboardHelper() {
	}

	/**
	 * The text also serves as the clip's label, and the new clip replaces the current one.
	 */
	public static void copy(Context context, String text) {
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(text, text));
	}
}
