/*
 * Starts the stub server from seed.json on a fixed local port before each test and stops it after,
 * then drives it with raw HTTP POSTs as the device does. post sends a JSON body and parses the
 * reply as one JSON object, while call does the transport and asserts HTTP 200, so a refusal shows
 * up as a code field inside a 200 body. sync takes a zipped sync answer, unpacks its first entry
 * to a temporary file and opens it with SQLite, and column reads a staging table's json_data in
 * autoId order.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import stubserver.Json;
import stubserver.Server;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the server stand-in that the app's branches read: which sign-in it refuses with
 * which code, and what one sync sends to which device. (A plain Application: the sync answer is
 * read with SQLite, as the device reads it.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInServerRulesTest {

    /**
     * Every request goes to the loopback address on the default port that setUp binds; the paths
     * passed to post and call are appended after the trailing slash.
     */
    private static final String BASE = "http://127.0.0.1:" + Server.DEFAULT_PORT + "/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, loaded from the seed, so device bindings and stored forms from
        // one test's sign-ins and uploads do not carry into the next.
        server = Server.start(Store.load(Paths.get("stubs/server/seed.json")), Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        // Stopping here frees the port, so the next test's setUp can bind the same one.
        server.stop();
    }

    @Test
    public void signInIsRefusedWithTheCodeTheAppBranchesOn() throws Exception {
        // An unknown device asking init before any sign-in is refused with 5020; codes parse as
        // Long values, which is why the expected values carry the L suffix.
        assertEquals(5020L, post("service/init/?code=A", "{\"code\":\"A\"}").get("code"));
        // A known user with a wrong password gets 4018.
        assertEquals(4018L, post("service/init/login?code=A&override=1",
                "{\"code\":\"A\",\"username\":\"asha.rao@example.com\",\"password\":\"wrong\"}").get("code"));
        // A second seeded user with the correct password is still refused, with a different code,
        // 4028.
        assertEquals(4028L, post("service/init/login?code=A&override=1",
                "{\"code\":\"A\",\"username\":\"vikram.iyer@example.com\",\"password\":\"vikram-pass\"}").get("code"));
        // A wrong activation code on the OTP path is refused with the same 4018 as a wrong
        // password.
        assertEquals(4018L, post("service/init/otp/?code=A", "{\"code\":\"A\",\"empPhone\":\"9000000001\",\"activationcode\":\"0000\"}").get("code"));

        // The right activation code returns a session for employee 1001; init from the same device
        // then yields the same effortToken, showing device A is now bound to that employee.
        Map<String, Object> session = post("service/init/otp/?code=A", "{\"code\":\"A\",\"empPhone\":\"9000000001\",\"activationcode\":\"4321\"}");
        assertEquals("1001", session.get("empId"));
        assertEquals(session.get("effortToken"), post("service/init/?code=A", "{\"code\":\"A\"}").get("effortToken"));

        // the account is in use on device A: device B gets it only by overriding
        assertEquals(4019L, post("service/init/otp/?code=B", "{\"code\":\"B\",\"empPhone\":\"9000000001\",\"activationcode\":\"4321\"}").get("code"));
        // With override=1 device B takes the account over despite the 4019 above; the following
        // asserts show that this unbinds device A.
        assertEquals("1001", post("service/init/otp/?code=B&override=1",
                "{\"code\":\"B\",\"empPhone\":\"9000000001\",\"activationcode\":\"4321\"}").get("empId"));
        // device A, known to the server, maps to no employee now
        assertEquals(4018L, post("service/init/?code=A", "{\"code\":\"A\"}").get("code"));
        // A sync for employee 1001 from the unbound device A gets 5020, the same code as a device
        // that never signed in.
        assertEquals(5020L, post("service/sync/compress/1001?code=A", "{}").get("code"));
    }

    @Test
    public void aSyncKeepsUploadsUnderOneIdAndSendsWhatChangedSinceTheDevicesLastSync() throws Exception {
        // Binds device A to employee 1001 by password; override=1 keeps an earlier binding from
        // causing 4019.
        post("service/init/login?code=A&override=1", "{\"code\":\"A\",\"username\":\"asha.rao@example.com\",\"password\":\"asha-pass\"}");
        // One added form with device-side id 7 and one field whose value fills %s, so both syncs
        // send the same form with different field values.
        String upload = "{\"forms\":{\"added\":[{\"clientFormId\":7,\"formSpecId\":501}],"
                + "\"fields\":[{\"clientFormId\":7,\"fieldSpecId\":5013,\"fieldValue\":\"%s\"}]}}";
        // A first sync without syncTime gets every seeded form spec, in this order, and all three
        // customers, plus the uploaded form echoed back in forms_data_added.
        SQLiteDatabase first = sync("service/sync/compress/1001?code=A", String.format(upload, "first"));
        assertEquals(List.of("Visit Report", "Order", "Customer"), column(first, "forms_specs_form_specs", "formTitle"));
        assertEquals(3, column(first, "customers", "customerId").size());
        // The row holding clientFormId is the one mapped back to device A's id; its server-side
        // formId is read further down.
        Map<String, Object> form = uploaded(column(first, "forms_data_added", null));
        assertEquals(7L, form.get("clientFormId"));
        assertEquals(1001L, form.get("filledBy"));

        // the same form sent again (its answer was lost) stays one form, its fields replaced
        Thread.sleep(2100);
        // The sleep of 2.1 s and a cutoff one second back, cut to whole seconds, put the cutoff
        // between 1 and 2 s ago, so the first sync's writes fall before it; e.g. a now of 12.734 s
        // past the minute gives a cutoff of 11 s.
        String since = Instant.now().minusMillis(1000).toString().replaceFirst("\\.\\d+Z$", "Z");
        // Customer 7003 is copied, renamed and put back so the store holds a change made after the
        // cutoff.
        Map<String, Object> customer = new LinkedHashMap<>(server.store().find("customers", 7003));
        customer.put("customerName", "Harbour Supplies and Sons");
        server.store().put("customers", customer);
        SQLiteDatabase second = sync("service/sync/compress/1001?code=A&syncTime=" + since, String.format(upload, "second"));
        // The list of form_fields rows is filtered in place down to the uploaded form's server
        // formId; exactly one row left means the resent field replaced the first rather than being
        // added beside it.
        List<Store.Row> fields = server.store().rows("form_fields");
        fields.removeIf(row -> !form.get("formId").equals(row.json.get("formId")));
        assertEquals(1, fields.size());
        assertEquals("second", fields.get(0).json.get("fieldValue"));
        // No spec changed after the cutoff, so the specs table is empty; the renamed customer, the
        // form (now as modified) and its new field are all that come back.
        assertEquals(List.of(), column(second, "forms_specs_form_specs", "formTitle"));
        assertEquals(List.of("Harbour Supplies and Sons"), column(second, "customers", "customerName"));
        assertEquals(List.of(form.get("formId")), column(second, "forms_data_modified", "formId"));
        assertEquals(List.of("second"), column(second, "forms_data_fields", "fieldValue"));

        // another device of the employee gets the form, but not device A's own id of it
        post("service/init/login?code=B&override=1", "{\"code\":\"B\",\"username\":\"asha.rao@example.com\",\"password\":\"asha-pass\"}");
        // Device B signs in as the same employee and syncs without syncTime, so it gets the full
        // set, including the form under its server formId.
        List<Object> onB = column(sync("service/sync/compress/1001?code=B", "{}"), "forms_data_added", null);
        assertTrue(onB.toString().contains("\"formId\":" + form.get("formId")));
        // The clientFormId key, device A's own id for the form, is absent from device B's rows.
        assertFalse(onB.toString().contains("clientFormId"));
    }

    /** The form of the rows that device A uploaded. */
    private static Map<String, Object> uploaded(List<Object> rows) {
        // Parses each row's json_data and returns the first one holding clientFormId; with none,
        // it returns null and the later form.get calls throw.
        for (Object row : rows) {
            Map<String, Object> form = Json.object(row.toString());
            if (form.containsKey("clientFormId")) {
                return form;
            }
        }
        return null;
    }

    private static Map<String, Object> post(String path, String body) throws Exception {
        // The reply is decoded as UTF-8 before parsing.
        return Json.object(new String(call(path, body), StandardCharsets.UTF_8));
    }

    private static byte[] call(String path, String body) throws Exception {
        // A new connection per call; setDoOutput must come before getOutputStream for a request
        // body to be written.
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the test here, so every refusal under test must arrive as a
        // code in a 200 body.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The sync answer: a zipped SQLite file, opened as the device opens it. */
    private SQLiteDatabase sync(String path, String body) throws Exception {
        byte[] zipped = call(path, body);
        // The temporary folder rule removes this file after the test.
        File file = folder.newFile();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(zipped))) {
            // Only the first zip entry is read; the assertion fails on an archive without entries.
            assertTrue(zip.getNextEntry() != null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            zip.transferTo(out);
            Files.write(file.toPath(), out.toByteArray());
        }
        // Opened read-only, as the answer is only inspected here, never changed.
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** A key of each row's record (the whole json_data when key is null), in row order. */
    private static List<Object> column(SQLiteDatabase db, String table, String key) {
        List<Object> values = new ArrayList<>();
        // The table name is concatenated into the SQL, so only fixed names are passed; ordering by
        // autoId gives the row order the list assertions compare against.
        try (Cursor cursor = db.rawQuery("select json_data from " + table + " order by autoId", null)) {
            while (cursor.moveToNext()) {
                // With a null key the raw json_data string is kept; otherwise the row is parsed
                // and the key's value taken, which is null when the key is absent.
                values.add(key == null ? cursor.getString(0) : Json.object(cursor.getString(0)).get(key));
            }
        }
        return values;
    }
}
