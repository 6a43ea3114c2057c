/*
 * Parses RFC 2822 style date strings into Date, returning null for null or unparseable input and
 * logging a warning for the latter.
 */
package ch.hin.hinac2.backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RFC2822DateParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(RFC2822DateParser.class);

    public Date parse(String dateStr) {
        // Returns null if parsing fails
        if (null == dateStr) {
            return null;
        }

        try {
            final String RFC2822_PATTERN = "EEE, dd MMM yyyy HH:mm:ss Z";
            // Locale.ENGLISH lets day and month names such as Mon and Jan parse under any default
            // locale; a new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe.
            SimpleDateFormat rfc822DateFormat = new SimpleDateFormat(RFC2822_PATTERN, Locale.ENGLISH);
            return rfc822DateFormat.parse(dateStr);
        } catch (IllegalArgumentException | ParseException e) {
            LOGGER.warn("Failed to parse input as RFC 2822 date: " + dateStr);
        }

        return null;
    }

}
