package net.galnoren.android.util;

import android.content.Context;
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
}
