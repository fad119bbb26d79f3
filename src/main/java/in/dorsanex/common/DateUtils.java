package in.dorsanex.common;

import java.util.Date;

/**
 * Stored dates and the bounds of the date rules on form fields, in the stored form of DateUtils2.
 */
public class DateUtils {

    private DateUtils() {
    }

    public static Date parseDate(String text) {
        return DateUtils2.parse(text);
    }

    /**
     * A date-time field's value, stored or with a "T" and zone as the server writes it.
     */
    public static Date parseIsoDateTime(String text) {
        return DateUtils2.parse(text);
    }

    /**
     * Start of today.
     */
    public static String getCurrentDateString() {
        return DateUtils2.getToday();
    }

    /**
     * Start of the day days days before today: a rule's earliest allowed day.
     */
    public static String startOfDayFromOffset(int days) {
        return DateUtils2.getRangeStart(days);
    }

    /**
     * End of the day days days after today: a rule's latest allowed day.
     */
    public static String endOfDayFromOffset(int days) {
        return DateUtils2.getRangeEnd(days);
    }
}
