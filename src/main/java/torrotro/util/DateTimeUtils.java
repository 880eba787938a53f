/*
 * Turns date-times and durations into display text and parses dates typed as text. Both formatters
 * return "" for null input instead of failing.
 */
package torrotro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateTimeUtils {

    /** Stored date-times: year first and zero padded, so they sort as strings. */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * The display form drops the 'T' and the milliseconds that DATE_TIME_FORMATTER keeps.
     */
    private static final DateTimeFormatter DISPLAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String format(LocalDateTime dateTime) {
        return dateTime == null ? "" : dateTime.format(DISPLAY_FORMATTER);
    }

    public static String format(Duration duration) {
        if (duration == null) return "";
        // The duration is split into whole hours, leftover minutes and fractional seconds, and
        // zero leading units are left out. For example, 3,723,456 ms gives hours 1, minutes 62 %
        // 60 = 2 and seconds 3,456 / 1000 = 3.456, so the text is "1h 2m 3.456s".
        long millis = duration.toMillis();
        long hours = millis / 3_600_000;
        long minutes = (millis / 60_000) % 60;
        double seconds = (millis % 60_000) / 1000.0;
        if (hours > 0) return String.format("%dh %dm %.3fs", hours, minutes, seconds);
        if (minutes > 0) return String.format("%dm %.3fs", minutes, seconds);
        return String.format("%.3fs", seconds);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd". */
    public static Date parseDate(String text) throws ParseException {
        // Replacing 'T' also accepts ISO-style text. The length then picks the pattern: 10
        // characters is a date only, 16 runs to minutes, and any other length is tried with the
        // full pattern.
        String trimmed = text.trim().replace('T', ' ');
        String pattern = switch (trimmed.length()) {
            case 10 -> "yyyy-MM-dd";
            case 16 -> "yyyy-MM-dd HH:mm";
            default -> "yyyy-MM-dd HH:mm:ss";
        };
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        return format.parse(trimmed);
    }
}
