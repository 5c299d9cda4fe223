package com.ixvidex.mechat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times are milliseconds since 1970. The server exchanges them as "yyyy-MM-dd HH:mm:ss" in UTC;
 * everything shown on screen is in the local time zone.
 */
public class DateTime {

	public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final String SIMPLE_FORMAT = "yyyy-MM-dd";

	public DateTime() {
	}

	public long getNow() {
		return System.currentTimeMillis();
	}

	private static SimpleDateFormat getUtcFormat() {
		SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String format(String sFormat, long iTime) {
		return new SimpleDateFormat(sFormat, Locale.getDefault()).format(new Date(iTime));
	}

	/**
	 * The server form of a time, e.g. 0 gives "1970-01-01 00:00:00".
	 */
	public String parseDateTime(long iTime) {
		return getUtcFormat().format(new Date(iTime));
	}

	public long DateTimeEventParseUtc(String sTime) throws ParseException {
		return getUtcFormat().parse(sTime).getTime();
	}

	/**
	 * Date and time of a picture or an event.
	 */
	public String parseDateTimePic(long iTime) {
		return format("yyyy-MM-dd HH:mm", iTime);
	}

	/**
	 * Chat date line: the time alone for today, the date added for other days and the year for
	 * other years.
	 */
	public String parseDateTimeForChat(long iTime) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(iTime);
		if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
			return format("yyyy-MM-dd HH:mm", iTime);
		}
		if (now.get(Calendar.DAY_OF_YEAR) != time.get(Calendar.DAY_OF_YEAR)) {
			return format("MM-dd HH:mm", iTime);
		}
		return format("HH:mm", iTime);
	}

	/**
	 * Time of day, "HH:mm".
	 */
	public String Time(long iTime) {
		return format("HH:mm", iTime);
	}

	/**
	 * The birthday form the server also uses, e.g. "1980-01-01".
	 */
	public String DateSimple(long iTime) {
		return new SimpleDateFormat(SIMPLE_FORMAT, Locale.US).format(new Date(iTime));
	}

	public long DateParseSimple(String sDate) throws ParseException {
		return new SimpleDateFormat(SIMPLE_FORMAT, Locale.US).parse(sDate).getTime();
	}

	private static Calendar getCalendar(long iTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(iTime);
		return calendar;
	}

	public int GetYear(long iTime) {
		return getCalendar(iTime).get(Calendar.YEAR);
	}

	/**
	 * 1 to 12.
	 */
	public int GetMonth(long iTime) {
		return getCalendar(iTime).get(Calendar.MONTH) + 1;
	}

	public int GetDayOfMonth(long iTime) {
		return getCalendar(iTime).get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Days in a month, e.g. ("2016", "02") gives 29.
	 */
	public static int calDayByYearAndMonth(String sYear, String sMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, Integer.parseInt(sYear));
		calendar.set(Calendar.MONTH, Integer.parseInt(sMonth) - 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
