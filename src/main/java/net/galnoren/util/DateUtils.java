package net.galnoren.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting, and the "still within N units" check used for the last
 * verification time of an account.
 */
public final class DateUtils {
	private DateUtils() {
	}

	/**
	 * Returns null for a null or unparsable value.
	 */
	public static Date parse(String pattern, String value) {
		if (value == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * Milliseconds left until date plus amount units of calendarField (a Calendar field such as
	 * Calendar.MINUTE): zero or more while that moment is not past, negative after it.
	 */
	public static long compareWithin(Date date, int calendarField, int amount) {
		final Calendar limit = Calendar.getInstance();
		limit.setTime(date);
		limit.add(calendarField, amount);
		return limit.getTimeInMillis() - System.currentTimeMillis();
	}
}
