package net.galnoren.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Restarts of a service through the AlarmManager: one pending start per service class.
 */
public final class AlarmScheduler {
	private AlarmScheduler() {
	}

	/**
	 * Starts serviceClass once, delay minutes from now; the system may put it off by up to
	 * delay * factor minutes more (to batch it with other alarms). Replaces a pending start.
	 */
	public static void schedule(Context context, int delay, double factor, Class<?> serviceClass) {
		final long delayMillis = delay * 60000L;
		final long triggerAt = System.currentTimeMillis() + delayMillis;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager(context).setWindow(AlarmManager.RTC_WAKEUP, triggerAt, (long) (delayMillis * factor),
					startIntent(context, serviceClass));
		} else {
			alarmManager(context).set(AlarmManager.RTC_WAKEUP, triggerAt, startIntent(context, serviceClass));
		}
	}

	/**
	 * Drops the pending start of serviceClass, if any.
	 */
	public static void cancel(Context context, Class<?> serviceClass) {
		alarmManager(context).cancel(startIntent(context, serviceClass));
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent startIntent(Context context, Class<?> serviceClass) {
		return PendingIntent.getService(context, 0, new Intent(context, serviceClass),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
