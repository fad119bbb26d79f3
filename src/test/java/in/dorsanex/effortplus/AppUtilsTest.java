/*
 * Checks AppUtils's static helpers with the default time zone forced to Asia/Kolkata, so every
 * date result is fixed whatever zone the machine runs in. Before each test, setUp clears the
 * singletons and installs an EffortApplication, attached to the Robolectric context, as the static
 * instance that signUrl reads its secret through. tearDown puts the machine's zone back. The auth
 * test also writes settings through SettingsStore, which addAuthParams reads back into the query.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The AppUtils rules that sync and the screens rest on: JSON from the server with missing values,
 * the local date helpers (on a UTC+05:30 device), the condition codes of the form rules, check-in
 * ids, and the auth parameters and signature of server URLs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

    private Context context;
    /**
     * The JVM-wide default zone from before the test, kept so tearDown can restore it and the
     * forced zone does not leak into later test classes.
     */
    private TimeZone savedZone;

    @Before
    public void setUp() throws Exception {
        savedZone = TimeZone.getDefault();
        // Kolkata is UTC+05:30 with no daylight saving, so the UTC-to-local shift in the date test
        // is always exactly five and a half hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        context = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // signUrl keys with the secret of EffortApplication's context: one attached to the test app.
        EffortApplication app = new EffortApplication();
        // attachBaseContext is protected, so reflection is the only way to give the new
        // application its base context; without one, the wrapper has nothing to delegate its
        // context calls to.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, context);
        // The field is static, so it is set with a null target.
        Field instance = EffortApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void jsonReadersGiveNullForMissingAndNullValues() throws JSONException {
        JSONObject json = new JSONObject("{\"name\":\"Ravi\",\"none\":null,\"count\":5,\"active\":false,"
                + "\"time\":\"2024-01-31 10:00:00\",\"forms\":{\"specs\":[{\"formSpecs\":\"x\"}]}}");
        assertEquals("Ravi", AppUtils.getJsonString(json, "name"));
        // An explicit JSON null and an absent key both come back as null.
        assertNull(AppUtils.getJsonString(json, "none"));
        assertNull(AppUtils.getJsonString(json, "missing"));
        // The readers return boxed values, so the expected value is boxed too for the object
        // comparison.
        assertEquals(Long.valueOf(5), AppUtils.getJsonLong(json, "count"));
        assertNull(AppUtils.getJsonLong(json, "none"));
        assertEquals(Boolean.FALSE, AppUtils.getJsonBoolean(json, "active"));
        assertNull(AppUtils.getJsonBoolean(json, "missing"));
        assertNull(AppUtils.getJsonDouble(json, "missing"));
        assertEquals(DateUtils2.parse("2024-01-31 10:00:00"), AppUtils.getJsonDate(json, "time"));
        assertNull(AppUtils.getJsonDate(json, "missing"));
        // Paths enter an array at its first element; a missing step gives null.
        assertEquals("x", AppUtils.getValueAtPath(json, "forms/specs/formSpecs"));
        assertNull(AppUtils.getValueAtPath(json, "forms/missing/formSpecs"));

        // A null Long is still written, as JSON null: the key exists but isNull is true.
        AppUtils.putNullableLong(json, "ref", null);
        assertTrue(json.has("ref") && json.isNull("ref"));
    }

    @Test
    public void localDateHelpersKeepTheFormOfTheirText() {
        // 2024 is a leap year, so 28 February plus one day is the 29th.
        assertEquals("2024-02-29", AppUtils.addDays("2024-02-28", 1));
        // The time part is kept, and the day rolls the year over to 2025.
        assertEquals("2025-01-01 23:30:00", AppUtils.addDays("2024-12-31 23:30:00", 1));
        // 31 January plus one month has no 31st to land on, so it ends on the month's last day, 29
        // February.
        assertEquals("2024-02-29", AppUtils.addMonths("2024-01-31", 1));
        // Minutes since midnight: 9 × 60 + 45 = 585.
        assertEquals(585, AppUtils.parseTime("09:45"));

        Calendar atSeven = Calendar.getInstance();
        atSeven.setTime(AppUtils.parseStoredDate("07:05"));
        assertEquals(7, atSeven.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, atSeven.get(Calendar.MINUTE));
        // A time-only text takes today's local date, which formatStoredDate prints as yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date()), AppUtils.formatStoredDate(atSeven.getTime()));

        // 20:00 UTC is already the next day in India: a stored date is the local day.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds and other fields, so the instant is exactly the one that
        // is set.
        utc.clear();
        // 20:00 UTC plus 5:30 is 01:30 local time on 10 March.
        utc.set(2024, Calendar.MARCH, 9, 20, 0, 0);
        assertEquals("2024-03-10", AppUtils.formatStoredDate(utc.getTime()));
    }

    @Test
    public void conditionCodesOfTheFormRules() {
        // With codes 1 and 1, a trailing space and a difference of case still match.
        assertTrue(AppUtils.meetsCondition("Bangalore ", "bangalore", 1, 1));
        // Code 2 matches "bang" inside "North Bangalore" regardless of case; code 3 rejects the
        // same pair.
        assertTrue(AppUtils.meetsCondition("North Bangalore", "bang", 1, 2));
        assertFalse(AppUtils.meetsCondition("North Bangalore", "bang", 1, 3));
        // Codes 2 and 6 compare 4.5 with 10 as numbers; a value that is not a number gives false
        // instead of throwing.
        assertTrue(AppUtils.meetsCondition("4.5", "10", 2, 6));
        assertFalse(AppUtils.meetsCondition("abc", "10", 2, 6));
        // Code 23 with a null target is true for an empty value and false for a filled one; a null
        // value gives false.
        assertTrue(AppUtils.meetsCondition("", null, 1, 23));
        assertFalse(AppUtils.meetsCondition("x", null, 1, 23));
        assertFalse(AppUtils.meetsCondition(null, "x", 1, 1));
        // Code 14 takes a comma-separated pair of dates: 15 January lies between 1 and 31 January.
        assertTrue(AppUtils.meetsCondition("2024-01-15 00:00:00", "2024-01-01 00:00:00,2024-01-31 00:00:00", 3, 14));
        // Code 21 is true when the lists share an element (3), and the space after the comma is
        // ignored; code 22 is true for the disjoint lists {1,2} and {3,4}.
        assertTrue(AppUtils.meetsCondition("1,3", "3, 4", 5, 21));
        assertTrue(AppUtils.meetsCondition("1,2", "3,4", 5, 22));
    }

    @Test
    public void checkInIdsCountOnlyWhenSetAndEqual() {
        // Ids count only when both are set and equal: 0 and null both count as unset.
        assertTrue(AppUtils.isCheckedInCustomer(7L, 7L));
        assertFalse(AppUtils.isCheckedInCustomer(0L, 0L));
        assertFalse(AppUtils.isCheckedInCustomer(null, 7L));
        assertFalse(AppUtils.isCheckedInWork(8L, 7L));
        // The cast gives the null the type Long for the call; with no second id set, check-out is
        // allowed.
        assertTrue(AppUtils.canCheckOut(7L, (Long) null));
        assertFalse(AppUtils.canCheckOut(7L, 8L));
    }

    @Test
    public void serverUrlsCarryTheDeviceAuthAndASignature() {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setSetting("code", "DEV42");
        settings.setSetting("effortToken", "tok");

        Uri.Builder withSession = Uri.parse("http://127.0.0.1:8080/service/sync").buildUpon();
        // true adds the session token as well; the call at the end of this block passes false and
        // leaves effortToken out.
        AppUtils.addAuthParams(context, withSession, true);
        Uri uri = withSession.build();
        assertEquals("DEV42", uri.getQueryParameter("code"));
        // apiLevel comes from the app_level string resource.
        assertEquals(context.getString(R.string.app_level), uri.getQueryParameter("apiLevel"));
        assertEquals("tok", uri.getQueryParameter("effortToken"));
        Uri.Builder withoutSession = Uri.parse("http://127.0.0.1:8080/service/init").buildUpon();
        AppUtils.addAuthParams(context, withoutSession, false);
        assertNull(withoutSession.build().getQueryParameter("effortToken"));

        String url = uri.toString();
        String signed = AppUtils.signUrl(url, "{\"a\":1}");
        String secret = AppUtils.getDeviceSecret(context);
        assertNotNull(secret);
        // The secret is the same on each call, so signatures are reproducible.
        assertEquals(secret, AppUtils.getDeviceSecret(context));
        // The signature is UrlSigner's over the URL and the body with the device secret, and the
        // existing query parameters stay in the signed URL.
        assertEquals(UrlSigner.signUrl(url, "{\"a\":1}", secret), Uri.parse(signed).getQueryParameter("signature"));
        assertEquals("DEV42", Uri.parse(signed).getQueryParameter("code"));
        // A different body gives a different signed URL, so the body is part of what is signed.
        assertNotEquals(signed, AppUtils.signUrl(url, "{\"a\":2}"));
    }
}
