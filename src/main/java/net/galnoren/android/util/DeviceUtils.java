package net.galnoren.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.content.Context;
import android.os.Build;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.util.Preferences;
import android.content.pm.PackageManager;

/**
 * Device and system helpers of the tweecha2 screens.
 */
public final class DeviceUtils {
	private DeviceUtils() {
	}

	/**
	 * Hands url to the browser (or whatever app takes it).
	 */
	public static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void showPopupMenu(Activity activity, View anchor, int menuResId, PopupMenu.OnMenuItemClickListener listener) {
		final PopupMenu popup = new PopupMenu(activity, anchor);
		popup.getMenuInflater().inflate(menuResId, popup.getMenu());
		popup.setOnMenuItemClickListener(listener);
		popup.show();
	}

	/**
	 * The MENU key opens the item itemId of menu (when there is a menu).
	 */
	public static boolean dispatchMenuKey(Menu menu, KeyEvent event, int itemId) {
		if (menu == null || event.getKeyCode() != KeyEvent.KEYCODE_MENU || event.getAction() != KeyEvent.ACTION_UP) {
			return false;
		}
		return menu.performIdentifierAction(itemId, 0);
	}

	/**
	 * The theme of the views inflated from now on.
	 */
	public static void applyTheme(Activity activity, int themeResId) {
		activity.setTheme(themeResId);
	}

	/**
	 * Whether the theme in force on context is a light one.
	 */
	public static boolean isLightTheme(Context context) {
		return AndroidUtils.isLightTheme(context);
	}

	/**
	 * The store page of this app.
	 */
	public static String getAppUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	/**
	 * Device, system and app version lines (for a support tweet).
	 */
	public static String getSystemInfo(Context context, String language) {
		String version = "?";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// keeps "?"
		}
		return Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE + " (API "
				+ Build.VERSION.SDK_INT + ")\n" + context.getPackageName() + " " + version + " [" + language + "]";
	}

	public static boolean isApiLevelAtLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	/**
	 * The hardware MENU key opens the menu item itemId (an overflow with a submenu).
	 */
	public static boolean handleMenuKey(Menu menu, KeyEvent event, int itemId) {
		if (menu == null || event.getKeyCode() != KeyEvent.KEYCODE_MENU) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			menu.performIdentifierAction(itemId, 0);
		}
		return true;
	}
}
