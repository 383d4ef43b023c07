/*
 * Resolves the user's zone on each call through ResourcesUtil and applies it to a new Calendar or
 * SimpleDateFormat. When the lookup throws, it falls back to the JVM default zone.
 */
package com.adventnet.servicedesk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Dates and calendars in a user's own time zone (the zone of the user's profile).
 */
public class TimeZoneUtil {

    private static TimeZone getUserTimeZone(Long userId) {
        try {
            // A zone ID that Java does not know gives GMT rather than an exception, so only a
            // failing lookup reaches the default.
            return TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId));
        } catch (Exception e) {
            return TimeZone.getDefault();
        }
    }

    /** A calendar at the current time in the user's time zone. */
    public static Calendar getCalendarPersonalized(Locale locale, Long userId) {
        return Calendar.getInstance(getUserTimeZone(userId), locale);
    }

    /** The time formatted with the pattern in the user's time zone. */
    public static String getDatePersonalized(Long time, String pattern, Long userId) {
        // A new format is made on every call, since SimpleDateFormat is not thread-safe. A null
        // time throws when it is unboxed.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(getUserTimeZone(userId));
        return format.format(new Date(time));
    }

    /** The date text, read with the pattern in the user's time zone, as milliseconds. */
    public static Long getMilliSecondsPersonalized(String date, String pattern, Long userId) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(getUserTimeZone(userId));
        // Parsing is lenient and reads from the start of the text. So an overflowing day rolls
        // into the next month, and trailing text is ignored.
        return format.parse(date).getTime();
    }
}
