package net.galnoren.android.tweecha2.model;

import net.galnoren.android.tweecha.forjapan.R;

/**
 * The resources that change with the colour theme.
 */
public class ThemeResources {
	/** The search icon of the menus. */
	public final int searchIcon;

	/** The background of a selected row (a colour resource). */
	private final int selectedBackground;

	public ThemeResources(boolean light) {
		searchIcon = light ? R.drawable.ic_search_light : R.drawable.ic_search_dark;
		selectedBackground = light ? R.color.selected_row_light : R.color.selected_row_dark;
	}

	public static int getSelectedBackground(ThemeResources theme) {
		return theme.selectedBackground;
	}
}
