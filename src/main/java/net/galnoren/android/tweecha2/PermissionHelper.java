package net.galnoren.android.tweecha2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions: granted ones go on at once, others are asked for and come back through
 * the activity's onRequestPermissionsResult with the request code.
 */
public final class PermissionHelper {
	public enum Permission {
		read_external_storage;

		/**
		 * The platform name; reading pictures has its own permission from Android 13 on.
		 */
		String getName() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
					: Manifest.permission.READ_EXTERNAL_STORAGE;
		}
	}

	public interface OnGrantedListener {
		void onGranted();
	}

	private PermissionHelper() {
	}

	public static void request(Activity activity, Permission permission, int requestCode, OnGrantedListener listener) {
		final String name = permission.getName();
		if (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED) {
			listener.onGranted();
		} else {
			ActivityCompat.requestPermissions(activity, new String[] { name }, requestCode);
		}
	}
}
