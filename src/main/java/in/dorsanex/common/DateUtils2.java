package in.dorsanex.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates as the database keeps them: text "yyyy-MM-dd HH:mm:ss" in UTC, so that they sort in time
 * order and compare as strings in SQL (for example "2020-01-05 18:30:00" is 00:00 on the 6th in
 * India). Day bounds are the device's local days, written in that UTC form.
 */
public class DateUtils2 {

    public static final String STORAGE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    // date, optional time with optional seconds and fraction, optional zone; "T" or a space apart
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    private DateUtils2() {
    }

    // ---- parsing ------------------------------------------------------------------------------

    /**
     * Reads stored or server text: "yyyy-MM-dd HH:mm[:ss[.SSS]]", also with "T" and a zone
     * ("Z", "+05:30"). Text without a zone is UTC; a date alone is local midnight of that day.
     * Null, empty or unreadable text gives null.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = DATE_TIME.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        boolean dateOnly = m.group(4) == null;
        Calendar calendar;
        if (m.group(8) != null) {
            String zone = m.group(8);
            calendar = Calendar.getInstance("Z".equals(zone) ? UTC
                    : TimeZone.getTimeZone("GMT" + (zone.contains(":") ? zone : zone.substring(0, 3) + ":" + zone.substring(3))));
        } else {
            calendar = Calendar.getInstance(dateOnly ? TimeZone.getDefault() : UTC);
        }
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        if (!dateOnly) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
            if (m.group(6) != null) {
                calendar.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
            }
            if (m.group(7) != null) {
                String fraction = (m.group(7) + "00").substring(0, 3);
                calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
            }
        }
        return calendar.getTime();
    }

    public static Date parseDate(String text) {
        return parse(text);
    }

    public static Date parseDateTime(String text) {
        return parse(text);
    }

    public static Date parseDbDate(String text) {
        return parse(text);
    }

    public static Date parseDbDateTime(String text) {
        return parse(text);
    }

    public static Date parseStoredDate(String text) {
        return parse(text);
    }

    public static Date parseTimestamp(String text) {
        return parse(text);
    }

    public static Date toDate(String text) {
        return parse(text);
    }

    // ---- formatting ---------------------------------------------------------------------------

    /**
     * The stored form of the date, "yyyy-MM-dd HH:mm:ss" in UTC; null gives null.
     */
    public static String format(Date date) {
        return date == null ? null : format(date, STORAGE_FORMAT, UTC);
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    public static String formatDate(Calendar calendar) {
        return calendar == null ? null : format(calendar.getTime());
    }

    public static String formatDateTime(Date date) {
        return format(date);
    }

    public static String formatForDb(Date date) {
        return format(date);
    }

    public static String formatForDatabase(Date date) {
        return format(date);
    }

    public static String formatStorageDateTime(Date date) {
        return format(date);
    }

    public static String toDatabaseDateTime(Date date) {
        return format(date);
    }

    public static String toSqlDateTime(Date date) {
        return format(date);
    }

    public static String toTimestamp(Date date) {
        return format(date);
    }

    public static String formatTimestamp(long millis) {
        return format(new Date(millis));
    }

    public static String formatTimestamp(Date date) {
        return format(date);
    }

    public static String formatMillis(long millis) {
        return format(new Date(millis));
    }

    public static String fromMillis(long millis) {
        return format(new Date(millis));
    }

    /**
     * The local calendar date, "yyyy-MM-dd", as day plans keep their date.
     */
    public static String toDateString(Date date) {
        return date == null ? null : format(date, "yyyy-MM-dd", TimeZone.getDefault());
    }

    /**
     * Local date and time for log lines.
     */
    public static String formatTime(long millis) {
        return format(new Date(millis), STORAGE_FORMAT, TimeZone.getDefault());
    }

    /**
     * Seconds since 1970; null gives null.
     */
    public static Long toUnixTime(Date date) {
        return date == null ? null : date.getTime() / 1000;
    }

    // ---- now ----------------------------------------------------------------------------------

    public static String getNow() {
        return format(new Date());
    }

    public static String now() {
        return getNow();
    }

    public static String nowString() {
        return getNow();
    }

    public static String getCurrentTime() {
        return getNow();
    }

    public static String getCurrentDateTime() {
        return getNow();
    }

    public static String getCurrentTimestamp() {
        return getNow();
    }

    public static String getCurrentDbTime() {
        return getNow();
    }

    public static String currentTimeString() {
        return getNow();
    }

    public static String currentDate() {
        return getNow();
    }

    public static String getCurrentDate() {
        return getNow();
    }

    public static String currentDateString() {
        return getNow();
    }

    // ---- local day bounds, in the stored form ---------------------------------------------------

    /**
     * Local midnight that starts the day offset days from today (negative for past days).
     */
    private static Calendar dayStart(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, offset);
        return calendar;
    }

    /**
     * The last second, 23:59:59, of the local day offset days from today.
     */
    private static String dayEnd(int offset) {
        Calendar calendar = dayStart(offset + 1);
        calendar.add(Calendar.SECOND, -1);
        return format(calendar.getTime());
    }

    public static String getToday() {
        return format(dayStart(0).getTime());
    }

    public static String getTodayStart() {
        return getToday();
    }

    public static String getStartOfToday() {
        return getToday();
    }

    public static String getTodayDate() {
        return getToday();
    }

    public static String today() {
        return getToday();
    }

    public static String getCurrentDateString() {
        return getToday();
    }

    /**
     * Start of the day daysAgo days before today: 0 today, 1 yesterday.
     */
    public static String getDayStart(int daysAgo) {
        return format(dayStart(-daysAgo).getTime());
    }

    /**
     * End of the day daysAgo days before today: 0 today, 1 yesterday.
     */
    public static String getDayEnd(int daysAgo) {
        return dayEnd(-daysAgo);
    }

    public static String getEndOfDay(int daysAgo) {
        return dayEnd(-daysAgo);
    }

    /**
     * Start of the local day that the calendar's moment falls on.
     */
    public static String getStartOfDay(Calendar day) {
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return format(calendar.getTime());
    }

    /**
     * Start of the day days days after today: 1 is the start of tomorrow.
     */
    public static String getDateAfterDays(int days) {
        return format(dayStart(days).getTime());
    }

    public static String futureDate(int days) {
        return getDateAfterDays(days);
    }

    /**
     * Start of the day days days after the local day of the given date.
     */
    public static String futureDate(Date from, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, days);
        return format(calendar.getTime());
    }

    public static String futureDate(Calendar from, int days) {
        return futureDate(from.getTime(), days);
    }

    /**
     * Start of the day days days before today.
     */
    public static String getRangeStart(int days) {
        return format(dayStart(-days).getTime());
    }

    /**
     * End of the day days days after today.
     */
    public static String getRangeEnd(int days) {
        return dayEnd(days);
    }

    public static String getRangeEndFrom(int days) {
        return dayEnd(days);
    }

    /**
     * Local date and time "yyyy-MM-dd HH:mm:ss" of the start of the day days days before today;
     * the date part bounds a date field's allowed range.
     */
    public static String getStartDate(int days) {
        return format(dayStart(-days).getTime(), STORAGE_FORMAT, TimeZone.getDefault());
    }

    /**
     * Local date and time of the end of the day days days after today.
     */
    public static String getStopDate(int days) {
        Calendar calendar = dayStart(days + 1);
        calendar.add(Calendar.SECOND, -1);
        return format(calendar.getTime(), STORAGE_FORMAT, TimeZone.getDefault());
    }

    // ---- the moment some days back --------------------------------------------------------------

    public static String getPastDateTime(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        return format(calendar.getTime());
    }

    public static String getPastTimestamp(int days) {
        return getPastDateTime(days);
    }

    public static String getDateDaysAgo(int days) {
        return getPastDateTime(days);
    }

    public static String getDateTimeDaysAgo(int days) {
        return getPastDateTime(days);
    }

    // ---- reshaping stored values ----------------------------------------------------------------

    /**
     * Server or stored date-time text in the stored form; null when it can't be read.
     */
    public static String normalizeDate(String text) {
        return format(parse(text));
    }

    /**
     * "yyyy-MM-dd HH:mm" of a stored date-time, without seconds; "" when it can't be read.
     */
    public static String normalizeDateTime(String text) {
        Date date = parse(text);
        return date == null ? "" : format(date, "yyyy-MM-dd HH:mm", UTC);
    }

    /**
     * "HH:mm" of a stored date-time or of a time "HH:mm[:ss]"; "" when it can't be read.
     */
    public static String extractTime(String text) {
        if (text != null && text.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            String[] parts = text.trim().split(":");
            return String.format(Locale.US, "%02d:%s", Integer.parseInt(parts[0]), parts[1]);
        }
        Date date = parse(text);
        return date == null ? "" : format(date, "HH:mm", UTC);
    }

    public static String normalizeTime(String text) {
        return extractTime(text);
    }

    static String format(Date date, String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
