package net.galnoren.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import android.app.AlertDialog;

import net.galnoren.android.tweecha.forjapan.R;

/**
 * The tweecha2 screens' dialogs and toasts; the dialogs themselves are DialogUtils'.
 */
public final class DialogHelper {
	private DialogHelper() {
	}

	public static ProgressDialog showProgress(Context context, String message) {
		return DialogUtils.showProgress(context, message);
	}

	public static void dismiss(ProgressDialog dialog) {
		DialogUtils.dismiss(dialog);
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showErrorDialog(Context context, Exception e, String message) {
		DialogUtils.showError(context, e, message);
	}

	/**
	 * May be called from a worker thread: the dialog is shown from the main thread.
	 */
	public static void handleException(final Context context, final Exception e, final String message) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			DialogUtils.showError(context, e, message);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					DialogUtils.showError(context, e, message);
				}
			});
		}
	}

	public static void reportIssue(Activity activity, String className, String method, String message) {
		DialogUtils.showWarning(activity, className, method, message);
	}

	/**
	 * May be called from a worker thread, also with a context that is no activity: then a toast
	 * on the main thread.
	 */
	public static void showError(final Context context, final Exception e, final String message) {
		if (context instanceof Activity) {
			handleException(context, e, message);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showMessage(context, message == null ? String.valueOf(e.getMessage()) : message);
				}
			});
		}
	}

	/**
	 * An error dialog with message (null: a general one).
	 */
	public static void showError(Context context, String message) {
		new AlertDialog.Builder(context)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(message != null ? message : "An error occurred.")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * The listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static void showConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
		DialogUtils.showConfirm(context, message, listener);
	}

	/**
	 * The "not supported" toast.
	 */
	public static void showNotImplemented(Context context) {
		DialogUtils.showNotImplementedToast(context);
	}

	/**
	 * The help of a screen, titled with the screen's title.
	 */
	public static void showHelpDialog(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(activity.getTitle())
				.setMessage(R.string.help_select_rows)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
