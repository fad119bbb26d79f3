/*
 * Builds a sync file with SqliteWriter: 50 tables of the staging shape, where table t holds t rows
 * except table_7 with 3000, and every ninth id carries a long text. The bytes go to a temporary
 * file that Android's SQLite opens, checks for integrity, counts, sums and reads back in full for
 * table_7, then updates 2500 rows and checks integrity again.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import stubserver.SqliteWriter;

import static org.junit.Assert.assertEquals;

/**
 * The server stand-in writes the sync answer as a SQLite file of its own making; the device
 * opens it with SQLite, reads its staging tables and marks rows processed. Big tables take
 * several pages, with interior pages over them, and long records spill into overflow pages.
 * (A plain Application: the file is read as SQLite reads it, whatever the app's state.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncDatabaseFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theDeviceReadsAndUpdatesTheStagingTablesThatTheServerWrites() throws Exception {
        SqliteWriter writer = new SqliteWriter();
        StringBuilder expected = new StringBuilder();
        for (int t = 0; t < 50; t++) {
            String table = "table_" + t;
            writer.table(table, "CREATE TABLE " + table
                    + " (autoId INTEGER PRIMARY KEY, json_data TEXT, processed INTEGER DEFAULT 0, formId INTEGER, entityId INTEGER)");
            // table_0 ends up empty, and table_7 gets 3000 rows, enough to span several pages.
            for (long row = 1; row <= (t == 7 ? 3000 : t); row++) {
                String json = "{\"id\":" + row + ",\"text\":\"" + "\u00e9x".repeat(row % 9 == 0 ? 5000 : (int) row % 40) + "\"}";
                // formId is row × 100003; entityId is null for even rows and -row for odd ones.
                writer.row(table, row, json, 0L, row * 100003L, row % 2 == 0 ? null : -row);
                if (t == 7) {
                    expected.append(json);
                }
            }
        }
        File file = folder.newFile("sync_data.sqlite");
        Files.write(file.toPath(), writer.toBytes());

        // The flags lack OPEN_READONLY, so the file is opened read-write and the later update can
        // run.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            assertEquals("ok", string(db, "pragma integrity_check"));
            assertEquals("50", string(db, "select count(*) from sqlite_master where type = 'table'"));
            assertEquals("0", string(db, "select count(*) from table_0"));
            // formId sums to 100003 × (1+…+3000) = 100003 × 3000·3001/2; sum() skips the null even
            // rows, and the odd ids 1…2999 are the first 1500 odd numbers, so entityId sums to
            // -1500².
            assertEquals("3000 " + 3000L * 3001 / 2 * 100003L + " " + (-1500L * 1500),
                    string(db, "select count(*) || ' ' || sum(formId) || ' ' || sum(entityId) from table_7"));
            StringBuilder read = new StringBuilder();
            try (Cursor rows = db.rawQuery("select json_data from table_7 order by autoId", null)) {
                while (rows.moveToNext()) {
                    read.append(rows.getString(0));
                }
            }
            assertEquals(expected.toString(), read.toString());
            assertEquals("{\"id\":49,\"text\":\"" + "\u00e9x".repeat(9) + "\"}", string(db, "select json_data from table_49 where autoId = 49"));

            // The update spans many pages; 3000 − 2500 leaves 500 unprocessed, and the second
            // integrity check confirms the write left the file consistent.
            db.execSQL("update table_7 set processed = 1 where autoId <= 2500");
            assertEquals("500", string(db, "select count(*) from table_7 where processed = 0"));
            assertEquals("ok", string(db, "pragma integrity_check"));
        } finally {
            db.close();
        }
    }

    /**
     * Returns the first column of the first row; on an empty result getString throws, because
     * moveToFirst left the cursor before the first row.
     */
    private static String string(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
