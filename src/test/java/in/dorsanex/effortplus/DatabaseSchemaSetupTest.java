/*
 * Robolectric tests of the app's SQLite schema. A fresh database is built through
 * EffortDatabaseHelper, and source files are scanned for table names passed as string literals to
 * query, insert, update and delete calls; each name must exist as a table or view. Rows are saved
 * and read back through several DAOs. DatabaseSchemaSetup.onItemMoved is run over an older
 * in-memory database to check that missing tables and columns are added while existing rows
 * survive. setUp resets the helper, manager and settings singletons first, so each test builds its
 * own database.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.dao.CleanUpEventDao;
import in.dorsanex.effortplus.dao.CountryDao;
import in.dorsanex.effortplus.dao.NeighboringCellInfoDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.CleanUpEventDto;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseSchemaSetupTest {

    private Application context;

    /** The helper and the manager keep the database of an earlier test; each test starts anew. */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset(EffortDatabaseHelper.class, DatabaseManager.class, SettingsStore.class);
    }

    /**
     * Collects the lower-cased names of all tables and views, so the lookup at the scan ignores
     * case. "sqlite_master" is added by hand because the catalog does not list itself, so a DAO
     * call on it does not count as missing.
     */
    private static Set<String> tablesOf(SQLiteDatabase db) {
        Set<String> names = new TreeSet<>();
        names.add("sqlite_master");
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table', 'view')", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0).toLowerCase());
        }
        cursor.close();
        return names;
    }

    @Test
    public void freshDatabaseHasEveryTableTheDaosUse() throws Exception {
        SQLiteDatabase db = EffortDatabaseHelper.getInstance(context).getWritableDatabase();
        Set<String> tables = tablesOf(db);

        // Captures the first argument of a call such as db.update("jobs", values, ...) or
        // insertOrThrow("jobs", ...) when that argument is a string literal of word characters,
        // giving "jobs". Calls whose table name comes from a constant or variable are not matched
        // and so are not checked.
        Pattern call = Pattern.compile("\\.(?:query|insert\\w*|update|delete)\\(\\s*\"(\\w+)\"");
        List<String> missing = new ArrayList<>();
        List<File> daos = new ArrayList<>();
        for (String dir : new String[]{"dao", "db", "data"}) {
            // The path is relative to the directory the tests run in. listFiles returns null for a
            // missing folder, which is skipped, and it lists only direct children, not subfolders.
            File[] files = new File("src/main/java/in/dorsanex/effortplus/" + dir).listFiles();
            if (files != null) {
                daos.addAll(Arrays.asList(files));
            }
        }
        for (File dao : daos) {
            Matcher matcher = call.matcher(new String(Files.readAllBytes(dao.toPath()), StandardCharsets.UTF_8));
            while (matcher.find()) {
                if (!tables.contains(matcher.group(1).toLowerCase())) {
                    missing.add(dao.getName() + ": " + matcher.group(1));
                }
            }
        }
        // Guards against a vacuous pass: if the source folders were not found, daos would be
        // empty, missing would stay empty, and the next assertion would succeed.
        assertTrue(daos.size() > 200);
        // Comparing against an empty list makes a failure print every "File.java: table" pair that
        // has no table.
        assertEquals(new ArrayList<String>(), missing);
        // Resetting CountryDao makes getInstance build a new instance against this test's
        // database.
        Singletons.reset(CountryDao.class);
        assertTrue(CountryDao.getInstance(context).getCountryNames().contains("India")); // the customer screens' country list
    }

    @Test
    public void daosSaveAndReadBackRows() throws Exception {
        SettingsStore.getInstance(context).setSetting("employeeId", "41");
        // The second write with the same key must replace the first, not add a second row.
        SettingsStore.getInstance(context).setSetting("employeeId", "42");
        // A new SettingsStore instance reads 42 back, so the overwrite must have reached storage
        // rather than only the earlier instance.
        Singletons.reset(SettingsStore.class);
        assertEquals(Long.valueOf(42), SettingsStore.getInstance(context).getLong("employeeId"));

        NeighboringCellInfoDao cells = NeighboringCellInfoDao.getInstance(context);
        NeighboringCellInfoDto cell = new NeighboringCellInfoDto();
        cell.setCellId(4051);
        cell.setCellLac(12);
        cell.setLocationId(3L);
        cells.save(cell);
        assertEquals(1, cells.findByLocationId(3L).size());
        // A location id with no rows gives null, not an empty list.
        assertNull(cells.findByLocationId(4L));

        CleanUpEventDao events = CleanUpEventDao.getInstance(context);
        CleanUpEventDto event = new CleanUpEventDto();
        event.setEventName("form");
        event.setEventLocalId(11L);
        event.setComment("deleted on device");
        events.save(event);
        List<CleanUpEventDto> unsynced = events.findUnsyncedBatch();
        assertEquals(1, unsynced.size());
        // The saved event's local id comes from the unsynced batch, and a deleted-at time must be
        // stored for it.
        assertTrue(events.getDeletedAt(unsynced.get(0).getLocalId()) != null);
    }

    @Test
    public void upgradeAddsMissingTablesAndColumnsAndKeepsRows() {
        // An in-memory database whose holidays table has only _id and title stands in for an older
        // schema that predates start_time and the other tables.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE holidays (_id INTEGER PRIMARY KEY, title TEXT)");
        ContentValues holiday = new ContentValues();
        holiday.put("title", "New year");
        db.insert("holidays", null, holiday);

        DatabaseWrapper wrapper = new DatabaseWrapper(false);
        wrapper.setDatabase(db);
        // Called on the old database as an upgrade from version 1 to 2.
        new DatabaseSchemaSetup(context).onItemMoved(wrapper, 1, 2);

        // Selecting start_time fails unless the upgrade added that column. The pre-existing row
        // must keep its title and get null in the new column.
        Cursor cursor = db.rawQuery("SELECT title, start_time FROM holidays", null);
        assertTrue(cursor.moveToNext());
        assertEquals("New year", cursor.getString(0));
        assertTrue(cursor.isNull(1));
        cursor.close();
        // Tables and views absent from the old database must be created by the upgrade.
        assertTrue(tablesOf(db).contains("works"));
        assertTrue(tablesOf(db).contains("work_form_fields_view"));
    }

    @Test
    public void anUpgradeOfADatabaseThatHasTheCleanUpRulesTableAddsNoColumnTwice() {
        // The database already has the full current schema. SQLite rejects adding a column that
        // exists, so the upgrade completing without an exception shows that existing columns are
        // skipped.
        SQLiteDatabase db = EffortDatabaseHelper.getInstance(context).getWritableDatabase();
        DatabaseWrapper wrapper = new DatabaseWrapper(false);
        wrapper.setDatabase(db);
        new DatabaseSchemaSetup(context).onItemMoved(wrapper, 1, 2);
        assertTrue(tablesOf(db).contains("form_clean_up_rules"));
    }
}
