package net.galnoren.android.tweecha2;

/**
 * Request codes of the image pager.
 */
public final class AppConstants {
	private AppConstants() {
	}

	public enum RequestCodes {
		download_permission(1);

		/**
		 * Fits in the 16 bits FragmentActivity allows.
		 */
		public final int code;

		RequestCodes(int code) {
			this.code = code;
		}
	}
}
