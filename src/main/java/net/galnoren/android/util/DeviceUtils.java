package net.galnoren.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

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
}
