/*
 * Parses and formats date text with SimpleDateFormat in the server's default zone, and turns a
 * period name into a millisecond range in the user's personal time zone. The range code starts
 * from midnight of the current day, moves to the start of the period's unit, and shifts by the
 * last or next prefix. It then adds the unit's length to get an exclusive end, which is reported
 * minus one millisecond.
 */
package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Conversions between date text and milliseconds, and the time ranges of named periods.
 */
public class DateTime {

    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss"; // No I18N

    /** The date text (yyyy-MM-dd HH:mm:ss, or yyyy-MM-dd) as milliseconds. */
    public static long dateInLong(String date) throws ParseException {
        // Trimmed text of ten characters or fewer is read as a date only, which gives midnight of
        // that day; a null date still throws NullPointerException in the two-argument form.
        return dateInLong(date, date != null && date.trim().length() <= 10 ? "yyyy-MM-dd" : DEFAULT_FORMAT); // No I18N
    }

    /** The date text, read with the pattern in the server's time zone, as milliseconds. */
    public static long dateInLong(String date, String pattern) throws ParseException {
        // A new SimpleDateFormat is made per call because instances are not thread-safe; parse
        // stops once the pattern is matched, so trailing text after a full match is ignored.
        return new SimpleDateFormat(pattern).parse(date.trim()).getTime();
    }

    /** The time formatted with the pattern in the server's time zone. */
    public static String longdateToString(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new java.util.Date(time));
    }

    /** {@link #determine_From_To_Times(String, Long)} for the user of the current thread. */
    public static Hashtable determine_From_To_Times(String period) {
        return determine_From_To_Times(period, MDHThreadLocal.getUserId());
    }

    /**
     * The range of a named period in the user's time zone: "date1" is its first millisecond and
     * "date2" its last (both Long). Periods: today, yesterday, this/last/next_week,
     * this(current)/last/next_month, current/last_quater, this/last_year, last/next_&lt;n&gt;_days.
     * An unknown period gives 0 for both.
     */
    public static Hashtable determine_From_To_Times(String period, Long userId) {
        // Cleared to midnight first, so every range below begins on a day boundary in the user's
        // zone.
        Calendar from = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        int field = Calendar.DATE;
        int length = 1;
        String p = period == null ? "" : period.toLowerCase();
        if (p.equals("today")) { // No I18N
            // the day itself
        } else if (p.equals("yesterday")) { // No I18N
            from.add(Calendar.DATE, -1);
        } else if (p.endsWith("_week")) { // No I18N
            from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
            field = Calendar.WEEK_OF_YEAR;
            from.add(field, shift(p));
        } else if (p.endsWith("_month")) { // No I18N
            from.set(Calendar.DAY_OF_MONTH, 1);
            field = Calendar.MONTH;
            from.add(field, shift(p));
        } else if (p.endsWith("_quater") || p.endsWith("_quarter")) { // No I18N
            from.set(Calendar.DAY_OF_MONTH, 1);
            // Rounds the 0-based month down to its quarter start: month 7 gives 7 / 3 * 3 = 6, and
            // month 2 gives 0.
            from.set(Calendar.MONTH, from.get(Calendar.MONTH) / 3 * 3);
            field = Calendar.MONTH;
            length = 3;
            from.add(field, 3 * shift(p));
        } else if (p.endsWith("_year")) { // No I18N
            from.set(Calendar.DAY_OF_YEAR, 1);
            field = Calendar.YEAR;
            from.add(field, shift(p));
        } else if (p.matches("(last|next)_\\d+_days")) { // No I18N
            // For last_7_days the length is 7 and the start moves back 6 days, so the range is
            // today plus the six days before; next_7_days starts today and runs seven days.
            length = Integer.parseInt(p.split("_")[1]);
            if (p.startsWith("last")) { // No I18N
                from.add(Calendar.DATE, 1 - length);
            }
        } else {
            Hashtable none = new Hashtable();
            none.put("date1", 0L); // No I18N
            none.put("date2", 0L); // No I18N
            return none;
        }
        Calendar to = (Calendar) from.clone();
        // The end is the first millisecond after the period, and subtracting 1 below makes date2
        // inclusive: today runs from midnight to 23:59:59.999.
        to.add(field, length);
        Hashtable range = new Hashtable();
        range.put("date1", from.getTimeInMillis()); // No I18N
        range.put("date2", to.getTimeInMillis() - 1); // No I18N
        return range;
    }

    /**
     * Any prefix other than last or next, such as this_ or current_, keeps the current unit.
     */
    private static int shift(String period) {
        return period.startsWith("last") ? -1 : period.startsWith("next") ? 1 : 0; // No I18N
    }
}
