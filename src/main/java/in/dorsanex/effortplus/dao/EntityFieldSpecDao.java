/*
 * Queries entity_field_specs, alone or joined with section_field_specs, to answer questions about
 * the fields of an entity spec. It fetches single fields by id, selector, identifier flag or
 * selector path, as well as ordered field lists and labels. getCached and getFieldType fill the
 * shared map lazily from loadById, and saveSpec writes through the shared database handle under
 * the instance lock. Several queries leave out the same fixed set of type codes, and the list
 * methods return null instead of an empty list when nothing matches. The last four public methods
 * only delegate to other methods.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton DAO for entity_field_specs with an in-memory cache keyed by local id; the cache lives
 * as long as the process, and the entry of a saved spec is dropped on save.
 */
public class EntityFieldSpecDao {
    private static EntityFieldSpecDao instance;
    private Context context;
    /**
     * Being a ConcurrentHashMap, it lets getCached and getFieldType read and fill it without a
     * lock; it holds no null keys or values, because both callers check before they put.
     */
    private Map<Long, EntityFieldSpec> cache;

    private EntityFieldSpecDao(Context context) {
        this.cache = new ConcurrentHashMap<>();
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static EntityFieldSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new EntityFieldSpecDao(context);
        }
        return instance;
    }

    /**
     * Returns true when the entity spec has at least one field whose type is not in the excluded
     * list; once moveToNext has succeeded, getCount is at least 1, so the result rests on
     * moveToNext.
     */
    public boolean hasFields(long entitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("entity_field_specs", new String[]{"_id"},
                    "entity_spec_id = " + entitySpecId +
                            " AND type NOT IN(13, 12, 22, 27, 6, 5, 25)", null, null, null, null);
            if (!c.moveToNext()) {
                return false;
            }
            return c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * The id and selector are bound as arguments; when several fields of one entity spec share a
     * selector, ordering by _id DESC returns the one with the highest _id.
     */
    public EntityFieldSpec getBySelector(long specId, String selector) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("entity_field_specs",
                    EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = ? AND selector = ?",
                    new String[]{"" + specId, selector},
                    null, null, "_id DESC");
            if (!c.moveToNext()) {
                return null;
            }

            EntityFieldSpec spec = new EntityFieldSpec();
            spec.loadFromCursor(c);
            return spec;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the cached spec, or loads it with loadById and caches it. A null id returns null
     * without a query, and a missing row is not cached, so every later call for it queries again.
     */
    public EntityFieldSpec getCached(Long id) {
        if (id == null) {
            return null;
        }
        EntityFieldSpec cachedSpec = cache.get(id);
        if (cachedSpec != null) {
            return cachedSpec;
        }
        EntityFieldSpec spec = loadById(id);
        if (spec != null) {
            cache.put(id, spec);
        }
        return spec;
    }

    /**
     * Always reads from the database and never touches the cache; returns null when no row has
     * this id.
     */
    public EntityFieldSpec loadById(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("entity_field_specs", EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "_id = " + id, null, null, null, null);
            if (!c.moveToNext()) {
                return null;
            }
            EntityFieldSpec field = new EntityFieldSpec();
            field.loadFromCursor(c);
            return field;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    //FOR PARENT CHILD NAVIGATION
    public Long getIdByPath(long specId, String firstStep,
                            String secondStep, String thirdStep) {

        // Follows a path of three selectors. firstStep picks a type-14 section field of the form
        // spec, and its type_extra names an entity spec; secondStep picks a type-14 field there,
        // whose type_extra names the next entity spec; thirdStep picks the field whose id is
        // returned. The result is null when any step finds nothing.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT efs1._id FROM section_field_specs sfs"
                + " JOIN entity_field_specs efs JOIN entity_field_specs efs1"
                + " ON sfs.type_extra = efs.entity_spec_id AND efs.type_extra = efs1.entity_spec_id"
                + " WHERE sfs.form_spec_id = " + specId
                + " AND sfs.type = 14 AND efs.type = 14"
                + " AND sfs.selector = ? AND efs.selector = ? AND efs1.selector = ?";

        Cursor c = null;
        try {
            // The "" + prefix turns a null step into the text null instead of passing a null bind
            // argument.
            c = db.rawQuery(query, new String[]{"" + firstStep, "" + secondStep, "" + thirdStep});
            if (!c.moveToNext()) {
                return null;
            }

            return c.getLong(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads only the label column; returns null when no row has this id.
     */
    public String getLabel(long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("entity_field_specs",
                    new String[]{"label"},
                    "_id = " + id, null, null, null, null);
            if (!c.moveToNext()) {
                return null;
            }
            return c.getString(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the fields of the entity spec ordered by display_order, or null when it has none;
     * the list is sized to the row count before loading.
     */
    public List<EntityFieldSpec> getAllBySpec(long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<EntityFieldSpec> list = null;
        Cursor c = null;
        try {
            c = db.query("entity_field_specs", EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = " + formSpecId, null, null, null,
                    "display_order");
            if (c.getCount() > 0) list = new ArrayList<EntityFieldSpec>(c.getCount());
            while (c.moveToNext()) {
                EntityFieldSpec spec = new EntityFieldSpec();
                spec.loadFromCursor(c);
                list.add(spec);
            }
            return list;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Works like getAllBySpec, with isGetRequired adding a filter on required = 'true'; for spec 8
     * with the flag set, the where clause is entity_spec_id = 8 AND required = 'true'.
     */
    public List<EntityFieldSpec> getFieldsBySpec(long formSpecId, boolean isGetRequired) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<EntityFieldSpec> list = null;
        Cursor c = null;
        try {
            String[] columns = EffortProvider.EntityFieldSpecs.ALL_COLUMNS;
            String requiredClause;
            StringBuilder sb = new StringBuilder();
            sb.append("entity_spec_id = ");
            sb.append(formSpecId);
            if (isGetRequired) {
                requiredClause = " AND required = 'true'";
            } else {
                requiredClause = "";
            }
            sb.append(requiredClause);
            c = db.query("entity_field_specs", columns, sb.toString(), null, null, null,
                    "display_order");
            if (c.getCount() > 0) list = new ArrayList<EntityFieldSpec>(c.getCount());
            while (c.moveToNext()) {
                EntityFieldSpec spec = new EntityFieldSpec();
                spec.loadFromCursor(c);
                list.add(spec);
            }
            return list;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Uses the same type exclusion as hasFields and returns full rows in query order (there is no
     * ORDER BY), or null when none match; a null entitySpecId compares the column with null and
     * matches nothing.
     */
    public List<EntityFieldSpec> getDisplayFields(Long entitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<EntityFieldSpec> list = null;
        try {
            c = db.query("entity_field_specs",
                    EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = " + entitySpecId +
                            " AND type NOT IN(13, 12, 22, 27, 6, 5, 25)", null, null, null, null
            );
            if (c.getCount() > 0) list = new ArrayList<>(c.getCount());

            while (c.moveToNext()) {
                EntityFieldSpec spec = new EntityFieldSpec();
                spec.loadFromCursor(c);
                list.add(spec);
            }

            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the first identifier field outside the excluded types, or null; if several
     * identifier fields exist, the query decides which one comes first.
     */
    public EntityFieldSpec getIdentifierField(long entitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("entity_field_specs",
                    EffortProvider.EntityFieldSpecs.ALL_COLUMNS,
                    "entity_spec_id = " + entitySpecId +
                            " AND identifier = 'true'" +
                            " AND type NOT IN (13, 12, 22, 27, 6, 5, 25)", null, null, null, null);
            if (!c.moveToNext()) {
                return null;
            }
            EntityFieldSpec spec = new EntityFieldSpec();
            spec.loadFromCursor(c);
            return spec;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Collects every identifier label, with no type exclusion, and joins them. For example, labels
     * a, b and c give a||','||b||','||c, a single label is returned alone, and no labels give the
     * empty string.
     */
    public String getIdentifierLabels(long specId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String concatenation = "";
        List<String> labels = new ArrayList<>();
        Cursor fieldCursor = null;
        try {
            fieldCursor = db.query(
                    "entity_field_specs",
                    new String[]{"label"},
                    "entity_spec_id = " + specId +
                            " AND identifier = 'true'", null, null, null,
                    null);
            while (fieldCursor.moveToNext()) {
                labels.add(fieldCursor.getString(0));
            }
            if (labels.size() > 0) {
                // joins labels into an SQL concatenation expression
                String divider = "||','||";
                for (int i = 0; i < labels.size(); i++) {
                    if (i >= 1 && i <= labels.size() - 1) {
                        concatenation += divider;
                    }
                    concatenation += labels.get(i);
                }
            }
            return concatenation;
        } finally {
            if (fieldCursor != null) fieldCursor.close();
        }
    }

    /**
     * Resolves a two-step selector path as getIdByPath does, with modulePrefix and section as the
     * selectors, but stops at the entity field; it returns 0, not null, when nothing matches.
     */
    public Long getFormFieldId(long specId, String modulePrefix, String section,
                               String fieldname) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            @SuppressWarnings("SqlDialectInspection")
            String query = "SELECT efs._id FROM section_field_specs sfs"
                    + " JOIN entity_field_specs efs ON sfs.type_extra = efs.entity_spec_id"
                    + " WHERE sfs.form_spec_id = " + specId
                    + " AND sfs.type = 14 AND efs.type = 14"
                    + " AND sfs.selector = ? AND efs.selector = ?";

            c = db.rawQuery(query , new String[]{"" + modulePrefix, "" + section});
            return c.moveToNext() ? c.getLong(0) : 0L;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the label of the first field with storeColumnType 1, or the empty string when there
     * is none.
     */
    public String getStoredLabel(long entitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("entity_field_specs",
                    new String[]{"label"},
                    "entity_spec_id = " + entitySpecId +
                            " AND storeColumnType = 1", null, null, null, null);
            return c.moveToNext() ? c.getString(0) : "";
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns -1 for a null id or a missing row; a cache hit whose type is null does not count, so
     * the row is read again and replaces the cached entry.
     */
    public int getFieldType(Long id) {
        if (id == null) {
            return -1;
        }
        EntityFieldSpec spec = cache.get(id);
        if (spec != null && spec.getType() != null) {
            return spec.getType();
        }
        spec = loadById(id);
        if (spec != null) {
            cache.put(id, spec);
            // A freshly loaded spec with a null type gives -1.
            return spec.getType() != null ? spec.getType() : -1;
        }
        return -1;
    }

    /**
     * Returns true when any field of the entity spec has type 15; as in hasFields, the result
     * rests on moveToNext.
     */
    public boolean hasListField(long entitySpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.query("entity_field_specs", new String[]{"_id"},
                    "entity_spec_id = " + entitySpecId
                            + " AND type = 15", null, null, null, null);
            if (!c.moveToNext()) {
                return false;
            }
            return c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts and ignores conflicts, then updates by local id when the insert was ignored or
     * areEqual finds that the new id differs from the local id. Example: local id 12 is already
     * stored, the insert returns -1, and row 12 is updated. With a null local id, the update
     * clause compares _id with null and changes no rows.
     */
    public synchronized void saveSpec(EntityFieldSpec spec) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = spec.toContentValues(null);
        long newLocalId = db.insertWithOnConflict("entity_field_specs",
                null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (newLocalId == -1 || !AppUtils.areEqual(spec.getLocalId(), newLocalId)) {
            db.update("entity_field_specs", values,
                    "_id = " + spec.getLocalId(), null);
        }
        if (spec.getLocalId() != null) {
            cache.remove(spec.getLocalId());
        }
    }

    public EntityFieldSpec getFieldSpec(long id) {
        return loadById(id);
    }

    public EntityFieldSpec getPrimaryFieldSpec(Long entitySpecId) {
        return getIdentifierField(entitySpecId);
    }

    public List<EntityFieldSpec> getSecondaryFieldSpecs(Long entitySpecId) {
        return getDisplayFields(entitySpecId);
    }

    /**
     * Gives the same result as getFieldType, including -1 for a null or unknown id.
     */
    public int getType(Long id) {
        return getFieldType(id);
    }
}
