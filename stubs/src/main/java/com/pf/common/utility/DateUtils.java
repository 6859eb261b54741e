// Replaces the maker's common library (com.pf.common.utility.DateUtils): calendar-day comparisons and date texts.
package com.pf.common.utility;

import android.text.format.DateFormat;

import com.pf.common.AppContext;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DateUtils {

    private DateUtils() {
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    /** Calendar days from b to a (positive when a is later). */
    public static long dayDiff(Date a, Date b) {
        return TimeUnit.MILLISECONDS.toDays(startOfDay(a) - startOfDay(b) + TimeUnit.HOURS.toMillis(12));
    }

    private static long startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The date in the user's format. */
    public static String formatDate(Date date) {
        return DateFormat.getDateFormat(AppContext.getContext()).format(date);
    }

    /** The time of day in the user's format (12 or 24 hours). */
    public static String formatTime(Date date) {
        return DateFormat.getTimeFormat(AppContext.getContext()).format(date);
    }
}
