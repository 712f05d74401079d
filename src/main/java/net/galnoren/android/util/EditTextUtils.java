package net.galnoren.android.util;

import android.widget.EditText;

/**
 * EditText helpers.
 */
public final class EditTextUtils {
	private EditTextUtils() {
	}

	/**
	 * The whole text with value put in place of the selection (at the cursor when nothing is
	 * selected). The EditText itself is left as it is: the caller sets the returned text.
	 */
	public static String insertAtCursor(EditText editText, String value) {
		final String text = editText.getText().toString();
		int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
		int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
		start = Math.min(start, text.length());
		end = Math.min(end, text.length());
		return text.substring(0, start) + (value == null ? "" : value) + text.substring(end);
	}
}
