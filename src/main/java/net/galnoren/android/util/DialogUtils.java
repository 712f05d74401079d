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
		return alert(context, text);
	}

	public static void showWarning(Context context, String className, String method, String message) {
		alert(context, className + "." + method + ": " + message);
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
		alert(context, message != null ? message : messageOf(e));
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
		final String text = messageOf(e);
		showWarningToast(context, message == null ? text : text + "\n" + message);
	}

	public static void showInfo(Context context, String message) {
		alert(context, message);
	}

	public static void showWarning(Context context, String message) {
		alert(context, message);
	}

	public static void showErrorMessage(Context context, String message) {
		showWarning(context, message);
	}

	/**
	 * The alert dialog every error, warning and info here shows: message and an OK button.
	 */
	private static AlertDialog alert(Context context, String message) {
		return new AlertDialog.Builder(context)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * The exception's message, else its class name; "" for none.
	 */
	private static String messageOf(Exception e) {
		return e == null ? "" : e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}
}
