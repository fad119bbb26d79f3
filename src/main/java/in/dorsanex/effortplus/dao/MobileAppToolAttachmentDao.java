/*
 * Manages attachment display configurations for mobile app tools in the
 * mobile_app_tool_attachment_configurations table. It also reads attachment rows through a query
 * that EffortProvider.MobileAppToolAttachments.buildQuery builds from a tool id and a
 * configuration. getLatestAttachmentConfiguration supplies a stored configuration, and
 * getAttachmentCursor and getGroupedCounts both run the same built query for it. One lazily
 * created instance keeps the first Context it receives.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MobileAppToolAttachmentConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;

import app.adapters.SectionedAdapter.Section;

import java.util.ArrayList;
import java.util.List;

public class MobileAppToolAttachmentDao {

    private Context context;
    private static MobileAppToolAttachmentDao instance;

    private MobileAppToolAttachmentDao(Context context) {
        this.context = context;
    }

    public static MobileAppToolAttachmentDao getInstance(Context context) {
        if (instance == null)
            instance = new MobileAppToolAttachmentDao(context);

        return instance;
    }

    /**
     * Removes all stored configurations of the tool in one SQL statement; no row count is
     * returned.
     */
    public void deleteByMobileAppToolId(long mobileAppToolId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        db.execSql("DELETE FROM mobile_app_tool_attachment_configurations WHERE mobile_app_tool_id = " + mobileAppToolId);
    }

    /**
     * Turns group counts into section headers, where each section starts at the running total of
     * the earlier counts. For example, groups of 3 and 2 rows give headers at positions 0 and 3.
     */
    public List<Section> getGroupedCounts(Long mobileAppToolId, MobileAppToolAttachmentConfiguration mobileAppToolAttachmentConfiguration) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        List<Section> sections = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Groups rows by group_by_field_id but labels each section with that group's
            // group_by_field_vale text.
            cursor = db.rawQuery("SELECT group_by_field_vale,  COUNT(*) AS count FROM (" +
                    EffortProvider.MobileAppToolAttachments.buildQuery(mobileAppToolId, mobileAppToolAttachmentConfiguration) + ") GROUP BY group_by_field_id", null);
            // The offset is added after the section is created, so the first section always starts
            // at 0.
            int offset = 0;
            while (cursor.moveToNext()) {
                sections.add(new Section(offset, cursor.getString(0)));
                offset += cursor.getInt(1);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sections;
    }

    /**
     * Returns an open cursor, and closing it is left to the caller.
     */
    public Cursor getAttachmentCursor(Long mobileAppToolId, MobileAppToolAttachmentConfiguration mobileAppToolAttachmentConfiguration) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        return db.rawQuery(EffortProvider.MobileAppToolAttachments.buildQuery(mobileAppToolId, mobileAppToolAttachmentConfiguration), null);
    }

    /**
     * The highest _id counts as the latest. With a limit of 1 the loop sets the result at most
     * once, and null is returned when the tool has no configuration.
     */
    public MobileAppToolAttachmentConfiguration getLatestAttachmentConfiguration(Long mobileAppToolId) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();
        MobileAppToolAttachmentConfiguration mobileAppToolAttachmentConfiguration = null;
        Cursor cursor = null;
        try {
            cursor = db.query("mobile_app_tool_attachment_configurations", EffortProvider.MobileAppToolAttachmentConfigurations.ALL_COLUMNS,
                    "mobile_app_tool_id = " + mobileAppToolId, null, null, null, "_id DESC ", "1");

            while (cursor.moveToNext()) {
                mobileAppToolAttachmentConfiguration = new MobileAppToolAttachmentConfiguration();
                mobileAppToolAttachmentConfiguration.readFromCursor(cursor);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mobileAppToolAttachmentConfiguration;
    }

    /**
     * Works as insert-or-update, with the configuration's request param id used as the _id. An
     * ignored insert (-1) overwrites the row with that _id. A fresh row with a different id also
     * writes the same values over the row at that id.
     */
    public synchronized void saveAttachmentConfiguration(MobileAppToolAttachmentConfiguration mobileAppToolAttachmentConfiguration) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        ContentValues cv = mobileAppToolAttachmentConfiguration.toContentValues(null);
        long id = db.insertWithOnConflict("mobile_app_tool_attachment_configurations", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            // When the configuration has no id, only the newly inserted row remains.
            if (mobileAppToolAttachmentConfiguration.getMobileAppToolRequestParamId() != null) {
                if (!AppUtils.isEqual(mobileAppToolAttachmentConfiguration.getMobileAppToolRequestParamId(), id)) {
                    db.update("mobile_app_tool_attachment_configurations", cv, "_id = " +
                            mobileAppToolAttachmentConfiguration.getMobileAppToolRequestParamId(), null);
                }
            }
        } else {
            db.update("mobile_app_tool_attachment_configurations", cv, "_id = " +
                    mobileAppToolAttachmentConfiguration.getMobileAppToolRequestParamId(), null);
        }
    }

}
