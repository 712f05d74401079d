package net.galnoren.android.tweecha.core.data;

import net.galnoren.android.tweecha.core.R;

/**
 * The colour labels of the settings (values of color_label_values) and their row backgrounds.
 */
public final class ColorLabelData {
	private ColorLabelData() {
	}

	/**
	 * The background resource of a label, 0 (no background) for "none" or an unknown label.
	 */
	public static int getBackgroundColorResourceId(String colorLabel) {
		if ("red".equals(colorLabel)) {
			return R.color.color_label_red;
		} else if ("green".equals(colorLabel)) {
			return R.color.color_label_green;
		} else if ("blue".equals(colorLabel)) {
			return R.color.color_label_blue;
		}
		return 0;
	}
}
