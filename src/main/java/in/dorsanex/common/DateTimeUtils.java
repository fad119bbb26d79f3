package in.dorsanex.common;

import java.util.Date;
import java.util.TimeZone;

/**
 * Date text for the works queries and the track uploads, in the stored form of DateUtils2
 * ("yyyy-MM-dd HH:mm:ss", UTC).
 */
public class DateTimeUtils {

    public static final String DISPLAY_FORMAT = "dd MMM yyyy HH:mm";

    private DateTimeUtils() {
    }

    public static String formatDate(Date date) {
        return DateUtils2.format(date);
    }

    public static Date parseDate(String text) {
        return DateUtils2.parse(text);
    }

    public static String now() {
        return DateUtils2.getNow();
    }

    /**
     * Start of today.
     */
    public static String getTodayString() {
        return DateUtils2.getToday();
    }

    /**
     * Start of the day days days before today; 0 is the start of today.
     */
    public static String getDaysAgoString(int days) {
        return DateUtils2.getDayStart(days);
    }

    /**
     * A stored date-time as the device shows it, "dd MMM yyyy HH:mm" in local time; text that
     * can't be read is returned as it is.
     */
    public static String formatDisplayDate(String stored) {
        Date date = DateUtils2.parse(stored);
        return date == null ? stored : DateUtils2.format(date, DISPLAY_FORMAT, TimeZone.getDefault());
    }

    /**
     * The later of the stored times, in milliseconds; 0 when none can be read.
     */
    public static long latestTimestamp(String... stored) {
        long latest = 0;
        for (String text : stored) {
            Date date = DateUtils2.parse(text);
            if (date != null && date.getTime() > latest) {
                latest = date.getTime();
            }
        }
        return latest;
    }
}
