package net.galnoren.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Error, warning and confirmation dialogs, toasts and progress dialogs.
 */
public final class DialogUtils {
	private DialogUtils() {
	}

	/**
	 * Shows message, or the throwable's own message when message is null.
	 */
	public static Dialog showError(Context context, Throwable e, String message) {
		final String text = message != null ? message
				: e.getMessage() != null ? e.getMessage() : e.getClass().getName();
		return new AlertDialog.Builder(context)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showWarning2(Context context, String className, String method, String message) {
		new AlertDialog.Builder(context)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(className + "." + method + ": " + message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showNotImplementedToast(Context context) {
		Toast.makeText(context, "This operation is not supported.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static void showConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.show();
	}

	public static ProgressDialog showProgress(Context context, String message) {
		return ProgressDialog.show(context, null, message, true);
	}

	public static void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * A warning dialog: message, or the exception's own message when message is null.
	 */
	public static void showWarning(Context context, Exception e, String message) {
		final String text = message != null ? message
				: e == null ? "" : e.getMessage() != null ? e.getMessage() : e.getClass().getName();
		new AlertDialog.Builder(context)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showInfoToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showWarningToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * The exception's message, followed by message when that is set.
	 */
	public static void showWarningToast(Context context, Exception e, String message) {
		final String text = e == null ? "" : e.getMessage() != null ? e.getMessage() : e.getClass().getName();
		showWarningToast(context, message == null ? text : text + "\n" + message);
	}
}
