/*
 * Formats a future time and parses it back, both with the one seconds-precision pattern in the
 * default time zone.
 */
package com.lanlerel.wn_snore.alarm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date strings for the keep-alive alarm, all in one pattern.
 */
public class DateTimeUtil {
    static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The time n units of calendarField from now, e.g. (Calendar.SECOND, 10).
     */
    public static String getNLaterDateTimeString(int calendarField, int n) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(calendarField, n);
        // A new formatter is made per call because SimpleDateFormat keeps parse state and is not
        // thread-safe.
        return new SimpleDateFormat(PATTERN).format(calendar.getTime());
    }

    /**
     * Parses a string in the same pattern; an unparsable one gives the current time.
     */
    public static long stringToMillis(String time) {
        try {
            // Milliseconds are lost in the round trip: 12:00:00.750 plus 10 seconds formats as
            // 12:00:10 and parses back as 12:00:10.000.
            return new SimpleDateFormat(PATTERN).parse(time).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }
}
