/*
 * Reads and writes the work_spec_tool_configurations rows that tie a mobile app tool to a work
 * spec, using the database wrapper from DatabaseManager. Most methods run one raw query, read the
 * cursor and close it in a finally block; queryToolList instead returns its open cursor. isAllowed
 * decides whether a configuration passes its visibility conditions by checking form field values
 * of the active work. getUnmetIds, getUnmetToolIds and queryToolList build on isAllowed. Deletion
 * is a text flag in the deleted column, and such rows are removed only when purgeDeleted runs.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.WorkSpecToolConfiguration;
import in.dorsanex.effortplus.model.WorkSpecToolVisibilityCondition;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.Work;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared store. Every query goes back to DatabaseManager for its database, so the store
 * holds no data itself.
 */
public class WorkSpecToolConfigStore {
    private Context context;
    /**
     * Created on the first getInstance call and never replaced, so the Context from that first
     * call is kept for every later call.
     */
    private static WorkSpecToolConfigStore instance;

    /**
     * Later calls ignore their context argument once the instance exists.
     */
    public static WorkSpecToolConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSpecToolConfigStore(context);
        }
        return instance;
    }

    private WorkSpecToolConfigStore(Context context) {
        this.context = context;
    }

    /**
     * Removes only rows whose deleted text is exactly 'true'. Rows with NULL or 'false' stay.
     */
    public void purgeDeleted() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        db.execSql("DELETE FROM work_spec_tool_configurations WHERE deleted = 'true'");
    }

    /**
     * Returns local _id values for the work spec. A NULL deleted flag counts as not deleted, so
     * rows saved without the flag are included.
     */
    public List<Long> getActiveIds(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<Long> ids = new ArrayList<Long>();
        try {
            c = db.rawQuery("SELECT DISTINCT _id FROM work_spec_tool_configurations WHERE work_spec_id = " + formSpecId + " AND (deleted IS NULL OR deleted = 'false')", null);
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids;
    }

    /**
     * Same filter as getActiveIds, but the mandatory text must also equal 'true'. A NULL mandatory
     * value leaves the row out.
     */
    public List<Long> getMandatoryIds(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<Long> ids = new ArrayList<Long>();
        try {
            c = db.rawQuery("SELECT DISTINCT _id FROM work_spec_tool_configurations WHERE work_spec_id = " + formSpecId + " AND mandatory = 'true'  AND (deleted IS NULL OR deleted = 'false')", null);
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids;
    }

    /**
     * Returns the first matching row, or null when none matches. Deleted rows are not filtered out
     * here.
     */
    public WorkSpecToolConfiguration findByToolAndWorkSpec(Long toolId, Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT *  FROM work_spec_tool_configurations WHERE mobile_app_tool_id = " + toolId + " AND work_spec_id = " + formSpecId, null);
            if (c.moveToNext()) {
                WorkSpecToolConfiguration configuration = new WorkSpecToolConfiguration();
                configuration.readCursor(c);
                return configuration;
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Keeps the active configurations that fail isAllowed for this work. queryToolList uses these
     * ids to hide tools. Each id costs a full isAllowed run with its own lookups.
     */
    public List<Long> getUnmetIds(Long workId, Long formSpecId) {
        List<Long> ids = new ArrayList<Long>();
        List<Long> configurations = getActiveIds(formSpecId);
        for (Long configuration : configurations) {
            if (!isAllowed(formSpecId, configuration, workId)) {
                ids.add(configuration);
            }
        }
        return ids;
    }

    /**
     * Takes the mandatory configurations that pass isAllowed, not the ones that fail it, and maps
     * their local _id values to tool ids.
     */
    public List<Long> getUnmetToolIds(Long workId, Long formSpecId) {
        List<Long> ids = new ArrayList<Long>();
        List<Long> configurations = getMandatoryIds(formSpecId);
        for (Long configuration : configurations) {
            if (isAllowed(formSpecId, configuration, workId)) {
                ids.add(configuration);
            }
        }
        // With no allowed mandatory configuration, the empty list is returned without running the
        // tool query.
        if (ids.isEmpty()) {
            return ids;
        }
        // The ids are joined as, say, "4,9" and matched against work_spec_tool_config_id in
        // getToolIdsByConfigIds, not against _id.
        return getToolIdsByConfigIds(TextUtils.join(",", ids));
    }

    /**
     * Looks up by local _id. Returns null when no row has that id.
     */
    public Long getToolId(Long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT mobile_app_tool_id FROM work_spec_tool_configurations WHERE _id = " + id, null);
            if (c.moveToNext()) {
                return c.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * configIds must already be a comma-separated list of numbers, because it is pasted straight
     * into the IN clause. DISTINCT keeps a tool from appearing twice when several configurations
     * share it.
     */
    public List<Long> getToolIdsByConfigIds(String configIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        List<Long> ids = new ArrayList<>();
        try {
            c = db.rawQuery("SELECT DISTINCT mobile_app_tool_id FROM work_spec_tool_configurations WHERE work_spec_tool_config_id IN (" + configIds + ")", null);
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids;
    }

    /**
     * Picks the configuration with the highest local _id among rows joined to a tool whose
     * tool_type is 5. It returns null when there is none.
     */
    public WorkSpecToolConfiguration findLatestByWorkSpec(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        WorkSpecToolConfiguration latestConfiguration = null;
        try {
            // The deleted flag must equal 'false' here. Unlike getActiveIds, rows with a NULL flag
            // are skipped.
            cursor = db.rawQuery("SELECT * FROM work_spec_tool_configurations wst " +
                    " JOIN mobile_app_tools mt ON wst.mobile_app_tool_id = mt._id AND " +
                    " mt.tool_type = 5" +
                    " WHERE wst.work_spec_id = " + formSpecId +
                    " AND wst.deleted = 'false' " +
                    " ORDER BY wst._id DESC LIMIT 1", null);
            if (cursor.moveToNext()) {
                latestConfiguration = new WorkSpecToolConfiguration();
                latestConfiguration.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latestConfiguration;
    }

    /**
     * LIMIT 1 with no ORDER BY, so when a tool is configured on several work specs, the one
     * returned is whichever row SQLite reads first.
     */
    public Long getWorkSpecId(Long toolId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT work_spec_id FROM work_spec_tool_configurations WHERE mobile_app_tool_id = " + toolId + " LIMIT 1", null);
            if (c.moveToNext()) {
                return c.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Matches work_spec_tool_config_id rather than the local _id, and ignores the deleted flag.
     */
    public WorkSpecToolConfiguration findByConfigId(Long configId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT *  FROM work_spec_tool_configurations WHERE work_spec_tool_config_id = " + configId, null);
            if (c.moveToNext()) {
                WorkSpecToolConfiguration configuration = new WorkSpecToolConfiguration();
                configuration.readCursor(c);
                return configuration;
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * COUNT always yields exactly one row, even when no rows match, so the cursor can be read
     * without checking moveToNext.
     */
    public boolean hasActive(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(_id) AS count FROM work_spec_tool_configurations WHERE work_spec_id = " + formSpecId + " AND (deleted IS NULL OR deleted = 'false')", null);
            c.moveToNext();
            return c.getInt(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads the row by local _id and returns the configuration's async value.
     */
    public Boolean isEnabled(long configId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor c = null;
        WorkSpecToolConfiguration configuration;
        try {
            c = db.rawQuery("SELECT *  FROM work_spec_tool_configurations WHERE _id = " + configId, null);
            if (c.moveToNext()) {
                configuration = new WorkSpecToolConfiguration();
                configuration.readCursor(c);
                return configuration.getAsync();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // A missing row is treated as enabled.
        return true;
    }

    /**
     * Returns true when the configuration has no visibility conditions. Otherwise it folds the
     * conditions into one boolean, then flips it if any condition has visibility type 1.
     */
    public boolean isAllowed(Long formSpecId, Long configId, Long workId) {
        FormRepository formRepository = FormRepository.getInstance(context);
        WorksDao worksDao = WorksDao.getInstance(context);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context);
        WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
        ToolVisibilityConditionDao toolVisibilityConditionDao = ToolVisibilityConditionDao.getInstance(context);
        // Every condition whose source action spec is null or -1 reads from this work's local
        // form, so an active work must exist for workId.
        Work activeWork = worksDao.getActiveWork(workId);
        boolean allow = true;
        List<WorkSpecToolVisibilityCondition> conditions = toolVisibilityConditionDao.getToolVisibilityConditions(formSpecId, configId);
        if (conditions != null && conditions.size() > 0) {
            boolean visibilityTypeFlag = false;
            FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
            FieldsDao fieldsDao = FieldsDao.getInstance(context);
            // The first condition's conjunction sets the starting value. Conjunction 0 starts from
            // false, so later matches are combined with OR. Any other value starts from true,
            // combined with AND.
            if (conditions.get(0).getConjunction() == 0) {
                allow = false;
            }
            for (WorkSpecToolVisibilityCondition condition : conditions) {
                Long formUniqueId;
                // A condition tied to an action spec reads its field from the form spec of that
                // action's form. Otherwise it uses the form spec of the work's own form.
                if (condition.getFieldConditionSourceActionSpecId() != null && condition.getFieldConditionSourceActionSpecId() != -1) {
                    formUniqueId = formSpecDao.getIdByUniqueId(workActionSpecDao.getActionSpec(condition.getFieldConditionSourceActionSpecId()).getFormSpecUniqueId());
                } else {
                    formUniqueId = formRepository.getFormSpecIdByFormId(activeWork.getLocalFormId());
                }
                // Only field type 1 conditions change allow. Other types can still set the
                // visibility-type flag below.
                if (condition.getFieldType() == 1) {
                    boolean matches = false;
                    FormField field = null;
                    FieldSpec fieldSpec = fieldSpecDao.findBySelector(formUniqueId, condition.getTargetFieldExpression());
                    if (fieldSpec != null) {
                        // Without a source action, the field comes from the work's form. With one,
                        // it comes from the form of the latest default status history for that
                        // action, and stays null if that history or its form is missing.
                        if (condition.getFieldConditionSourceActionSpecId() == null || condition.getFieldConditionSourceActionSpecId() == -1) {
                            field = fieldsDao.findFieldBySpecId(activeWork.getLocalFormId(), fieldSpec.getFieldSpecId());
                        } else {
                            WorkStatusHistoryDto defaultAction = workStatusHistoryDao.findLatestByWorkActionDefault(activeWork.getLocalId(), condition.getFieldConditionSourceActionSpecId());
                            if (defaultAction != null && defaultAction.getLocalFormId() != null) {
                                field = fieldsDao.findFieldBySpecId(defaultAction.getLocalFormId(), fieldSpec.getFieldSpecId());
                            }
                        }
                    }
                    // The field spec's type is copied onto the field before evaluation, so
                    // evaluateCondition sees the type from the spec.
                    if (field != null) {
                        field.setFieldType(fieldSpec.getFieldType());
                        matches = AppUtils.evaluateCondition(field, condition.getValue(), condition.getCondition(), condition.getFieldDataType(), null, 0, 0);
                        // Each condition applies its own conjunction to the running result: 0
                        // means allow OR matches, anything else means allow AND matches. Example:
                        // start false, then a conjunction-0 condition that matches gives true.
                        if (condition.getConjunction() == 0) {
                            if (!allow && !matches) {
                                allow = false;
                            } else {
                                allow = true;
                            }
                        } else {
                            if (allow && matches) {
                                allow = true;
                            } else {
                                allow = false;
                            }
                        }
                    } else {
                        // A missing field counts as a match only for condition code 23. It is then
                        // folded in with the same OR or AND rule as a found field.
                        int valueNull = 0;
                        if (condition.getCondition() == 23) {
                            valueNull = 1;
                        }
                        if (condition.getConjunction() == 0) {
                            if (!allow && valueNull == 0) {
                                allow = false;
                            } else {
                                allow = true;
                            }
                        } else {
                            if (allow && valueNull == 1) {
                                allow = true;
                            } else {
                                allow = false;
                            }
                        }
                    }
                }
                // Setting the flag for one condition is enough. Several type-1 conditions do not
                // cancel each other out.
                if (AppUtils.isVisibilityType(condition.getVisibilityType(), 1)) {
                    visibilityTypeFlag = true;
                }
            }
            // A condition of visibility type 1 inverts the combined result
            if (!allow) {
                if (!visibilityTypeFlag) {
                    visibilityTypeFlag = false;
                } else {
                    visibilityTypeFlag = false;
                    visibilityTypeFlag = !visibilityTypeFlag;
                }
            } else if (visibilityTypeFlag) {
                visibilityTypeFlag = false;
            } else {
                visibilityTypeFlag = true;
            }
            // The branches above work out to allow XOR flag. Example: allow false and flag true
            // gives true; allow true and flag true gives false; with no flag, allow stays as it
            // is.
            allow = visibilityTypeFlag;
        }
        return allow;
    }

    /**
     * The insert ignores conflicts and returns -1 when a row already exists. Without a local id the
     * insert result is returned as is. Otherwise, in that case, or when the new row id differs from
     * the local id, the existing row with the local id is updated and that id is returned.
     */
    public synchronized long saveConfig(WorkSpecToolConfiguration configuration) {
        // Writes go through the shared database, while every read in this class uses getDatabase.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues values = configuration.toContentValues(null);
        long id = db.insertWithOnConflict("work_spec_tool_configurations", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Example: local id 7 and the insert returns 7, so 7 is returned. If the insert is ignored
        // and returns -1, row 7 is updated and 7 is returned.
        if (configuration.getLocalId() == null || (id != -1 && AppUtils.isSameId(configuration.getLocalId(), id))) {
            return id;
        } else {
            // The update reuses the same values as the insert, so the columns toContentValues
            // fills are overwritten in full.
            db.update("work_spec_tool_configurations", values, "_id = " + configuration.getLocalId(), null);
            return configuration.getLocalId();
        }
    }

    /**
     * The caller owns the returned cursor and must close it. Configurations that fail isAllowed
     * for this work are left out.
     */
    public Cursor queryToolList(Long formSpecId, Long workId, Long applicationId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String statusWhere = "";
        // When no configuration fails, statusWhere stays empty and no NOT IN clause is added.
        List<Long> tools = getUnmetIds(workId, formSpecId);
        String workSpec = null;
        if (!tools.isEmpty()) {
            workSpec = TextUtils.join(",", tools);
        }
        if (!TextUtils.isEmpty(workSpec)) {
            statusWhere = " AND wstc._id NOT IN(" + workSpec + ") ";
        }
        // The group join is a LEFT JOIN, so configurations without a group are kept, with a null
        // group_name. Tools of type 3 or 5 are dropped by the inner join. The tool_history join is
        // limited to applicationId, so process_tool is null when that application has no history
        // for the tool. Results are sorted by group display order, then configuration display
        // order.
        String query = "SELECT wstc._id, wstc.work_spec_tool_config_id, wstc.work_spec_id, wstc.mobile_app_tool_id," +
                " wstc.work_spec_tool_group_id, wstg.group_name, t.tool_name, t.tool_description, t.tool_type," +
                " wstc.mandatory, th.process_tool, wstc.local_media_path" +
                " FROM work_spec_tool_configurations AS wstc " +
                " LEFT JOIN work_spec_tool_groups AS wstg " +
                " ON wstc.work_spec_tool_group_id =  wstg._id" +
                " JOIN mobile_app_tools AS t " +
                " ON wstc.mobile_app_tool_id = t._id AND t.tool_type NOT IN (3, 5) " +
                " LEFT JOIN tool_history th ON th.mobile_app_tool_id = t._id AND th.application_id = " + applicationId +
                " WHERE wstc.work_spec_id = " + formSpecId +
                " " + statusWhere +
                "  ORDER BY wstg.display_order, wstc.display_order";
        // Runs the query and hands the open cursor to the caller without reading it.
        return db.rawQuery(query, null);
    }

    /**
     * Same lookup as findByConfigId, keyed on work_spec_tool_config_id rather than the local _id.
     */
    public WorkSpecToolConfiguration getToolConfig(Long configId) {
        return findByConfigId(configId);
    }
}
