/*
 * Pins the date rules of the shared helpers: stored UTC text, the server's ISO form, search-field
 * reshaping, form rule values and picking the latest stored time. Each test runs with the JVM
 * default zone set to Asia/Kolkata, so local and UTC days differ by 05:30. setUp must run before
 * every test and tearDown after it, because the default zone is shared by the whole process.
 */
package in.dorsanex.common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The date rules the database, the server calls and the form rules rest on, on a device in India
 * (UTC+05:30), where local and UTC days differ.
 */
public class DateRulesTest {

    /**
     * Default zone from before the test, kept so tearDown can restore it.
     */
    private TimeZone saved;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault is process-wide, so without this restore later tests in the same JVM
        // would run on India time.
        TimeZone.setDefault(saved);
    }

    /**
     * Builds expected epoch millis from a UTC wall time, so expected values never depend on the
     * default zone; m is 1-based and Calendar months are 0-based, hence m - 1.
     */
    private static long utc(int y, int m, int d, int h, int min, int s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds too; otherwise the current millisecond would leak into
        // every expected value.
        c.clear();
        c.set(y, m - 1, d, h, min, s);
        return c.getTimeInMillis();
    }

    @Test
    public void storedFormIsUtcTextInEveryShapeTheServerAndDatabaseUse() {
        assertEquals(utc(2020, 1, 5, 18, 30, 0), DateUtils2.parse("2020-01-05 18:30:00").getTime());
        assertEquals("2020-01-05 18:30:00", DateUtils2.format(new Date(utc(2020, 1, 5, 18, 30, 0))));
        assertEquals(utc(2020, 1, 5, 18, 30, 0), DateUtils2.parse("2020-01-05T18:30:00Z").getTime());
        // An offset is subtracted to reach UTC: 18:30 at +05:30 is 13:00 UTC, with or without a
        // colon in the offset.
        assertEquals(utc(2020, 1, 5, 13, 0, 0), DateUtils2.parse("2020-01-05T18:30:00+05:30").getTime());
        assertEquals(utc(2020, 1, 5, 13, 0, 0), DateUtils2.parse("2020-01-05T18:30:00+0530").getTime());
        // ".25" is a quarter second, so 250 ms past the whole second.
        assertEquals(utc(2020, 1, 5, 18, 30, 0) + 250, DateUtils2.parse("2020-01-05T18:30:00.25Z").getTime());
        assertEquals(utc(2020, 1, 5, 18, 30, 0), DateUtils2.parse("2020-01-05 18:30").getTime());
        // a date alone is the local midnight of that day: 18:30 UTC the day before in India
        assertEquals(utc(2020, 1, 4, 18, 30, 0), DateUtils2.parse("2020-01-05").getTime());
        assertNull(DateUtils2.parse(null));
        assertNull(DateUtils2.parse(""));
        // Unreadable text such as day-first slashes yields null rather than an exception.
        assertNull(DateUtils2.parse("05/01/2020"));
        assertNull(DateUtils2.format(null));
    }

    @Test
    public void dayBoundsAreLocalDaysWrittenInTheStoredForm() {
        // Today's start is checked as local midnight through a default-zone Calendar, not as UTC
        // midnight.
        Date today = DateUtils2.parse(DateUtils2.getToday());
        Calendar local = Calendar.getInstance();
        local.setTime(today);
        assertEquals(0, local.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, local.get(Calendar.MINUTE));
        assertTrue(today.getTime() <= System.currentTimeMillis());
        assertTrue(System.currentTimeMillis() - today.getTime() < 24L * 3600 * 1000);

        // 86,400,000 ms. Kolkata has no daylight saving, so every local day has this length and
        // the fixed-length arithmetic below holds.
        long day = 24L * 3600 * 1000;
        // getDayStart and getDayEnd count days back (travel history), getDateAfterDays forward
        assertEquals(today.getTime() - day, DateUtils2.parse(DateUtils2.getDayStart(1)).getTime());
        assertEquals(today.getTime() + day, DateUtils2.parse(DateUtils2.getDateAfterDays(1)).getTime());
        // Stored text has whole seconds, so a day's end is the next midnight less 1000 ms, i.e.
        // 23:59:59.
        assertEquals(today.getTime() + day - 1000, DateUtils2.parse(DateUtils2.getDayEnd(0)).getTime());
        assertEquals(today.getTime() - 1000, DateUtils2.parse(DateUtils2.getDayEnd(1)).getTime());
        // anniversary window: from 7 days back to the end of 7 days ahead
        assertEquals(today.getTime() - 7 * day, DateUtils2.parse(DateUtils2.getRangeStart(7)).getTime());
        // Worked example: midnight + 7 days starts the seventh day ahead; one more day less a
        // second gives its 23:59:59, hence 8 * day - 1000.
        assertEquals(today.getTime() + 8 * day - 1000, DateUtils2.parse(DateUtils2.getRangeEnd(7)).getTime());
        // the form date limits are local text whose date part bounds a "yyyy-MM-dd" value
        assertTrue(DateUtils2.getStartDate(0).endsWith(" 00:00:00"));
        assertTrue(DateUtils2.getStopDate(0).endsWith(" 23:59:59"));
        assertEquals(DateUtils2.toDateString(today), DateUtils2.getStartDate(0).split(" ")[0]);
        // stored strings of later times sort after earlier ones
        assertTrue(DateUtils2.getDayStart(1).compareTo(DateUtils2.getToday()) < 0);
        assertTrue(DateUtils2.getToday().compareTo(DateUtils2.getNow()) <= 0);
    }

    @Test
    public void storedValuesAreReshapedForSearchFields() {
        // Seconds are dropped, and unreadable input gives an empty string, not null.
        assertEquals("2020-01-05 18:30", DateUtils2.normalizeDateTime("2020-01-05 18:30:45"));
        assertEquals("", DateUtils2.normalizeDateTime("not a date"));
        assertEquals("18:30", DateUtils2.extractTime("2020-01-05 18:30:45"));
        // A one-digit hour is padded to two digits.
        assertEquals("09:05", DateUtils2.extractTime("9:05:00"));
        assertEquals("", DateUtils2.extractTime(null));
        assertEquals("2020-01-05 18:30:00", DateUtils2.normalizeDate("2020-01-05T18:30:00Z"));
    }

    @Test
    public void serverFormIsXsdUtcAndBadServerTextThrows() throws ParseException {
        Date date = new Date(utc(2020, 1, 5, 18, 30, 0));
        assertEquals("2020-01-05T18:30:00Z", DateParser.format(date));
        assertEquals(date, DateParser.parse("2020-01-05T18:30:00Z"));
        // Midnight of 6 Jan at +05:30 is the same instant as 18:30 UTC on 5 Jan.
        assertEquals(date, DateParser.parse("2020-01-06T00:00:00+05:30"));
        assertEquals("2020-01-05T18:30:00Z", DateParser.toSyncFormat("2020-01-05 18:30:00"));
        assertEquals("2020-01-05T18:30:00Z", DateParser.normalizeDate("2020-01-05 18:30:00"));
        // normalizeDate passes unreadable text through unchanged, while parse throws for it and
        // returns null for empty text.
        assertEquals("garbage", DateParser.normalizeDate("garbage"));
        assertNull(DateParser.parse(""));
        try {
            DateParser.parse("garbage");
            fail("unreadable server date accepted");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void formRuleValuesAreReadByFieldType() {
        // The second argument allows a leading minus. Decimals and a lone sign are rejected either
        // way.
        assertTrue(CommonUtils.isNumericText("12", true));
        assertTrue(CommonUtils.isNumericText("-3", true));
        assertFalse(CommonUtils.isNumericText("-3", false));
        assertFalse(CommonUtils.isNumericText("1.5", true));
        assertFalse(CommonUtils.isNumericText("-", true));
        assertFalse(CommonUtils.isNumericText(null, true));

        // times compare by time of day, whatever day they were read on
        assertTrue(CommonUtils.parseTime("09:30").before(CommonUtils.parseTime("10:00:00")));
        // a date field's value is its local day
        assertEquals(DateUtils2.parse("2020-01-05"), CommonUtils.parseDate("2020-01-05"));
        // offsets from today bound the rule: start of a past day, end of a future day
        assertEquals(DateUtils2.getRangeStart(2), DateUtils.startOfDayFromOffset(2));
        // endOfDayFromOffset(0) is today's last second, so it sorts after the current stored time.
        assertTrue(DateUtils.endOfDayFromOffset(0).compareTo(DateUtils2.getNow()) > 0);
    }

    @Test
    public void worksQueriesTakeTheLatestOfTheStoredSendTimes() {
        // Nulls are skipped and the largest instant wins: 00:00 UTC on 6 Jan is later than 18:30
        // on 5 Jan.
        assertEquals(utc(2020, 1, 6, 0, 0, 0),
                DateTimeUtils.latestTimestamp("2020-01-05 18:30:00", null, "2020-01-06 00:00:00"));
        // With nothing readable the result is 0.
        assertEquals(0L, DateTimeUtils.latestTimestamp(null, ""));
        // The display form is local time: 18:30 UTC plus 05:30 gives 00:00 on 6 Jan.
        assertEquals("06 Jan 2020 00:00", DateTimeUtils.formatDisplayDate("2020-01-05 18:30:00"));
    }
}
