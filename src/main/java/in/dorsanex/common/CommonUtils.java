package in.dorsanex.common;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the values that the date, time and date-time rules of form fields compare.
 */
public class CommonUtils {

    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?");

    private CommonUtils() {
    }

    /**
     * True for a whole number such as "12"; a leading "-" is allowed when signed is set.
     */
    public static boolean isNumericText(String text, boolean signed) {
        if (text == null) {
            return false;
        }
        String digits = signed && text.startsWith("-") ? text.substring(1) : text;
        if (digits.length() == 0) {
            return false;
        }
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A date-time in the stored form (or as the server writes it); null when unreadable.
     */
    public static Date parseDateTime(String text) {
        return DateUtils2.parse(text);
    }

    /**
     * A date "yyyy-MM-dd" as local midnight, or a date-time; null when unreadable.
     */
    public static Date parseDate(String text) {
        return DateUtils2.parse(text);
    }

    /**
     * A time of day "HH:mm[:ss]" on 1 January 1970, local time, so that times compare with each
     * other; other text is read as a date-time. Null when unreadable.
     */
    public static Date parseTime(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = TIME.matcher(text.trim());
        if (!m.matches()) {
            return DateUtils2.parse(text);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
        return calendar.getTime();
    }
}
