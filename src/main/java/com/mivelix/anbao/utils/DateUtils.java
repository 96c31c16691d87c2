/*
 * Formats and parses the app's date texts with a new SimpleDateFormat per call, in the China
 * locale and the device time zone. Parsing turns a null or bad text into 0, and the comparison
 * helpers build on that value, so a bad input compares as the earliest possible time.
 */
package com.mivelix.anbao.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Server and local timestamps are "yyyy-MM-dd HH:mm:ss" text, which sorts in time
 * order as a string.
 */
public class DateUtils {

    private static final String FORMAT_FULL = "yyyy-MM-dd HH:mm:ss";

    private static String format(String pattern, Date date) {
        // A fresh formatter on each call, since SimpleDateFormat is not thread-safe and these
        // methods can be called from any thread.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * Now, "yyyy-MM-dd HH:mm:ss" (local message and record times).
     */
    public static String getUserTime() {
        return format(FORMAT_FULL, new Date());
    }

    /**
     * Now, "yyyy-MM-dd HH:mm:ss" (GPS event time, check-in time).
     */
    public static String getCurrentDate() {
        return format(FORMAT_FULL, new Date());
    }

    /**
     * Today, "yyyy-MM-dd" (the "Day" request parameter).
     */
    public static String getDayDate() {
        return format("yyyy-MM-dd", new Date());
    }

    /**
     * Now, "yyyy-MM-dd HH:mm:ss", for the check-in clock and photo watermark.
     */
    public static String getTimeDate() {
        return format(FORMAT_FULL, new Date());
    }

    /**
     * Milliseconds of a "yyyy-MM-dd HH:mm:ss" time; 0 when null or unparsable.
     */
    public static long getTimeToLong(String time) {
        if (time == null) {
            return 0;
        }
        try {
            // Parsing is lenient by default, so an out-of-range field such as month 13 rolls over
            // instead of failing.
            return new SimpleDateFormat(FORMAT_FULL, Locale.CHINA).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Same as getTimeToLong: milliseconds of a server time.
     */
    public static long getStringToDate(String time) {
        return getTimeToLong(time);
    }

    /**
     * Milliseconds back to "yyyy-MM-dd HH:mm:ss".
     */
    public static String getNormalTime(long time) {
        return format(FORMAT_FULL, new Date(time));
    }

    /**
     * The "HH:mm" of a "yyyy-MM-dd HH:mm:ss" time; other text is returned unchanged.
     */
    public static String getCheckTime(String time) {
        long millis = getTimeToLong(time);
        // For example, a time ending in 08:30:15 gives "08:30", while null or an empty string
        // comes back as is.
        return millis == 0 ? time : format("HH:mm", new Date(millis));
    }

    /**
     * True when now has reached the scheduled check-in time (both "yyyy-MM-dd HH:mm:ss").
     */
    public static boolean getTimeLong(String checkTime, String now) {
        // An unparsable now counts as 0, so it is never on time, unless checkTime also fails to
        // parse, in which case both are 0 and the result is true.
        return getTimeToLong(now) >= getTimeToLong(checkTime);
    }

    /**
     * Whole minutes from older to newer.
     */
    public static long compareDateMinute(String newer, String older) {
        // Integer division drops partial minutes toward zero: 90 seconds apart gives 1, and an
        // older time after the newer one gives a negative count.
        return (getTimeToLong(newer) - getTimeToLong(older)) / 60000;
    }

    /**
     * Chat-list style: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else
     * "yyyy-MM-dd HH:mm".
     */
    public static String displayTime(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Date date = new Date(time);
        // A different calendar year always gets the full date, even for yesterday across New Year.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            return format("yyyy-MM-dd HH:mm", date);
        }
        // Day-of-year difference within the same year; a future time gives a negative count and
        // falls through to the month-day form.
        int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
        if (days == 0) {
            return format("HH:mm", date);
        } else if (days == 1) {
            return "昨天 " + format("HH:mm", date);
        }
        return format("MM-dd HH:mm", date);
    }
}
