/*
 * Applies sync data staged in named tables to the app's local stores during a database upgrade,
 * then records the new version and closes the database. upgradeDatabase checks each staging table
 * with tableExists on a database from DatabaseFactory. When a table is present, it passes the
 * table's name to a SyncResponseDao method together with the stores that receive the rows. Form
 * tables are applied first, then work statuses, modified works and status histories. The upgrade
 * is synchronized, and its finally block runs whether the steps succeed or throw.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SyncResponseDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;

public class DatabaseUpgrader {
    Context context;

    public DatabaseUpgrader(Context context) {
        this.context = context;
    }

    public boolean tableExists(DatabaseWrapper db, String tableName) {
        String sql = "pragma table_info(" + tableName + ")";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, null);

            if (cursor == null)
                return false;
            if (cursor.getCount() <= 0)
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return true;
    }

    /**
     * Closes the shared helper's readable database first and then the helper itself.
     */
    public void closeDatabases(Context context) {
        DatabaseHelper.getInstance(context).getReadableDatabase().close();
        DatabaseHelper.getInstance(context).close();
    }

    synchronized public boolean upgradeDatabase(Context context) {
        try {
            DatabaseWrapper db = DatabaseFactory.createDatabase(context);

            DatabaseWrapper oldDb = DatabaseManager.getInstance(context).getSharedDatabase();

            SyncResponseDao syncResponseDao = SyncResponseDao.getInstance(context);
            FormRepository formRepository = FormRepository.getInstance(this.context);
            LocationsDao locationsDao = LocationsDao.getInstance(this.context);
            FieldsDao fieldsDao = FieldsDao.getInstance(this.context);
            SectionFieldStore sectionFieldStore = SectionFieldStore.getInstance(this.context);
            WorkStatusStore workStatusStore = WorkStatusStore.getInstance(this.context);
            WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(this.context);
            WorksDao worksDao = WorksDao.getInstance(context);

            // formUuids and deletedFormUuids are created once and handed to both form passes, so
            // the added and modified tables write into the same two lists.
            ArrayList<Long> formUuids = new ArrayList<>();

            ArrayList<Long> deletedFormUuids = new ArrayList<>();

            HashSet<Long> updatedWorkIds = new HashSet<>();

            FormJsonBuilder formJsonBuilder = new FormJsonBuilder(this.context);

            if (tableExists(db, "forms_data_added")) {
                syncResponseDao.applySyncedForms(
                        "forms_data_added",
                        formUuids,
                        formRepository,
                        locationsDao,
                        fieldsDao,
                        sectionFieldStore,
                        deletedFormUuids,
                        oldDb
                );
            }

            if (tableExists(db, "forms_data_modified")) {
                syncResponseDao.applySyncedForms(
                        "forms_data_modified",
                        formUuids,
                        formRepository,
                        locationsDao,
                        fieldsDao,
                        sectionFieldStore,
                        deletedFormUuids,
                        oldDb
                );
            }

            // Work statuses are applied with null as the second argument, and the ids collected go
            // into updatedWorkIds.
            if (tableExists(db, "works_data_work_status")) {
                syncResponseDao.processWorkStatuses(
                        "works_data_work_status",
                        workStatusStore,
                        null,
                        formJsonBuilder,
                        updatedWorkIds
                );
            }

            if (tableExists(db, "works_data_modified")) {
                syncResponseDao.markRelevantWorks("works_data_modified", worksDao);
            }

            if (tableExists(db, "works_data_work_status_histories")) {
                syncResponseDao.saveAllWorkStatusHistories(
                        "works_data_work_status_histories",
                        workStatusHistoryDao
                );
            }

            return true;
        } catch (Exception e) {
            // Any exception from a step makes the method return false, after its stack trace is
            // formatted into a string.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            sw.toString();
            return false;
        } finally {
            // Runs on success and on failure alike: the stored database version is set to the
            // current one, the databases are closed and the static DatabaseHelper.database field
            // is cleared.
            AppUtils.setStoredDatabaseVersion(this.context, AppUtils.getCurrentDatabaseVersion(this.context));
            closeDatabases(this.context);
            DatabaseHelper.database = null;
        }
    }
}
