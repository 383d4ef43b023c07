/*
 * Static helpers that report expressions call to turn millisecond values into cell text or Date
 * objects.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.Date;

/**
 * Formatting of time values (durations in milliseconds) for report cells; called from the
 * expressions of the generated report designs, so it must stay public and static.
 */
public class TimeFormat {

    /**
     * A duration in milliseconds as hours:minutes:seconds, for example 3725000 gives "01:02:05";
     * hours go past 24. Null or a non-number gives "".
     */
    public static String format(Object value) {
        if (!(value instanceof Number)) {
            return ""; //No I18N
        }
        // Seconds come from the absolute value and the sign is added back, so -3725000 gives
        // "-01:02:05". Leftover milliseconds are dropped, so 1999 gives "00:00:01".
        long totalSeconds = Math.abs(((Number) value).longValue()) / 1000;
        String sign = ((Number) value).longValue() < 0 ? "-" : ""; //No I18N
        return sign + String.format("%02d:%02d:%02d", totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60); //No I18N
    }

    /**
     * The instant of these epoch milliseconds, for cells that hold a real date.
     */
    public static Date getTime(long millis) {
        return new Date(millis);
    }
}
