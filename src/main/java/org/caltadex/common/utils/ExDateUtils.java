/*
 * Date helpers: format a date as "yyyy-MM-dd HH:mm:ss" in the default time zone, shift a date by
 * minutes, and read the current time.
 */
package org.caltadex.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class ExDateUtils {

	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static Date addMinute(Date date, int minutes) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Negative minutes move backwards, and Calendar carries across hours and days, so 23:50
		// plus 20 minutes gives 00:10 on the next day.
		calendar.add(Calendar.MINUTE, minutes);
		return calendar.getTime();
	}

	public static Date getSysDateTime() {
		return new Date();
	}
}
