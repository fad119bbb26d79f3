/*
 * Queries and upserts visibility criteria in the visibility_criterias table, where each row links
 * a field spec to a form spec. Queries can further filter by field_type, field_data_type or
 * target_field_expression. Read methods build VisibilityCriteria objects through readFromCursor,
 * and the list methods differ on empty results: getCriteriaList returns an empty list, while
 * getCriteriaListByType and getCriteriaListByDataType return null. save relies on existsById and
 * existsByRemoteId to pick the row to update after an insert is ignored, and the two methods at
 * the end only delegate to the list queries.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class VisibilityCriteriaStore {

    /**
     * Created on the first getInstance call, keeping that call's context.
     */
    private static VisibilityCriteriaStore instance;
    private Context context;

    private VisibilityCriteriaStore(Context context){
        this.context=context;
    }

    public static VisibilityCriteriaStore getInstance(Context context){
        if(instance==null){
            instance=new VisibilityCriteriaStore(context);
        }
        return instance;
    }

    /**
     * COUNT always yields one row, so moveToNext is not checked; the result is true when at least
     * one row carries the remote id.
     */
    public boolean existsByRemoteId(long remoteId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM visibility_criterias WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);

            if (count > 0) {
                return true;
            } else {
                return false;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an empty list, not null, when no criteria match.
     */
    public List<VisibilityCriteria> getCriteriaList(long formId, long fieldSpecId, int fieldType) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        List<VisibilityCriteria> criteriaList = new ArrayList<>();

        String fieldTyeSelection = "";

        // Field type 2 leaves out the field_type filter, so criteria of every type match; any
        // other value, such as 5, appends " AND field_type = 5".
        if (fieldType != 2) {
            fieldTyeSelection = " AND field_type = " + fieldType;
        }

        try {
            cursor = db.query(
                    "visibility_criterias",
                    EffortProvider.VisibilityCriteriaColumns.ALL_COLUMNS,
                    "field_spec_id = ? AND form_spec_id = ?" + fieldTyeSelection,
                    new String[]{
                            String.valueOf(fieldSpecId),
                            String.valueOf(formId)
                    },
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                VisibilityCriteria criteria = new VisibilityCriteria();
                criteria.readFromCursor(cursor);
                criteriaList.add(criteria);
            }
            return criteriaList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Get the visibility criteria list for the field
     * @param formField2 field whose criteria are loaded
     * @param filedType field type
     * @return list of VisibilityCriteria, or null if there is none
     */
    public List<VisibilityCriteria> getCriteriaListByType(FormField2 formField2,final int filedType) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        try {
            List<VisibilityCriteria> criteriaList = null;
            // All three filters are bound as arguments, so field_type is always compared here,
            // including for type 2.
            cursor = db.query(
                    "visibility_criterias",
                    EffortProvider.VisibilityCriteriaColumns.ALL_COLUMNS,
                    "field_spec_id = ? AND form_spec_id = ? AND "+
                            "field_type = ?",
                    new String[]{
                            formField2.getFieldSpecId()+"",
                            formField2.getFormSpecId()+"",
                            filedType+""
                    },
                    null,
                    null,
                    null
            );
            // The loop body runs only when the count is above zero, which is the only case in
            // which the list was created.
            if (cursor.getCount() > 0) {
                criteriaList = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                VisibilityCriteria criteria = new VisibilityCriteria();
                criteria.readFromCursor(cursor);
                criteriaList.add(criteria);
            }
            return criteriaList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns list of vivsibility criterias for a particular field
     * @param fieldSpecId field spec id
     * @param assetId form asset id
     * @param fieldDataType field data type
     * @param fieldType field type
     * @return list of visibility criterias
     */
    public List<VisibilityCriteria> getCriteriaListByDataType(long fieldSpecId, long assetId, int fieldDataType, int fieldType) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        String fieldTyeSelection = "";

        // As in getCriteriaList, type 2 skips the field_type filter.
        if (fieldType != 2) {
            fieldTyeSelection = " AND field_type = " + fieldType;
        }

        try {
            List<VisibilityCriteria> criteriaList = null;
            // Only rows with visibility_type 4 are returned, further narrowed by field spec, form
            // and field_data_type.
            cursor = db.query(
                    "visibility_criterias",
                    EffortProvider.VisibilityCriteriaColumns.ALL_COLUMNS,
                    "visibility_type = 4 AND " +
                            "field_spec_id = ? AND " +
                            "form_spec_id = ? AND " +
                            "field_data_type = ?" + fieldTyeSelection,
                    new String[]{
                            fieldSpecId + "",
                            assetId + "",
                            fieldDataType + ""
                    },
                    null,
                    null,
                    null
            );

            // Null is returned when nothing matches, since the list is created only for a
            // non-empty cursor.
            if (cursor.getCount() > 0) {
                criteriaList = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                VisibilityCriteria criteria = new VisibilityCriteria();
                criteria.readFromCursor(cursor);
                criteriaList.add(criteria);
            }
            return criteriaList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the form has any criteria row at all; only _id is fetched, and the cursor's row
     * count decides.
     */
    public boolean hasCriteriaForForm(long assetId) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.query(
                    "visibility_criterias",
                    new String[]{"_id"},
                    "form_spec_id = " + assetId,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean hasCriteriaOfType(FormField2 formField2, int fieldType) {

        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            long count = 0;

            cursor = db.rawQuery(
                    "SELECT COUNT(_id) AS count FROM visibility_criterias WHERE " +
                            "field_spec_id = " + formField2.getFieldSpecId() + " AND " +
                            "form_spec_id = " + formField2.getFormSpecId() + " AND " +
                            "field_type = " + fieldType,
                    null
            );

            // Unlike existsByRemoteId, a missing row or a null count is checked for here and
            // counts as zero, giving false.
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    count = cursor.getLong(0);
                }
            }

            if (count > 0) {
                return true;
            } else {
                return false;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Check if there is any visibility criteria for the field
     *
     * @param assetId   asset id of the targer field
     * @param targetFieldExpression expression of the target field
     * @return true if any criteria exists
     */
    public boolean hasCriteriaForTarget(long assetId, String targetFieldExpression) {
        Cursor cursor = null;

        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            // The expression is bound as an argument, and String.valueOf turns a null expression
            // into the text "null", so only rows holding that literal would match.
            cursor = db.query(
                    "visibility_criterias",
                    new String[]{"_id"},
                    "form_spec_id = " + assetId + " AND target_field_expression = ?",
                    new String[]{String.valueOf(targetFieldExpression)},
                    null,
                    null,
                    null
            );

            if (cursor.getCount() > 0)
                return true;
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Tries the insert first. An ignored insert or a mismatched local id leads to an update, by
     * local id when that row exists and otherwise by remote id. When neither row exists nothing is
     * updated, and an insert whose new id equals the local id, or that has no local id, ends the
     * method.
     */
    public synchronized void save(VisibilityCriteria criteria) {
        DatabaseWrapper dbWrapper = DatabaseManager.getInstance(context).getSharedDatabase();
        long id = dbWrapper.insertWithOnConflict("visibility_criterias",
                null,
                criteria.toContentValues(null),
                SQLiteDatabase.CONFLICT_IGNORE
        );

        //If either we could not insert the record or if this object had an ID,
        //then check if we need to update
        if (id == -1 || (criteria.getLocalId() != null && !AppUtils.isEqual(criteria.getLocalId(), id))) {
            // Try update using local id
            if (criteria.getLocalId() != null && existsById(criteria.getLocalId())) {
                // The local id wins over the remote id; returning here keeps the remote-id update
                // from also running.
                dbWrapper.update("visibility_criterias",
                        criteria.toContentValues(null),
                        "_id = " + criteria.getLocalId(),
                        null
                );
                return;
            }

            //Try update using remote id
            if (criteria.getRemoteId() != null && existsByRemoteId(criteria.getRemoteId())) {
                dbWrapper.update("visibility_criterias",
                        criteria.toContentValues(null),
                        "remote_id = " + criteria.getRemoteId(),
                        null
                );
                return;
            }
        }
    }

    /**
     * Same single-row COUNT pattern as existsByRemoteId, keyed by _id.
     */
    public boolean existsById(long id) {
        Cursor cursor = null;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM visibility_criterias WHERE _id = " + id, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Delegates to getCriteriaList, so type 2 again matches all field types and an empty list
     * means no criteria.
     */
    public List<VisibilityCriteria> getDependencyCriteria(long formId, Long fieldSpecId, int fieldType) {
        return getCriteriaList(formId, fieldSpecId, fieldType);
    }

    /**
     * Delegates to getCriteriaListByDataType, returning null when no criteria match.
     */
    public List<VisibilityCriteria> getVisibilityCriteria(long fieldSpecId, long assetId, int fieldDataType, int fieldType) {
        return getCriteriaListByDataType(fieldSpecId, assetId, fieldDataType, fieldType);
    }
}
