/*
 * Loads and saves section field specs in entity_section_field_specs, turning each row into a
 * SectionFieldSpec2 through readFromCursor. getSpecOrder keeps a per-id cache filled from
 * getSpecById. saveSpec drops the id from that cache before writing, so the next lookup reloads
 * the row. Saving inserts the row, or updates the existing row when the insert is ignored.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SectionFieldSpec2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntitySectionFieldDao {

    private static EntitySectionFieldDao instance;
    /**
     * Map from spec id to loaded spec that is safe for concurrent access. getSpecOrder fills it,
     * and saveSpec clears one id at a time.
     */
    private Map<Long, SectionFieldSpec2> specCache = new ConcurrentHashMap<Long, SectionFieldSpec2>();
    private Context context;

    private EntitySectionFieldDao(Context context) {
        this.context = context;
    }

    /**
     * The first context passed is kept for the life of the single instance.
     */
    public static EntitySectionFieldDao getInstance(Context context) {
        if (instance == null) {
            instance = new EntitySectionFieldDao(context);
        }
        return instance;
    }

    /**
     * Returns the spec with this id, or null when no row matches.
     */
    public SectionFieldSpec2 getSpecById(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = database.query("entity_section_field_specs",
                    EffortProvider.EntitySectionFieldSpecs.ALL_COLUMNS,
                    "_id = " + id,
                    null, null, null, null);
            if (c.moveToNext()) {
                SectionFieldSpec2 sectionFieldSpec = new SectionFieldSpec2();
                sectionFieldSpec.readFromCursor(c);
                return sectionFieldSpec;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns the specs for one entity spec and section spec in display_order, optionally only
     * those with required = 'true'. Returns null, not an empty list, when none match.
     */
    public List<SectionFieldSpec2> getSectionSpecs(long customerSpecId, long customerSectionSpecId, boolean onlyRequired) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<SectionFieldSpec2> sectionSpecs = null;
        String CustomerFieldSpecWhereClause = "entity_spec_id = " + customerSpecId + " AND " +
                "section_spec_id = " + customerSectionSpecId;

        if (onlyRequired)
            CustomerFieldSpecWhereClause = CustomerFieldSpecWhereClause + " AND required = 'true'";

        try {
            c = database.query("entity_section_field_specs",
                    EffortProvider.EntitySectionFieldSpecs.ALL_COLUMNS,
                    CustomerFieldSpecWhereClause, null, null, null, "display_order");
            if (c.getCount() > 0)
                sectionSpecs = new ArrayList<SectionFieldSpec2>(c.getCount());
            while (c.moveToNext()) {
                SectionFieldSpec2 sectionSpec = new SectionFieldSpec2();
                sectionSpec.readFromCursor(c);
                sectionSpecs.add(sectionSpec);
            }
            return sectionSpecs;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the spec's type value, not a position. It gives -1 for a null id, an id with no row,
     * or a spec whose type is null. A cached spec with a null type is re-read from the database on
     * each call, so only specs that have a type are served from the cache.
     */
    public int getSpecOrder(Long id) {
        if (id == null) {
            return -1;
        }
        SectionFieldSpec2 sectionSpec = specCache.get(id);
        if (sectionSpec == null || sectionSpec.getType() == null) {
            sectionSpec = getSpecById(id);
            if (sectionSpec != null) {
                specCache.put(id, sectionSpec);
                return sectionSpec.getType() == null ? -1 : sectionSpec.getType();
            }
            return -1;
        }
        return sectionSpec.getType();
    }

    public String getUniqueId(long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        return queryUniqueId(id, database);
    }

    /**
     * Runs against whichever database handle is passed, and getUniqueId passes getDatabase().
     * Returns the unique_id, or null when the row is absent.
     */
    public String queryUniqueId(long id, DatabaseWrapper database) {
        Cursor c = null;
        try {
            c = database.query("entity_section_field_specs",
                    new String[]{"unique_id"},
                    "_id = " + id,
                    null, null, null, null);
            if (c.moveToNext()) {
                return c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Evicts the cached spec first so getSpecOrder reloads the saved values. With CONFLICT_IGNORE
     * the insert returns -1 when a row with a conflicting key already exists, and the update then
     * overwrites that row by _id.
     */
    public synchronized void saveSpec(SectionFieldSpec2 sectionFieldSpec) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        if (sectionFieldSpec.getId() != null) {
            specCache.remove(sectionFieldSpec.getId());
        }
        ContentValues values = sectionFieldSpec.toContentValues(null);
        long rowId = db.insertWithOnConflict("entity_section_field_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Only a freshly inserted row with the spec's id is left alone; otherwise the existing row is updated
        if (rowId != -1) {
            if (AppUtils.idEquals(sectionFieldSpec.getId(), rowId)) return;
        }
        db.update("entity_section_field_specs", values, "_id = " + sectionFieldSpec.getId(), null);
    }
}
