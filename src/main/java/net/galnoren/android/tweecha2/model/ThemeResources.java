package net.galnoren.android.tweecha2.model;

import net.galnoren.android.tweecha.forjapan.R;

/**
 * The resources that change with the colour theme.
 */
public class ThemeResources {
	/** The search icon of the menus. */
	public final int searchIcon;

	public ThemeResources(boolean light) {
		searchIcon = light ? R.drawable.ic_search_light : R.drawable.ic_search_dark;
	}
}
