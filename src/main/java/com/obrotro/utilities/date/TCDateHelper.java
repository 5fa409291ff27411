/*
 * Formats and parses dates with fixed SimpleDateFormat patterns in the locale from TCSettings,
 * building a new formatter on each call. The parse methods print stack traces and return null when
 * parsing fails. getDateFromString tries the zoned pattern first and then the plain one.
 * daysBetween truncates both dates to midnight and counts day steps between them.
 * getShortDescriptiveDateString uses that count to label today and yesterday in German.
 */
package com.obrotro.utilities.date;

import com.obrotro.utilities.settings.TCSettings;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TCDateHelper {

	static String format = "yyyy-MM-dd HH:mm:ss zzz";
	static String alternativFormat = "yyyy-MM-dd HH:mm:ss";
	static String dateTimeString = "dd.MM.yyyy HH:mm";
	static String shortTime = "HH:mm";
	static String dayTimeString = "dd.MM. HH:mm";
	static String dateString = "dd.MM.yyyy";
	static String shortDateString = "dd.MM.yy";
	static String dayString = "yyyy-MM-dd";

	public static String getTimeString(Date date) {
		return new SimpleDateFormat(format, TCSettings.getInstance().getLocale()).format(date);
	}
	
	public static String getShortTimeString(Date date) {
		return new SimpleDateFormat(shortTime, TCSettings.getInstance().getLocale()).format(date);
	}
	
	public static String getDayTimeString(Date date) {
		return new SimpleDateFormat(dayTimeString, TCSettings.getInstance().getLocale()).format(date);
	}
	
	public static String getDateString(Date date) {
		return new SimpleDateFormat(dateString, TCSettings.getInstance().getLocale()).format(date);
	}
	
	public static String getDateTimeString(Date date) {
		return new SimpleDateFormat(dateTimeString, TCSettings.getInstance().getLocale()).format(date);
	}

	public static Date getDateFromString(String date_String) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, TCSettings.getInstance().getLocale());
		try {
			return sdf.parse(date_String);
		} catch (ParseException e) {
			// This is the fallback to the pattern without a zone, for strings such as "yyyy-MM-dd
			// HH:mm:ss" values that lack a zone suffix. If both patterns fail, the method returns
			// null.
			sdf = new SimpleDateFormat(alternativFormat, TCSettings.getInstance().getLocale());
			try {
				return sdf.parse(date_String);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return null;
	}
	
	public static Date getDayFromString(String date_String) {
		SimpleDateFormat sdf = new SimpleDateFormat(dayString, TCSettings.getInstance().getLocale());
		try {
			return sdf.parse(date_String);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Steps d1's midnight forward one day at a time until it reaches d2's midnight, so order
	 * matters: the result is 0 whenever d1 falls on or after d2's day. Because of the truncation,
	 * 23:59 to 00:01 of the next day counts as 1. The loop runs once per day of difference.
	 */
	public static long daysBetween(Date d1, Date d2) {
	    long count = 0;
	    Calendar cd1 = getDatePart(d1);
	    Calendar cd2 = getDatePart(d2);

	    while (cd1.before(cd2)) {
	        cd1.add(Calendar.DAY_OF_MONTH, 1);
	        count++;
	    }

	    return count;

	}
	
	public static Date stringToDate(String dateString, String format) {
		if (dateString==null) return null;
	    ParsePosition pos = new ParsePosition(0);
	    // Uses the default locale, not the settings locale, and the format parameter shadows the
	    // static field. A string that does not match yields null through ParsePosition instead of
	    // throwing.
	    SimpleDateFormat simpledateformat = new SimpleDateFormat(format);
	    return simpledateformat.parse(dateString, pos);
	}
	
	public static Calendar getDatePart(Date date) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    return cal;
	}

	public static String getTimeStringNoZZZ(Date date) {
		return new SimpleDateFormat(alternativFormat, TCSettings.getInstance().getLocale()).format(date);
	}

	public static String getShortDescriptiveDateString(Date date) {
		// A future date also gives 0 and reads as "Heute".
		int days = (int) daysBetween(date, new Date());
		switch(days){
			case 0: return "Heute";
			case 1: return "Gestern";
			default: return getShortDateString(date);
		}
	}
	
	private static String getShortDateString(Date date) {
		return new SimpleDateFormat(shortDateString, TCSettings.getInstance().getLocale()).format(date);
	}
}
