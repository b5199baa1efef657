package com.jalderex.bts.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar-day arithmetic in the device's time zone.
 */
public class DateSupport {
    private static final double MILLIS_IN_ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Returns the start (00:00) of the day holding the given date.
     */
    public static Date getDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static boolean areEqualDays(Date date1, Date date2) {
        return getDate(date1).equals(getDate(date2));
    }

    /**
     * Whole calendar days from one date's day to the other's, negative when to is earlier; rounding
     * absorbs the 23 and 25 hour days of daylight saving changes.
     */
    public static int getSignedDaysBetweenDates(Date from, Date to) {
        return (int) Math.round((getDate(to).getTime() - getDate(from).getTime()) / MILLIS_IN_ONE_DAY);
    }

    /**
     * Returns 00:00 of the day after the given date.
     */
    public static Date getNextDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDate(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
