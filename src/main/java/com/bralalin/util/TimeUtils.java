/*
 * Date helpers built on Calendar and SimpleDateFormat in the default locale and time zone, plus
 * once-per-day and once-per-version event flags kept in the default SharedPreferences.
 */
package com.bralalin.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralalin.timecamera.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
	
	public static final String[] WEEK_OF_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
	
	public static final int[] DAYS_OF_MONTH = {31,28,31,30,31,30,31,31,30,31,30,31};
	public static final int[] DAYS_OF_LEAP_YEAR_MONTH = {31,29,31,30,31,30,31,31,30,31,30,31};
	/**
	 * These are the days before the first of each month in a non-leap year; March's 59 is 31 + 28.
	 */
	public static final int[] DAYS_SINCE_YEAR_BEGEN = {0,31,59,90,120,151,181,212,243,273,304,334};
	
	public static boolean isLeapYear(long ts) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ts);
		
		int year = calendar.get(Calendar.YEAR);
		
		return (year%4==0 && year%100!=0) || (year%400==0);
	}
	
	public static boolean isLeapYear(int year) {
		// This is the Gregorian rule: 1900 is not a leap year because it divides by 100, while
		// 2000 is because it divides by 400.
		return (year%4==0 && year%100!=0) || (year%400==0);
	}
	
	public static long dateStringToTimestamp(String time, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		Date date = null;
		
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
			// A parse failure returns 0, the epoch.
			return 0;
		} catch (Exception e) {
			return 0;
		}
		
		return date.getTime();
	}
	
	public static String timeRangeToDateString(long ts, String format) {
		String result;
		
		// A ts of 0 marks an open-ended range and yields a fixed label instead of a date.
		if (ts==0) {
			result = "至今";
		} else {
			result = timestampToDateString(ts, format);		}
		return result;
	}
	
	public static String timestampToDateString(long ts, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		return sdf.format(new Date(ts));
	}
	
	public static boolean todayHasDoneThis(String event) {
		String key = generateEventKey(event);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		// A missing key reads as 0, which formats as the epoch day, so the first call returns
		// false.
		String day1 = timestampToDateString(sp.getLong(key, 0), "yyyyMMdd");
		String day2 = timestampToDateString(System.currentTimeMillis(), "yyyyMMdd");
		
		int lastDay = Integer.parseInt(day1);
		int today = Integer.parseInt(day2);
		
		// The current time is written on every call, so calling this both tests and records the
		// event; a second call on the same local day returns true.
		sp.edit().putLong(key, System.currentTimeMillis()).commit();
		
		return lastDay == today;
	}
	
	public static boolean thisVersionHasDoneThis(String event) {
		// Prefixing the app version makes the flag start false again after each version change:
		// the first call per version returns false, and later calls return true.
		String key = MyApplication.appVersion + "_" + generateEventKey(event);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		
		boolean result = sp.getBoolean(key, false);
		sp.edit().putBoolean(key, true).commit();
		
		return result;
	}
	
	static String generateEventKey(String event) {
		return event;
	}
	
	public static int calcDaysFromNow(long ts) {
		String today = timestampToDateString(System.currentTimeMillis(), "yyyy-MM-dd");
		// Both dates are parsed back to local midnight, so the result counts whole calendar days,
		// rounded as a daylight-saving change makes one day 23 or 25 hours; a future ts gives a
		// negative number.
		return (int)Math.round((dateStringToTimestamp(today, "yyyy-MM-dd")-dateStringToTimestamp(timestampToDateString(ts, "yyyy-MM-dd"), "yyyy-MM-dd"))/1000.0/24/3600);
	}
	
	public static boolean isAM(long ts) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ts);
		
		return calendar.get(Calendar.AM_PM)==Calendar.AM;
	}
	
	public static String getWeekOfDate(long ts) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ts);
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes this Sunday-first table.
		return WEEK_OF_DAYS[calendar.get(Calendar.DAY_OF_WEEK)-1];
	}

}
