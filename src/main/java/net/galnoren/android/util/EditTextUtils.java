package net.galnoren.android.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Input field helpers of the tweecha2 screens.
 */
public final class EditTextUtils {
	private EditTextUtils() {
	}

	/**
	 * The entry of arrayResId at the spinner's selected position (the array lists the values in
	 * the order of the spinner's entries).
	 */
	public static String getSelectedValue(Context context, Spinner spinner, int arrayResId) {
		return context.getResources().getStringArray(arrayResId)[spinner.getSelectedItemPosition()];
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
