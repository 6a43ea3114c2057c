/*
 * Formats epoch times or Dates as day.month.year hour:minute text and picks random delays of up to
 * one year.
 */
package ch.hin.hinac2.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

public class DateUtil {

    private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm";

    private DateUtil() {
    }

    public static String formatDateTime(long epochMillis) {
        return formatDateTime(new Date(epochMillis));
    }

    public static String formatDateTime(Date date) {
        // A new SimpleDateFormat is made per call because the class is not thread-safe; it formats
        // in the default time zone.
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }

    /**
     * A random interval between zero and one year, in milliseconds.
     */
    public static long randomIntervalUpToOneYear() {
        // nextLong's bound is exclusive, so the +1 makes ONE_YEAR_MS itself a possible result.
        return ThreadLocalRandom.current().nextLong(Constants.ONE_YEAR_MS + 1);
    }
}
