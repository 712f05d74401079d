package net.galnoren.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.WindowManager;

import java.util.Locale;
import android.view.KeyEvent;
import android.view.Menu;

/**
 * Activity setup and device helpers of the core screens.
 */
public final class AndroidUtils {
	private AndroidUtils() {
	}

	/**
	 * Sets the layout, and shows icon in the action bar when showIcon is set. gpuForced turns on
	 * hardware acceleration for the window first.
	 */
	public static void setContentView(Activity activity, int layoutResId, Drawable icon, boolean showIcon,
			boolean gpuForced) {
		if (gpuForced) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		activity.setContentView(layoutResId);
		final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		if (showIcon && actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(icon);
		}
	}

	/**
	 * Whether the theme in force on context is a light one.
	 */
	public static boolean isLightTheme(Context context) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true)
				&& value.data != 0;
	}

	public static boolean isJapanese() {
		return "ja".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * The MENU key opens the submenu of itemId (the overflow of the screen); false when the event
	 * is not that key going up or there is no menu yet.
	 */
	public static boolean openMenuOnPressedMenuButton(Menu menu, KeyEvent event, int itemId) {
		if (menu == null || event.getKeyCode() != KeyEvent.KEYCODE_MENU) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			menu.performIdentifierAction(itemId, 0);
		}
		return true;
	}

	public static int dipToPixel(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
