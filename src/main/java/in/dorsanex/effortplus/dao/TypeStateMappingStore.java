/*
 * Keeps the mappings between a type and a state in type_state_mappings, and compares two sets of
 * mappings. Each row turns into a TypeStateMapping through loadFromCursor, and each write is a
 * plain insert. hasChanged compares two lists regardless of their order, so a caller can check
 * whether a freshly loaded set differs from the stored one before replacing it with deleteAll and
 * save.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.DatabaseHelper;
import in.dorsanex.effortplus.model.TypeStateMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TypeStateMappingStore {

    private static TypeStateMappingStore instance;

    private Context context;

    private TypeStateMappingStore(Context context) {
        this.context =  context;
    }

    public static TypeStateMappingStore getInstance(Context context) {
        if(instance == null) {
            instance = new TypeStateMappingStore(context);
        }
        return instance;
    }

    /**
     * Two null lists count as unchanged, and exactly one null list counts as changed. A size
     * difference is a change. Otherwise the lists are sorted and compared element by element. For
     * example, [(1,2,5),(3,4,6)] and [(3,4,6),(1,2,5)] sort to the same order, so no change is
     * reported.
     */
    public boolean hasChanged(List<TypeStateMapping> oldTypeStateMappings, List<TypeStateMapping> newTypeStateMappings) {
        if(oldTypeStateMappings == null && newTypeStateMappings == null) {
            return false;
        } else if(oldTypeStateMappings == null || newTypeStateMappings == null) {
            return true;
        } else {
            int oldLength = oldTypeStateMappings.size();
            int newLength = newTypeStateMappings.size();

            if (oldLength != newLength) {
                return true;
            }

            // The code sorts copies so the caller's lists keep their order. Collections.sort
            // requires TypeStateMapping to be Comparable.
            List<TypeStateMapping> oldList = new ArrayList<TypeStateMapping>(oldTypeStateMappings);
            List<TypeStateMapping> newList = new ArrayList<TypeStateMapping>(newTypeStateMappings);
            Collections.sort(oldList);
            Collections.sort(newList);

            // Both lists have the same length at this point, so index i is valid in each. Any
            // difference in type id, state id or mapping id at the same sorted position counts as
            // a change.
            for(int i = 0; i < oldLength; i++) {
                TypeStateMapping oldTypeStateMapping = oldList.get(i);
                TypeStateMapping newTypeStateMapping = newList.get(i);
                if (oldTypeStateMapping.getTypeId() != newTypeStateMapping.getTypeId() ||
                        oldTypeStateMapping.getStateId() != newTypeStateMapping.getStateId() ||
                        oldTypeStateMapping.getMappingId() != newTypeStateMapping.getMappingId()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A null where clause removes every mapping.
     */
    public synchronized void deleteAll() {
        DatabaseWrapper writableDatabase = DatabaseHelper.getInstance(context).getWritableConnection();
        writableDatabase.delete("type_state_mappings", null, null);
    }

    /**
     * The list is sized to the row count, and null is returned when the table is empty, so callers
     * must check for null.
     */
    public List<TypeStateMapping> getAll() {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getReadableConnection();
        Cursor cursor = null;
        List<TypeStateMapping> typeStateMappings = null;
        try {
            cursor = db.query("type_state_mappings", EffortProvider.TypeStateMappings.PROJECTION, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                typeStateMappings = new ArrayList<TypeStateMapping>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                TypeStateMapping typeStateMapping = new TypeStateMapping();
                typeStateMapping.loadFromCursor(cursor);
                typeStateMappings.add(typeStateMapping);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return typeStateMappings;
    }

    /**
     * Plain insert with no conflict strategy, so repeated saves of the same mapping depend on the
     * table's constraints.
     */
    public synchronized void save(TypeStateMapping typeStateMapping) {
        DatabaseWrapper db = DatabaseHelper.getInstance(context).getWritableConnection();
        ContentValues values = typeStateMapping.toContentValues(null);
        db.insert("type_state_mappings", null, values);
    }

}
