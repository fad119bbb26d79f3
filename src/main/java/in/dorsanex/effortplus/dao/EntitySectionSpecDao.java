/*
 * Stores and lists the section specs of entity specs in entity_section_specs through one lazily
 * created shared instance. getSections() reads a spec's sections in display order, and save()
 * inserts a section or, when the insert does not land on its id, updates the row with that id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class EntitySectionSpecDao {
    private Context context;
    private static EntitySectionSpecDao instance;

    private EntitySectionSpecDao(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept for the life of the instance.
     */
    public static EntitySectionSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new EntitySectionSpecDao(context);
        }
        return instance;
    }

    /**
     * Sections come back sorted by display_order, and an entity spec without sections gives an
     * empty list. Each row is read through SectionSpec2.populateFromCursor.
     */
    public List<SectionSpec2> getSections(long id) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getDatabase();

        List<SectionSpec2> sections = new ArrayList<SectionSpec2>();
        Cursor cursor = null;

        try {
            cursor = db.query("entity_section_specs", EffortProvider.EntitySectionSpecs.ALL_COLUMNS,
                    "entity_spec_id = " + id, null,
                    null, null, "display_order");

            while (cursor.moveToNext()) {
                SectionSpec2 entitySpecs = new SectionSpec2();
                entitySpecs.populateFromCursor(cursor);
                sections.add(entitySpecs);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sections;
    }

    /**
     * Returns early only when the insert succeeded and SQLite assigned the section spec's own id.
     * Every other outcome updates the row whose _id is getSectionSpecId().
     */
    public synchronized void save(SectionSpec2 sectionSpec2) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = databaseManager.getSharedDatabase();

        ContentValues values = sectionSpec2.toContentValues(null);
        long rowId = db.insertWithOnConflict("entity_section_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId != -1 && AppUtils.longEquals(sectionSpec2.getSectionSpecId(), rowId)) {
            return;
        }
        db.update("entity_section_specs", values,
                "_id = " + sectionSpec2.getSectionSpecId(), null);
    }
}
