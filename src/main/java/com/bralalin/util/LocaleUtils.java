/*
 * Chooses Chinese or English presentation from the device default locale and formats timestamps
 * into localized date and time strings, with the formatting itself done by TimeUtils. One lazily
 * created instance is shared through getInstance, and release drops it so the next call builds a
 * new one.
 */
package com.bralalin.util;

import java.util.Locale;

public class LocaleUtils {
	
	public static final String[] MONTHS_EN = {"JAN.","FEB.","MAR.","APR.","MAY","JUN.","JUL.","AUG.","SEP.","OCT.","NOV.","DEC."};
	public static final String[] MONTHS_ZH = {"1月","2月","3月","4月","5月","6月","7月","8月","9月","10月","11月","12月"};
	
	/**
	 * Only zh_CN and plain zh pass through; every other default, including other Chinese regions,
	 * becomes Locale.ENGLISH.
	 */
	public Locale getLocale() {
		Locale locale = Locale.getDefault();
		if (locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE))
			return locale;
		else
			return Locale.ENGLISH;
	}
	
	public boolean isEnglish() {
		return !isChinese();
	}
	
	public boolean isChinese() {
		return getLocale().equals(Locale.CHINA) || getLocale().equals(Locale.CHINESE);
	}
	
	public String[] getMonths() {
		return isEnglish() ? MONTHS_EN : MONTHS_ZH;
	}
	
	private static LocaleUtils instance;
	private LocaleUtils() {}
	public static LocaleUtils getInstance() {
		if (instance == null)
			instance = new LocaleUtils();
		return instance;
	}
	
	public static void release() {
		instance = null;
	}
	
	public String timestampToDate(long ts) {
		String s;
		
		// The identity check works because every non-Chinese case returns the Locale.ENGLISH
		// constant itself.
		if (getLocale() == Locale.ENGLISH) {
			// A month of "03" parses to 3, which selects index 2 of MONTHS_EN.
			s = MONTHS_EN[Integer.valueOf(TimeUtils.timestampToDateString(ts, "MM")) - 1] + " " + TimeUtils.timestampToDateString(ts, "dd y");
		} else {
			s = TimeUtils.timestampToDateString(ts, "y年M月d日");
		}
		return s;
	}
	
	public String timestampToTime(long ts) {
		String s;
		
		if (getLocale() == Locale.ENGLISH) {
			if (TimeUtils.isAM(ts)) {
				s = "AM";
			} else {
				s = "PM";
			}
		} else {
			if (TimeUtils.isAM(ts)) {
				s = "上午";
			} else {
				s = "下午";
			}
		}
		return s + " " + TimeUtils.timestampToDateString(ts, "h:mm");
	}
}
