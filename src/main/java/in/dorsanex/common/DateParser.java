package in.dorsanex.common;

import java.text.ParseException;
import java.util.Date;

/**
 * Dates as the server sends and takes them: XSD date-time text, written in UTC as
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" (for example "2020-01-05T18:30:00Z"). Reading accepts any zone
 * offset, fractions of a second and the stored form "yyyy-MM-dd HH:mm:ss"; text without a zone is
 * UTC and a date alone is local midnight.
 */
public class DateParser {

    public static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private DateParser() {
    }

    /**
     * Null or empty text gives null; text that is not a date throws.
     */
    public static Date parse(String text) throws ParseException {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        Date date = DateUtils2.parse(text);
        if (date == null) {
            throw new ParseException("Unparseable date: \"" + text + "\"", 0);
        }
        return date;
    }

    public static Date parseDate(String text) throws ParseException {
        return parse(text);
    }

    public static Date parseDateTime(String text) throws ParseException {
        return parse(text);
    }

    public static Date parseServerDate(String text) throws ParseException {
        return parse(text);
    }

    /**
     * The server form of the date; null gives null.
     */
    public static String format(Date date) {
        return date == null ? null : DateUtils2.format(date, SERVER_FORMAT, DateUtils2.UTC);
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    /**
     * A stored date-time in the server form; null when it can't be read.
     */
    public static String formatDate(String stored) {
        return convertDate(stored);
    }

    /**
     * A stored date-time in the server form; null when it can't be read.
     */
    public static String convertDate(String stored) {
        return format(DateUtils2.parse(stored));
    }

    /**
     * The stored last sync time as the sync calls send it; null when it can't be read.
     */
    public static String toSyncFormat(String stored) {
        return convertDate(stored);
    }

    /**
     * A date-time field's value in the server form; text that can't be read is sent unchanged.
     */
    public static String normalizeDate(String value) {
        String converted = convertDate(value);
        return converted != null ? converted : value;
    }
}
