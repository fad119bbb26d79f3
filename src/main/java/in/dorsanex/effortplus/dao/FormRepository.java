/*
 * Stores, reads and deletes rows of the forms table in the app's SQLite database through one
 * shared instance that keeps the first Context it is given. Reads mostly use DatabaseManager's
 * getDatabase(), and writes mostly use getSharedDatabase(); many writers are synchronized on the
 * instance. For sync it picks new and dirty forms ready to upload, oldest first, and holds them
 * back until their location is finalized, their linked forms have remote ids and, for online
 * forms, their media is in place. Cleanup goes through deleteFormCascade, which removes dependent
 * rows held by other stores before the form row and can record a cleanup event. It also builds
 * display text by resolving identifier field values through other DAOs, and builds SQL filter
 * queries from criteria lists; the short methods at the end delegate to these.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.EffortDatabaseHelper;
import in.dorsanex.effortplus.QueryHelper;
import in.dorsanex.effortplus.model.CleanUpEventDto;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormRepository {
    /**
     * Created by the first getInstance call; later calls return it and ignore their Context
     * argument.
     */
    private static FormRepository instance;
    /**
     * Context from the first getInstance call, used to reach DatabaseManager, SettingsStore and
     * every other DAO singleton this class calls.
     */
    private Context context;

    private FormRepository(Context context) {
        this.context = context;
    }

    // Distinct forms joined with their linked child forms and form locations, limited to 10 rows.
    private Cursor queryJoinedForms(String where, String[] args, String sortOrder) {
        // Type 25 fields and section fields are joined to forms f1 and f2 through their
        // local_value, so callers can require that those linked forms already have a remote_id;
        // the purpose 4 locations row is joined so callers can filter on location times and
        // finalization.
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        QueryHelper qb = new QueryHelper();
        qb.setTables("forms " +
                "LEFT JOIN form_specs ON forms.form_spec_id = form_specs._id " +
                "LEFT JOIN field_specs ON field_specs.form_spec_id = form_specs._id AND field_specs.type = 25 " +
                "LEFT JOIN section_field_specs ON section_field_specs.form_spec_id = form_specs._id AND section_field_specs.type = 25 " +
                "LEFT JOIN fields ON fields.local_form_id = forms._id AND fields.field_spec_id = field_specs._id " +
                "LEFT JOIN section_fields ON section_fields.local_form_id = forms._id AND section_fields.field_spec_id = section_field_specs._id " +
                "LEFT JOIN forms f1 ON fields.local_value = f1._id " +
                "LEFT JOIN forms f2 ON section_fields.local_value = f2._id " +
                "LEFT JOIN locations ON forms._id = locations.for_id AND locations.purpose = 4");

        // Each column is prefixed with "forms." because the joined tables share names such as _id,
        // which would otherwise be ambiguous.
        String[] projectionIn = new String[EffortProvider.Forms.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.Forms.ALL_COLUMNS.length; i++) {
            projectionIn[i] = "forms." + EffortProvider.Forms.ALL_COLUMNS[i];
        }
        // The one-to-many joins can repeat a form once per matching field or location row;
        // DISTINCT collapses those repeats to one row per form.
        qb.setDistinct(true);
        // No grouping or having is used; where and args go in as given, and every caller here
        // passes null args with all values built into the where string.
        return qb.queryWithLimit(db, projectionIn, where, args, null, null, sortOrder, "10");
    }

    /**
     * Lazily creates the singleton; the context argument only matters on the very first call.
     */
    public static FormRepository getInstance(Context context) {
        if (instance == null) {
            instance = new FormRepository(context);
        }
        return instance;
    }

    /**
     * Turns any value into a single-quoted SQL string literal with embedded quotes doubled, e.g.
     * O'Neil becomes 'O''Neil'; a null value becomes the quoted text 'null'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns a fragment beginning with " AND " for appending to an existing filter. For true it
     * needs is_online_form = 'true'; for false it accepts 'false' or NULL, so forms whose spec row
     * is missing from the LEFT JOIN count as offline. Both branches drop cancelled forms.
     */
    private String buildOnlineFilter(boolean onlineOnly) {
        return onlineOnly
                ? " AND form_specs.is_online_form = '" + onlineOnly + "' AND (forms.cancelled IS NULL OR forms.cancelled = 'false')"
                : " AND (form_specs.is_online_form = '" + onlineOnly + "' OR form_specs.is_online_form IS NULL) AND (forms.cancelled IS NULL OR forms.cancelled = 'false')";
    }

    /**
     * Returns 0 when the id is null or no form row matches, through getFormSpecIdById.
     */
    public long getFormSpecIdByFormId(Long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return getFormSpecIdById(db, id);
    }

    /**
     * The form's remote id only picks which queue to check: dirty synced forms when it has one,
     * new forms when it does not. Both use now as the cutoff and onlineOnly true, and the answer
     * is whether that queue returns any form at all.
     */
    public boolean hasUnsyncedForms(long localId) {
        Long remoteId = getRemoteId(localId);
        List<Long> ids;
        if(remoteId != null){
            ids = getDirtyFormIds(DateUtils2.now(), true);
        }else {
            ids = getUnsyncedNewFormIds(DateUtils2.now(), true);
        }
        // A null list (nothing matched, or the online gate closed) and an empty list both give
        // false.
        return !(ids == null || ids.size() <= 0);
    }

    /**
     * Returns 0 for a null uniqueId or when no spec matches; withdrawn specs are skipped and the
     * first matching row wins.
     */
    public long getFormSpecIdByUniqueId(String uniqueId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        if (uniqueId == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("form_specs",
                    new String[]{"_id"}, "unique_id = ? AND withdrawn = 'false'", new String[]{uniqueId}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * group_concat returns one row of comma-separated form_spec_id values from field specs that
     * have a custom entity extra; with no matching rows that single value is NULL, so null is
     * returned. Ids can repeat because there is no DISTINCT.
     */
    public String getCustomEntityFormSpecIds() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT " +
                    "group_concat(form_spec_id) as mapped_ids " +
                    " FROM field_specs WHERE " +
                    "custom_entity_type_extra IS NOT NULL ", null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Insert-or-update for one form. It first tries an insert that ignores conflicts; if that
     * fails it updates the row found by local id, then by remote id. A non-empty lastSyncDate
     * limits updates to rows whose stored local_modification_time is older than it, so a row
     * changed since that sync is left alone and the count is 0. Returns rows written, or 1 when
     * the insert succeeded or nothing matched at all.
     */
    public synchronized int saveFormInDb(DatabaseWrapper db, Form form, boolean removeNulls, String lastSyncDate) {
        int count = 0;
        String where = "";
        // The guard starts with " AND " so it can be appended to the _id or remote_id condition of
        // either update branch below.
        if (!TextUtils.isEmpty(lastSyncDate)) {
            where = " AND local_modification_time < '" + lastSyncDate + "'";
        }
        // Fills in the spec's unique id from FormSpecDao when only the numeric spec id is known,
        // so the stored row carries both.
        if(form.getFormSpecId() != null && TextUtils.isEmpty(form.getFormSpecUniqueId())){
            FormSpecDao dao=FormSpecDao.getInstance(context);
            String uniqueId = dao.getUniqueId(form.getFormSpecId());
            form.setFormSpecUniqueId(uniqueId);
        }
        long localId;
        // Both local timestamps are set to the same now before the insert; the update branches
        // replace the creation time with the stored one.
        Date local = new Date();
        form.setLocalCreationTime(local);
        form.setLocalModificationTime(local);
        // Temporary forms get their modification time copied from their creation time.
        if (form != null && form.getTemporary() != null && form.getTemporary() == true) {
            form.setModificationTime(form.getCreationTime());
        }
        // With CONFLICT_IGNORE, SQLite returns -1 instead of a row id when the row is not
        // inserted, for example when a row with the same _id already exists.
        localId = db.insertWithOnConflict("forms", null, form.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // A new row counts as this form's row only if the form had no local id or the insert
        // reused that same id; the new id is then written back to the Form.
        if (localId != -1 && (form.getLocalId() == null || AppUtils.isSameId(form.getLocalId(), localId))) {
            form.setLocalId(localId);
            count = 1;
        } else if (form.getLocalId() != null && existsForm(form.getLocalId())) {
            if (removeNulls) {
                if (form.getLocalModificationTime() == null) {
                    form.setLocalModificationTime(form.getModificationTime());
                } else {
                    form.setLocalModificationTime(form.getLocalModificationTime());
                }
                // Adds a second guard when the incoming form has a server time: only a stored
                // server time that is older, or NULL, is replaced. E.g. stored T1 and incoming T2
                // later than T1 updates; incoming equal to or before T1 matches no row and the
                // count is 0.
                if (form.getServerModificationTime() != null) {
                    String serverModificationTime = DateUtils2.formatDate(form.getServerModificationTime());
                    where += !TextUtils.isEmpty(serverModificationTime) ? " AND  (" +
                            "(server_modification_time IS NOT NULL AND server_modification_time < '" + serverModificationTime + "' )" +
                            " OR server_modification_time IS NULL)" : "";
                }
            } else {
                form.setLocalModificationTime(new Date());
            }
            // Keeps the stored creation time, since toContentValues writes the whole row and would
            // otherwise replace it with the now set above.
            form.setLocalCreationTime(getLocalCreationTime(form.getLocalId()));
            count = db.update("forms", form.toContentValues(null), "_id = " + form.getLocalId() + where, null);
        } else if (form.getRemoteId() != null && existsRemoteForm(form.getRemoteId())) {
            if (removeNulls) {
                if (form.getLocalModificationTime() == null) {
                    form.setLocalModificationTime(form.getModificationTime());
                } else {
                    form.setLocalModificationTime(form.getLocalModificationTime());
                }
                if (form.getServerModificationTime() != null) {
                    String serverModificationTime = DateUtils2.formatDate(form.getServerModificationTime());
                    where += !TextUtils.isEmpty(serverModificationTime) ? " AND  (" +
                            "(server_modification_time IS NOT NULL AND server_modification_time < '" + serverModificationTime + "' )" +
                            " OR server_modification_time IS NULL)" : "";
                }
            } else {
                form.setLocalModificationTime(new Date());
            }
            // Takes the creation time from the row with this remote id, then defaults any missing
            // creation or modification time from it in turn.
            form.setLocalCreationTime(getLocalCreationTimeByRemoteId(form.getRemoteId()));
            if(form.getCreationTime() == null){
                form.setCreationTime(form.getLocalCreationTime());
            }
            if(form.getModificationTime() == null){
                form.setModificationTime(form.getCreationTime());
            }
            // The values are built first and the local id is looked up afterwards, so the caller
            // gets back a Form carrying the id of the row that was updated.
            ContentValues values = form.toContentValues(null);
            form.setLocalId(getIdByRemoteId(form.getRemoteId()));
            count = db.update("forms", values, "remote_id = " + form.getRemoteId() + where, null);
        } else {
            // The insert was ignored and no row matches by local or remote id; 1 is reported
            // without any write.
            count = 1;
        }
        return count;
    }

    /**
     * Returns 0 when no form has this remote id.
     */
    public long getFormSpecIdByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("forms",
                    new String[]{"form_spec_id"}, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes through the shared database; see saveFormInDb for the returned count.
     */
    public int saveForm(Form form, boolean removeNulls, String lastSyncTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        int count = saveFormInDb(db, form, removeNulls, lastSyncTime);
        return count;
    }

    /**
     * Returns null when no form has this local id.
     */
    public String getFormSpecUniqueId(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("forms",
                    new String[]{"form_spec_unique_id"}, "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stored as the text 'true' or 'false'; deleteCachedForms removes cached rows that are not
     * marked in use.
     */
    public synchronized void setCached(long localId, boolean value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("cached", String.valueOf(value));
        db.update("forms", updateValues, "_id = " + localId, null);
    }

    /**
     * Reads every column into a new Form through Form.readFromCursor; returns null when no row has
     * this id.
     */
    public Form readFormById(DatabaseWrapper db, Long localId) {
        Form form = null;
        Cursor cursor = null;
        try {
            cursor = db.query("forms", EffortProvider.Forms.ALL_COLUMNS,
                    "_id = " + localId, null, null, null, null);
            if (cursor.moveToNext()) {
                form = new Form();
                form.readFromCursor(cursor, context);
            }
            return form;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the commited column; committing also clears cancelled, and uncommitting sets
     * cancelled to 'true'. deleteUncommittedOnlineForms later removes online forms that are
     * uncommitted or cancelled.
     */
    public synchronized void setCommitted(long localId, boolean value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("commited", "" + value);
        if (value) {
            updateValues.put("cancelled", "false");
        } else {
            updateValues.put("cancelled", "true");
        }
        db.update("forms", updateValues, "_id = " + localId, null);
    }

    public Form getForm(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return readFormById(db, localId);
    }

    /**
     * formIds is a comma-separated id list placed straight into the IN clause. After
     * form_processed is written, the same rows get dirty set and a new local modification time
     * through setDirtyForIds.
     */
    public void markProcessed(String formIds, boolean processed) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        AppUtils.putString(updateValues, "form_processed", "" + processed);
        db.update("forms", updateValues, "_id IN (" + formIds + ")", null);
        FormRepository.getInstance(context).setDirtyForIds(formIds, true);
    }

    public Form getFormByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return readFormByRemoteId(db, remoteId);
    }

    /**
     * Also sets local_modification_time to now, which matters because the dirty-form queries only
     * take rows modified at or before the sync cutoff and deleteUnusedForms only removes rows
     * older than its cutoff.
     */
    public synchronized void setDirtyInDb(DatabaseWrapper db, Long localId, boolean value) {
        ContentValues updateValues = new ContentValues();
        AppUtils.putString(updateValues, "dirty", String.valueOf(value));
        AppUtils.putDate(updateValues, "local_modification_time", new Date());
        db.update("forms", updateValues, "_id = " + localId, null);
    }

    /**
     * Same as readFormById but matched on remote_id; null when none.
     */
    public Form readFormByRemoteId(DatabaseWrapper db, long remoteId) {
        Form form = null;
        Cursor cursor = null;
        try {
            cursor = db.query("forms", EffortProvider.Forms.ALL_COLUMNS,
                    "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                form = new Form();
                form.readFromCursor(cursor, context);
            }
            return form;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs setDirtyInDb on the shared database.
     */
    public synchronized void setDirty(Long localId, boolean value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        setDirtyInDb(db, localId, value);
    }

    /**
     * Counts drafts that are exactly temporary = 'false', so a NULL temporary is not counted; a
     * NULL deleted counts as not deleted. An empty or NULL count gives 0.
     */
    public int countDraftForms() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            String query = "SELECT COUNT(_id) as count FROM forms WHERE "
                    + "temporary = 'false' AND draft = 'true' AND " +
                    " (deleted != 'true' OR deleted IS NULL)";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * ids is a comma-separated list used verbatim in the IN clause; forced is the value written to
     * dirty, and every row also gets local_modification_time set to now.
     */
    public synchronized void setDirtyForIds(String ids, boolean forced) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        AppUtils.putBoolean(updateValues, "dirty", forced);
        AppUtils.putDate(updateValues, "local_modification_time", new Date());
        db.update("forms", updateValues, "_id IN (" + ids + ")", null);
    }

    /**
     * Builds the description on the read database.
     */
    public String getFormDescription(long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return buildFormDescription(db, localId);
    }

    /**
     * Marks the form as a draft and dirty, stamps both modification times with one now, and stores
     * the next update count. If no row exists, getFormUpdateCount returns null, the count is left
     * out, and the update touches 0 rows, which is returned.
     */
    public int markAsDraft(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        AppUtils.putBoolean(updateValues, "draft", Boolean.TRUE);
        AppUtils.putBoolean(updateValues, "dirty", Boolean.TRUE);
        Date now = new Date();
        AppUtils.putDate(updateValues, "local_modification_time", now);
        AppUtils.putDate(updateValues, "remote_modification_time", now);
        Long count = getFormUpdateCount(localId);
        if (count != null) {
            AppUtils.putLong(updateValues, "form_update_count", count);
        }
        return db.update("forms", updateValues, "_id = " + localId, null);
    }

    /**
     * Builds a one-line description from the form's identifier fields: each field's value is
     * resolved by its type into display text and the non-empty results are joined with ", ". The
     * LEFT JOINs mean a form without identifier fields still gives one row of NULLs, which adds
     * nothing, so the result is "".
     */
    public String buildFormDescription(DatabaseWrapper db, long localId) {
        CustomerRepository customerDao = CustomerRepository.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        CustomerTypeDao customerTypeDao = CustomerTypeDao.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        EntityDao entityDao=EntityDao.getInstance(context);
        FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(context);
        SimpleDateFormat dateFormat = AppUtils.getDateFormat(context);
        QueryHelper queryHelper = new QueryHelper();
        queryHelper.setTables("forms " +
                "LEFT JOIN field_specs" +
                " ON forms.form_spec_id = field_specs.form_spec_id" +
                " AND field_specs.identifier = 'true' " +
                "LEFT JOIN fields ON field_specs._id = fields.field_spec_id" +
                " AND forms._id = local_form_id"
        );
        String sel = "forms._id = " + localId;
        Cursor cursor = queryHelper.query(db, new String[]{"fields.local_value", "fields.remote_value", "field_specs.type"}, sel, null, null, null, null);
        String description = "";
        // Column 0 is local_value, 1 remote_value, 2 field_specs.type.
        while (cursor.moveToNext()) {
            String remoteValue = cursor.getString(0);
            // The remote value is used only when the local value is NULL; an empty local value is
            // kept, unlike buildFormSummary, which also falls back on empty.
            if (remoteValue == null) {
                remoteValue = cursor.getString(1);
            }
            // Types 7, 25, 24, 15 and 14 hold one numeric id, turned into a name through the
            // customer, form-title, customer-type, employee or entity lookup. Their values must
            // parse as numbers, or NumberFormatException leaves this method.
            if (cursor.getInt(2) == 7 && !TextUtils.isEmpty(remoteValue)) {
                Long customerId = Long.parseLong(remoteValue);
                remoteValue = customerDao.getCustomerName(customerId);
            } else if (cursor.getInt(2) == 25 && !TextUtils.isEmpty(remoteValue)) {
                Long customerId = Long.parseLong(remoteValue);
                remoteValue = formRepository.getFormTitleById(customerId);
            } else if (cursor.getInt(2) == 24 && !TextUtils.isEmpty(remoteValue)) {
                int id=Integer.parseInt(remoteValue);
                remoteValue = customerTypeDao.getNameById(id);
            } else if (cursor.getInt(2) == 15 && !TextUtils.isEmpty(remoteValue)) {
                Long customerId = Long.parseLong(remoteValue);
                remoteValue = employeeDao.getEmployeeFullName(customerId);
            }else if(cursor.getInt(2) == 14 && !TextUtils.isEmpty(remoteValue)) {
                Long customerId = Long.parseLong(remoteValue);
                remoteValue = entityDao.getEntityName(customerId);
            }else if (cursor.getInt(2) == 17 && !TextUtils.isEmpty(remoteValue)) {
                // Types 17, 30 and 6 hold comma-separated ids resolved one by one and joined with
                // ", ", e.g. "12, 15" for type 17 becomes the two entity names separated by a
                // comma.
                String[] entityIDS = remoteValue.split(",");
                ArrayList<String> customerNames = new ArrayList<String>();
                for (int i = 0; i < entityIDS.length; i++) {
                    entityIDS[i] = entityIDS[i].trim();
                    customerNames.add(entityDao.getEntityName(Long.parseLong(entityIDS[i])));
                }
                remoteValue = TextUtils.join(", ", customerNames);
            } else if(cursor.getInt(2) == 30 && !TextUtils.isEmpty(remoteValue)) {
                String[] entityIDS = remoteValue.split(",");
                ArrayList<String> customerNames = new ArrayList<String>();
                for (int i = 0; i < entityIDS.length; i++) {
                    entityIDS[i] = entityIDS[i].trim();
                    customerNames.add(customerDao.getCustomerName(Long.parseLong(entityIDS[i])));
                }
                remoteValue = TextUtils.join(", ", customerNames);
            }else if (cursor.getInt(2) == 6 && !TextUtils.isEmpty(remoteValue)) {
                if (!TextUtils.isEmpty(remoteValue)) {
                    String[] ids = remoteValue.split(",");
                    ArrayList<String> values = new ArrayList<String>();
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = ids[i].trim();
                        values.add(fieldValueSpecDao.getValueById(Long.valueOf(Long.parseLong(ids[i]))));
                    }
                    remoteValue = TextUtils.join(", ", values);
                }
            }
            // A second pass formats some types: type 4 shows "Yes" only for "true" (any case) and
            // "No" otherwise, types 3 and 19 are reparsed and shown in the app date or date-time
            // format, and type 5 becomes the value text of its single id.
            if (!TextUtils.isEmpty(remoteValue)) {
                switch (cursor.getInt(2)) {
                    case 4:
                        remoteValue = Boolean.parseBoolean(remoteValue) ? "Yes" : "No";
                        break;
                    case 3:
                        Date date = AppUtils.parseDate(remoteValue);
                        remoteValue = dateFormat.format(date);
                        break;
                    case 5:
                        remoteValue = fieldValueSpecDao.getValueById(Long.parseLong(remoteValue));
                        break;
                    case 19:
                        SimpleDateFormat dateTimeFormat=AppUtils.getDateTimeFormat(context);
                        remoteValue = dateTimeFormat.format(DateUtils2.parseDate(remoteValue));
                        break;
                }
            }
            // Only non-empty values are joined, with no separator before the first, e.g. values A,
            // empty, B give "A, B".
            if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(remoteValue)) {
                description += ", " + remoteValue;
            } else if (!TextUtils.isEmpty(remoteValue)) {
                description += remoteValue;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return description;
    }

    /**
     * Also sets local_modification_time to now; deleteUnusedForms never removes favorite forms
     * through its age rule.
     */
    public synchronized void setFavorite(Long localId, boolean favorite) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        AppUtils.putString(updateValues, "favorite", String.valueOf(favorite));
        AppUtils.putDate(updateValues, "local_modification_time", new Date());
        db.update("forms", updateValues, "_id = " + localId, null);
    }

    /**
     * The title is "<id>-<identifier>", or just whichever part exists. It uses the local id when
     * the form has no remote id and is dirty, otherwise the remote id; the == 0 checks cover a
     * NULL remote_id, which the SQLite cursor reads as 0. E.g. no remote id, dirty, local id 42,
     * identifier INV gives "42-INV"; remote id 9001 and no identifier gives "9001".
     */
    public String getFormTitleById(long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("forms", new String[]{"_id", "remote_id", "form_identifier"},
                    "_id = " + formId, null, null, null, null);
            if (cursor.moveToNext()) {
                Long localId = cursor.getLong(0);
                Long remoteId = cursor.getLong(1);
                String formIdentifier = cursor.getString(2);
                String title = "";
                if ((remoteId == null || remoteId == 0) && isDirty(formId)) {
                    // A dash is only added when both an id and an identifier are present, so
                    // neither end has a stray separator.
                    title += localId != null && localId != 0 ? "" + localId : "";
                    title += localId == null || localId == 0 || TextUtils.isEmpty(formIdentifier) ? "" : "-";
                    title += !TextUtils.isEmpty(formIdentifier) ? formIdentifier : "";
                } else {
                    title += remoteId != null && remoteId != 0 ? "" + remoteId : "";
                    title += remoteId == null || remoteId == 0 || TextUtils.isEmpty(formIdentifier) ? "" : "-";
                    title += !TextUtils.isEmpty(formIdentifier) ? formIdentifier : "";
                }
                return title;
            }
            // No form with this id gives an empty title, not null.
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Also sets local_modification_time to now, so the change falls within later cutoff
     * comparisons.
     */
    public synchronized void setFormSpecId(DatabaseWrapper db, Long localId, Long formSpecId) {
        ContentValues updateValues = new ContentValues();
        AppUtils.putLong(updateValues, "form_spec_id", formSpecId);
        AppUtils.putDate(updateValues, "local_modification_time", new Date());
        db.update("forms", updateValues, "_id = " + localId, null);
    }

    /**
     * Same title format as getFormTitleById, but the row is matched on remote_id, so for a nonzero
     * remoteId the stored remote id is nonzero and leads the title.
     */
    public String getFormTitleByRemoteId(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("forms", new String[]{"_id", "remote_id",
                            "form_identifier"},
                    "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                Long localId = cursor.getLong(0);
                Long remoteFormId = cursor.getLong(1);
                String formIdentifier = cursor.getString(2);
                String title = "";
                if ((remoteFormId == null || remoteFormId == 0) && isDirty(remoteId)) {
                    title += localId != null && localId != 0 ? "" + localId : "";
                    title += localId == null || localId == 0 || TextUtils.isEmpty(formIdentifier) ? "" : "-";
                    title += !TextUtils.isEmpty(formIdentifier) ? formIdentifier : "";
                } else {
                    title += remoteFormId != null && remoteFormId != 0 ? "" + remoteFormId : "";
                    title += remoteFormId == null || remoteId == 0 || TextUtils.isEmpty(formIdentifier) ? "" : "-";
                    title += !TextUtils.isEmpty(formIdentifier) ? formIdentifier : "";
                }
                return title;
            }
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Forms marked in use are skipped by deleteCachedForms.
     */
    public synchronized void setInUse(long localId, boolean value) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("in_use", String.valueOf(value));
        db.update("forms", updateValues, "_id = " + localId, null);
    }

    /**
     * Full multi-line summary with labels as stored, not the last value alone.
     */
    public String getFormSummary(Long localId) {
        return buildFormSummary(localId, false, false);
    }

    /**
     * Affects countDraftForms, the new-form sync queries and deleteTemporaryForms, which all
     * filter on this column.
     */
    public synchronized void setTemporary(long localId, boolean temporary) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("temporary", String.valueOf(temporary));
        db.update("forms", updateValues, "_id = " + localId, null);
    }

    /**
     * Builds one "label: value" line per identifier field spec, joined by newlines; when
     * returnLast is set it instead returns just the resolved value of the last row read, which may
     * be empty. GROUP BY field_specs._id keeps one fields row per spec, so a spec with several
     * values contributes one of them, chosen by SQLite.
     */
    public String buildFormSummary(Long localId, boolean returnLast, boolean isActivity) {
        CustomerRepository customerDao = CustomerRepository.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        CustomerTypeDao customerTypeDao = CustomerTypeDao.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        EntityDao entityDao=EntityDao.getInstance(context);
        FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(context);
        CustomEntityDao customEntityDao=CustomEntityDao.getInstance(context);
        SimpleDateFormat dateFormat = AppUtils.getDateFormat(context);
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = db.rawQuery("select fields.local_value,"
                + "fields.remote_value,"
                + "field_specs.type,"
                + "field_specs.label from "
                + "fields join field_specs ON "
                + "field_specs._id = "
                + "fields.field_spec_id and "
                + "field_specs.identifier = 'true' where local_form_id = '"
                + localId + "' group by field_specs._id", null);
        String summary = "";
        // Holds the last row's value once the loop ends; returned when returnLast is set.
        String remoteValue = "";
        while (cursor.moveToNext()) {
            remoteValue = cursor.getString(0);
            // Falls back to remote_value when the local value is NULL or empty.
            if (TextUtils.isEmpty(remoteValue)) {
                remoteValue = cursor.getString(1);
            }
            String label = cursor.getString(3);
            // For activities, a field labelled "Work Name" in any case is shown as "Task Name".
            if (label.equalsIgnoreCase("Work Name") && isActivity) {
                label = "Task Name";
            }
            // Same id lookups as buildFormDescription, plus type 32 resolved through
            // CustomEntityDao; type 15 here uses getFullNameByRowId. For type 17, ids that fail to
            // parse or resolve are skipped without ending the loop.
            if (cursor.getInt(2) == 7 && !TextUtils.isEmpty(remoteValue)) {
                Long customerId = Long.parseLong(remoteValue);
                remoteValue = customerDao.getCustomerName(customerId);
            } else if(cursor.getInt(2) == 32 && !TextUtils.isEmpty(remoteValue)){
                Long customerId = Long.parseLong(remoteValue);
                remoteValue = customEntityDao.getTitle(customerId);
            } else if (cursor.getInt(2) == 25 && !TextUtils.isEmpty(remoteValue)) {
                Long customerId = Long.parseLong(remoteValue);
                remoteValue = formRepository.getFormTitleById(customerId);
            } else if (cursor.getInt(2) == 24 && !TextUtils.isEmpty(remoteValue)) {
                int id=Integer.parseInt(remoteValue);
                remoteValue = customerTypeDao.getNameById(id);
            } else if (cursor.getInt(2) == 15 && !TextUtils.isEmpty(remoteValue)) {
                Long customerId = Long.parseLong(remoteValue);
                remoteValue = employeeDao.getFullNameByRowId(customerId);
            }else if (cursor.getInt(2) == 14 && !TextUtils.isEmpty(remoteValue)) {
                Long customerId = Long.parseLong(remoteValue);
                remoteValue = entityDao.getEntityName(customerId);
            }else if (cursor.getInt(2) == 17 && !TextUtils.isEmpty(remoteValue)) {
                String[] entityIDS = remoteValue.split(",");
                ArrayList<String> customerNames = new ArrayList<String>();
                for (int i = 0; i < entityIDS.length; i++) {
                    entityIDS[i] = entityIDS[i].trim();
                    try {
                        customerNames.add(entityDao.getEntityName(Long.parseLong(entityIDS[i])));
                    } catch (Exception e) {
                    }
                }
                remoteValue = TextUtils.join(", ", customerNames);
            }else if (cursor.getInt(2) == 6 && !TextUtils.isEmpty(remoteValue)) {
                if (!TextUtils.isEmpty(remoteValue)) {
                    String[] ids = remoteValue.split(",");
                    ArrayList<String> values = new ArrayList<String>();
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = ids[i].trim();
                        values.add(fieldValueSpecDao.getValueById(Long.valueOf(Long.parseLong(ids[i]))));
                    }
                    remoteValue = TextUtils.join(", ", values);
                }
            }
            // Created on each row; only type 19 uses it.
            SimpleDateFormat dateTimeFormat = AppUtils.getDateTimeFormat(context);
            if (!TextUtils.isEmpty(remoteValue)) {
                switch (cursor.getInt(2)) {
                    case 4:
                        remoteValue = Boolean.parseBoolean(remoteValue) ? "Yes" : "No";
                        break;
                    case 3:
                        Date date = AppUtils.parseDate(remoteValue);
                        remoteValue = dateFormat.format(date);
                        break;
                    case 5:
                        remoteValue = fieldValueSpecDao.getValueById(Long.parseLong(remoteValue));
                        break;
                    case 19:
                        remoteValue = dateTimeFormat.format(DateUtils2.parseDate(remoteValue));
                        break;
                }
            }
            // E.g. rows ("Name", "Acme") and ("Code", empty) give "Name: Acme"; labels whose
            // values are empty are left out.
            if (!TextUtils.isEmpty(summary) && !TextUtils.isEmpty(remoteValue)) {
                summary += "\n" + label + ": " + remoteValue;
            } else if (!TextUtils.isEmpty(remoteValue)) {
                summary += label + ": " + remoteValue;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // remoteValue keeps whatever the last row resolved to, or "" when there were no rows.
        return returnLast ? remoteValue : summary;
    }

    /**
     * Sets the flag on every form recorded in job_histories for this job, one update per form;
     * returns how many forms were found.
     */
    public synchronized int setTemporaryForJob(long jobId, boolean temporary) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = db.rawQuery("SELECT forms._id FROM " +
                "forms WHERE forms._id IN (" +
                "SELECT job_histories.local_form_id" +
                " FROM job_histories WHERE job_histories.local_job_id = " + jobId + ")", null);
        while (cursor.moveToNext()) {
            setTemporary(cursor.getLong(0), temporary);
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Sets the temporary flag on every form recorded in the work's status histories.
     */
    public synchronized int updateFormsForWork(Long localWorkId, boolean temporary) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // DISTINCT keeps a form listed in several histories from being updated and counted more
        // than once.
        Cursor cursor = db.rawQuery("SELECT DISTINCT local_form_id FROM work_status_histories" +
                " WHERE local_work_id = ? AND local_form_id IS NOT NULL", new String[]{String.valueOf(localWorkId)});
        while (cursor.moveToNext()) {
            setTemporary(cursor.getLong(0), temporary);
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the form's update count after Form.incrementFormUpdateCount; nothing is written
     * here, markAsDraft stores it. null when the row does not exist.
     */
    public Long getFormUpdateCount(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("forms", EffortProvider.Forms.ALL_COLUMNS,
                    "_id = " + localId, null, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                Form form = new Form();
                form.readFromCursor(cursor, context);
                return form.incrementFormUpdateCount();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Recomputes tree_dirty for the whole table. A form is marked 'true' if it has no remote id,
     * is dirty, or has a form file or section file with a local media path but no media id; every
     * other form is set to 'false'.
     */
    public synchronized void updateTreeDirtyFlags() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor c = db.rawQuery("SELECT forms._id " +
                "FROM forms " +
                "LEFT JOIN locations" +
                " ON forms._id = locations.for_id" +
                " AND locations.purpose = 4 " +
                "WHERE forms.remote_id IS NULL " +
                "OR forms.dirty = 'true' " +
                "OR (forms.remote_id IS NULL " +
                "AND locations.location_finalized = 'false')" +
                " UNION " +
                "SELECT local_form_id FROM form_files" +
                " WHERE local_media_path IS NOT NULL" +
                " AND media_id IS NULL" +
                " UNION " +
                "SELECT local_form_id FROM section_files" +
                " WHERE local_media_path IS NOT NULL" +
                " AND media_id IS NULL", null);
        // If no form qualifies, one statement clears the flag on every row.
        if (c.getCount() > 0) {
            List<Long> childFormIds = new ArrayList<Long>(c.getCount());
            while (c.moveToNext()) {
                childFormIds.add(c.getLong(0));
            }
            // The collected ids become one comma-separated list used in both the IN and NOT IN
            // statements, so together they cover every row.
            String childFormIdString = TextUtils.join(",", childFormIds);
            String sqlForDirtyforms = "UPDATE forms" +
                    " SET tree_dirty = 'true' " +
                    " WHERE _id IN (" + childFormIdString + ")";
            String sqlForCleanForms = "UPDATE forms" +
                    " SET tree_dirty = 'false' " +
                    " WHERE _id NOT IN (" + childFormIdString + ")";
            db.execSql(sqlForDirtyforms);
            db.execSql(sqlForCleanForms);
        } else {
            String sql = "UPDATE forms SET tree_dirty = 'false'";
            db.execSql(sql);
        }
        c.close();
    }

    /**
     * Highest _id in the table, or null when the table is empty.
     */
    public Long getLastFormId() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String sql = "SELECT _id FROM forms ORDER BY _id DESC LIMIT 1 ";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Newest form (highest _id) for the spec, or null when the spec has none.
     */
    public Long getLatestFormIdForSpec(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("forms", new String[]{"_id"},
                    "form_spec_id = " + formSpecId, null, null, null, "_id DESC");
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same result as getLatestFormIdForSpec, with LIMIT 1 so only one row is read.
     */
    public Long findFormIdForSpec(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        Long localId = null;
        try {
            cursor = db.query("forms", new String[]{"_id"},
                    "form_spec_id = " + formSpecId, null, null, null, "_id DESC ", "1");
            if (cursor.moveToNext()) {
                localId = cursor.getLong(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localId;
    }

    /**
     * Parsed through DateUtils2; null when no row has this id.
     */
    public Date getLocalCreationTime(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT local_creation_time FROM forms" +
                    " WHERE _id = " + localId, null);
            if (cursor.moveToNext()) {
                return DateUtils2.parseDate(cursor.getString(0));
            }

            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as getLocalCreationTime but matched on remote_id.
     */
    public Date getLocalCreationTimeByRemoteId(Long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
       try{ cursor = db.rawQuery("SELECT local_creation_time FROM forms" +
                " WHERE remote_id = " + remoteId, null);
        if (cursor.moveToNext()) {
            return DateUtils2.parseDate(cursor.getString(0));
        }
       }
       finally {
           if (cursor != null) {
               cursor.close();
           }
       }
        return null;
    }

    /**
     * Returns ids of forms that have any field or section field whose local_value is this id as
     * text, with no filter on field type. UNION removes repeats; the list is empty when none
     * match.
     */
    public ArrayList<Long> getChildFormIds(Long formId) {
        ArrayList<Long> childFormIds = new ArrayList<Long>();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("SELECT local_form_id" +
                           " FROM fields" +
                           " WHERE local_value = '" + formId + "'" +
                           " UNION " +
                           "SELECT local_form_id" +
                           " FROM section_fields" +
                           " WHERE local_value = '" + formId + "'", null);
           while (cursor.moveToNext()) {
               childFormIds.add (cursor.getLong(0));
           }

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return childFormIds;
    }

    /**
     * Builds one SELECT per filter that has a field spec id, joined with INTERSECT, so a form id
     * is returned only if it matches every filter. Placeholders and args are added in the same
     * order, so they stay aligned. No usable filter gives an empty list without querying.
     */
    public ArrayList<Long> getFormIdsByFieldFilters(final ArrayList<FormField> fieldFilters) {
        String query = "";
        List<String> args = new ArrayList<String>();
        if (fieldFilters != null && fieldFilters.size() >0){
            for (int i=0;i<fieldFilters.size();i++){
                FormField field = fieldFilters.get(i);
                if (field.getFieldSpecId()!=null) {
                    String condition = "";
                    // A filter with a local value matches that exact value; this takes precedence
                    // over the type-based branches.
                    if (!TextUtils.isEmpty(field.getLocalValue())) {
                        condition += (!TextUtils.isEmpty(condition) ? " AND " : "");
                        condition += ("local_value = ? AND field_spec_unique_id = ?");
                        args.add(field.getLocalValue());
                        args.add(String.valueOf(field.getFieldSpecUniqueId()));
                    }else if (field.getFieldType() == 5 && !TextUtils.isEmpty(field.getExtraValue())) {
                        condition += (!TextUtils.isEmpty(condition) ? " AND " : "");
                        StringBuilder placeholders = new StringBuilder();
                        for (String value : field.getExtraValue().split(",")) {
                            placeholders.append(placeholders.length() > 0 ? ", ?" : "?");
                            args.add(value.trim());
                        }
                        condition += ("remote_value IN (" + placeholders + ") AND field_spec_unique_id = ?");
                        args.add(String.valueOf(field.getFieldSpecUniqueId()));
                    }else if (field.getFieldType() == 19 && !TextUtils.isEmpty(field.getRemoteValue())) {
                        condition += (!TextUtils.isEmpty(condition) ? " AND " : "");
                        condition += ("remote_value LIKE ? AND field_spec_unique_id = ?");
                        args.add("%" + field.getRemoteValue().replace("T"," ").replace("Z","") + "%");
                        args.add(String.valueOf(field.getFieldSpecUniqueId()));
                    }else {
                        condition += (!TextUtils.isEmpty(condition) ? " AND " : "");
                        condition += ("remote_value LIKE ? AND field_spec_unique_id = ?");
                        args.add("%" + field.getRemoteValue() + "%");
                        args.add(String.valueOf(field.getFieldSpecUniqueId()));
                    }
                    if (TextUtils.isEmpty(query)){
                        query += ("SELECT local_form_id FROM fields WHERE " + condition);
                    }else{
                        query += (" INTERSECT SELECT local_form_id FROM fields WHERE " + condition);
                    }
                }
            }
        }
        ArrayList<Long> formIds = new ArrayList<Long>();
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try{
            if (TextUtils.isEmpty(query)){
                return formIds;
            }
            if (TextUtils.isEmpty(query)){
                return null;
            }
            // Only the first column is read; each row is one form id.
            cursor = db.rawQuery(query, args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                formIds.add (cursor.getLong(0));
            }

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formIds;
    }

    /**
     * Returns null when no row has this remote id.
     */
    public Long findIdByRemoteId(DatabaseWrapper db, Long remoteId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM forms WHERE remote_id = " + remoteId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Decides check-out by counting non-draft forms saved against this check-in for the spec ids
     * from FormSpecActivityDao. Setting avoidCheckOutOnActivityCndn, default 1, picks the rule: 2
     * needs at least as many forms as spec ids, 1 needs at least one, any other value refuses. An
     * empty spec list always allows. E.g. ids "3,5" and one form: mode 1 true, mode 2 false.
     */
    public boolean canCheckOut(Long jobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore settings = SettingsStore.getInstance(context);
        boolean result = false;
        int avoidCheckOutOnActivityCndn = settings.getInt("avoidCheckOutOnActivityCndn", 1);
        String formSpecIds = FormSpecActivityDao.getInstance(context).getFormSpecIdsForCustomer();
        if (formSpecIds.isEmpty()) {
            return true;
        }
        // jobId is matched against checkin_id; the spec id list is placed verbatim in the IN
        // clause.
        String query = "SELECT COUNT(*) FROM forms WHERE checkin_id = " + jobId + " AND (draft != 'true' OR draft IS NULL)" + " AND form_spec_id IN (" + formSpecIds + ")";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                String[] keys = TextUtils.split(formSpecIds, ",");
                // Mode 2 compares the form count, not the number of distinct specs, so two forms
                // of one spec also satisfy two ids.
                if (avoidCheckOutOnActivityCndn == 2 && keys != null && keys.length <= cursor.getInt(0)) {
                    return true;
                }
                if (avoidCheckOutOnActivityCndn == 1) {
                    if (cursor.getInt(0) != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Long getIdByRemoteId(Long id) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        return findIdByRemoteId(db, id);
    }

    /**
     * Allows check-in only when the non-draft forms saved against this check-in number at least
     * the spec ids from ActivitySpecDao; an empty list allows it. The database comes from the
     * stored context, while the passed context goes only to getFormSpecIdsForCheckIn. E.g. ids
     * "2,4,9" and 2 forms gives false.
     */
    public boolean isCheckInAllowed(Long JobId,Context context) {
        DatabaseWrapper db = DatabaseManager.getInstance(this.context).getDatabase();
        String formSpecIds = ActivitySpecDao.getInstance(this.context).getFormSpecIdsForCheckIn(context);
        if (formSpecIds.isEmpty()) {
            return true;
        }
        String query = "SELECT COUNT(*) FROM forms WHERE checkin_id = " + JobId + " AND (draft != 'true' OR draft IS NULL)" + " AND form_spec_id IN (" + formSpecIds + ")";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            // A missing or NULL count refuses check-in.
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return false;
            }
            String[] keys = TextUtils.split(formSpecIds, ",");
            if (keys == null) {
                return false;
            }
            if (keys.length > cursor.getInt(0)) {
                return false;
            }
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns up to ten ids of synced forms (those with a remote id) that are dirty, not draft
     * unless their spec allows draft sync, modified at or before lastSyncDate, with a finalized
     * location no newer than that, and whose linked forms already have remote ids. Returns null,
     * not an empty list, when nothing matches or the online gate is closed. Times are compared as
     * text, so lastSyncDate must use the stored column format.
     */
    public List<Long> getDirtyFormIds(String lastSyncDate, boolean onlineOnly) {
        List<Long> formIds = null;
        Cursor cursor = null;
        try {
            // For online forms, the first dirty online form must exist and have its media in
            // place, or the whole call returns null.
            if(onlineOnly){
                Long formId = getFirstDirtyOnlineFormId();
                if(formId == null)
                    return null;
                if (isLocked(formId))
                    return null;
            }
            String onlineFormFilter = buildOnlineFilter(onlineOnly);
            String filter = "forms.remote_id IS NOT NULL" +
                    " AND forms.dirty = 'true' " +
                    "AND (forms.draft = 'false' OR forms.draft IS NULL OR " +
                    "(forms.draft = 'true' AND form_specs.draft_syncable = 'true'))" +
                    " AND forms.local_modification_time<='" + lastSyncDate + "'" +
                    " AND (locations.local_modification_time <='" + lastSyncDate + "' OR locations.local_modification_time IS NULL )" +
                    " AND (locations.location_finalized = 'true' OR locations.location_finalized IS NULL)" +
                    " AND (" +
                    "(fields.local_value IS NOT NULL AND f1.remote_id IS NOT NULL)" +
                    " OR fields.local_value IS NULL)" +
                    " AND (" +
                    "(section_fields.local_value IS NOT NULL AND f2.remote_id IS NOT NULL)" +
                    " OR section_fields.local_value IS NULL) " + onlineFormFilter;
            // Ordered by local creation time so the oldest forms go first.
            cursor = queryJoinedForms(filter, null, "forms.local_creation_time");
            if (cursor.getCount() > 0) {
                formIds = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                formIds.add(cursor.isNull(0) ? null : cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formIds;
    }

    /**
     * Copies only the forms row: ids are cleared so saveForm inserts a new row, both local times
     * become now, and the creator and filler are taken from the employeeId and employeeName
     * settings. The copy starts not dirty; with isCopyForward it is then marked as a draft, which
     * also makes it dirty. Returns the new local id, or null when the source form does not exist.
     */
    public Long duplicateForm(Long localId, boolean isCopyForward) {
        Form form = getForm(localId);
        if (form == null) {
            return null;
        }
        form.setLocalId(null);
        form.setRemoteId(null);
        form.setLocalCreationTime(new Date());
        form.setLocalModificationTime(new Date());
        SettingsStore preferences=SettingsStore.getInstance(context);
        form.setEmployeeIdPlaceholder(preferences.getLong("employeeId"));
        form.setEmployeeNamePlaceholder(SettingsStore.getInstance(context).getString("employeeName"));
        form.setCreatedById(preferences.getLong("employeeId"));
        form.setCreatedByName(preferences.getString("employeeName"));
        form.setFilledById(preferences.getLong("employeeId"));
        form.setDirtyFlag(Boolean.FALSE);
        form.setLocalId(null);
        saveForm(form, false, null);
        if(isCopyForward){
            markAsDraft(form.getLocalId());
        }
        return form.getLocalId();
    }

    /**
     * Same filter and online gate as getDirtyFormIds but returns full Form objects; the two
     * filters must be kept in step. null means nothing matched.
     */
    public List<Form> getDirtyForms(String lastSyncDate, boolean onlineOnly) {
        Cursor cursor = null;
        List<Form> forms = null;
        try {
            if(onlineOnly){
                Long formId = getFirstDirtyOnlineFormId();
                if(formId == null)
                    return null;
                if (isLocked(formId))
                    return null;
            }
            String filter = "forms.remote_id IS NOT NULL" +
                    " AND forms.dirty = 'true' " +
                    "AND (forms.draft = 'false' OR forms.draft IS NULL OR " +
                    "(forms.draft = 'true' AND form_specs.draft_syncable = 'true'))" +
                    " AND forms.local_modification_time <= '" + lastSyncDate + "'" +
                    " AND (locations.local_modification_time <= '" + lastSyncDate + "' OR locations.local_modification_time IS NULL )" +
                    " AND (locations.location_finalized = 'true' OR locations.location_finalized IS NULL)" +
                    " AND (" +
                    "(fields.local_value IS NOT NULL AND f1.remote_id IS NOT NULL)" +
                    " OR fields.local_value IS NULL)" +
                    " AND (" +
                    "(section_fields.local_value IS NOT NULL AND f2.remote_id IS NOT NULL)" +
                    " OR section_fields.local_value IS NULL) " + buildOnlineFilter(onlineOnly);
            cursor = queryJoinedForms(filter, null, "forms.local_creation_time");
            if (cursor.getCount() > 0) {
                forms = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Form form = new Form();
                form.readFromCursor(cursor,context);
                forms.add(form);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return forms;
    }

    /**
     * Deletes cached forms that are not in use, each through deleteForm so dependent rows go and a
     * cleanup event is logged. The returned count is rows selected, including any
     * deleteFormCascade leaves in place because a work uses them.
     */
    public synchronized int deleteCachedForms() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = db.query("forms", new String[]{"_id"},
                "cached = 'true' AND (in_use = 'false' OR in_use IS NULL)", null, null, null, null);
        while (cursor.moveToNext()) {
            deleteForm(cursor.getLong(0), "deleteCachedForms: Deleting cached forms.");
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Deletes the forms that hold a type 25 field or section field whose local_value is this
     * form's id. Only their forms rows are removed here; their own fields and the forms below them
     * are not touched by this call.
     */
    public synchronized void deleteLinkedChildForms(DatabaseWrapper db, long localId) {
        String sqlForForm = "forms . _id " +
                "IN ( " +
                "SELECT fields.local_form_id " +
                "FROM fields " +
                "JOIN field_specs " +
                "ON fields.field_spec_id" +
                " = field_specs._id " +
                "AND field_specs.type" +
                " = 25" +
                " WHERE fields.local_value = ? " +
                " UNION " +
                "SELECT section_fields.local_form_id " +
                "FROM section_fields " +
                "JOIN section_field_specs " +
                "ON section_fields.field_spec_id" +
                " = section_field_specs._id " +
                "AND section_field_specs.type" +
                " = 25" +
                " WHERE section_fields.local_value = ? ) ";
        // The same id fills both placeholders, one per half of the UNION.
        db.delete("forms", sqlForForm, new String[]{"" + localId, "" + localId});
    }

    /**
     * Counts distinct offline forms that are not deleted, temporary or draft and whose
     * work_flow_status row has a non-null status, can_approve = 1 and is_in_group = 1. The WHERE
     * tests on work_flow_status drop forms without such a row, even though the join is LEFT OUTER.
     */
    public int countWorkFlowOfflineForms(){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        String query = "SELECT COUNT(DISTINCT forms._id) FROM forms" +
                " JOIN form_specs" +
                " ON forms.form_spec_id" +
                " = form_specs._id LEFT OUTER JOIN work_flow_entity_mappings" +
                " ON form_specs.unique_id" +
                " = work_flow_entity_mappings.mapping_entity_id" +
                " LEFT OUTER JOIN work_flow_specs" +
                " ON work_flow_entity_mappings.work_flow_id" +
                " = work_flow_specs._id" +
                " LEFT OUTER JOIN work_flow_status" +
                " ON forms._id" +
                " = work_flow_status.local_form_id" +
                " WHERE is_system_defined = 0 AND " +
                "form_specs.is_online_form = 'false' AND " +
                "(forms.deleted IS NULL OR  forms.deleted = 'false' ) AND " +
                "forms.temporary = 'false' AND " +
                "forms.draft = 'false' AND " +
                "work_flow_status.status IS NOT NULL AND " +
                "work_flow_status.can_approve = 1 AND " +
                "work_flow_status.is_in_group = 1" +
                (!TextUtils.isEmpty("") ? " AND form_spec_unique_id IN (" + "" + ")" : "");

        Cursor cursor = null;
        int count = 0;

        try{
            cursor = db.rawQuery(query, null);

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                count = cursor.getInt(0);
            }

            return count;


        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Full cascade with the work check on, so a form a work still uses is left in place.
     */
    public synchronized void deleteForm(long localId, String reason) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteFormCascade(localId, true, reason, db);
    }

    /**
     * Returns the raw stored text, or null when no row matches.
     */
    public String getRemoteCreationTimeByRemoteId(Long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_creation_time FROM forms" +
                    " WHERE remote_id = " + remoteId, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same cascade as deleteForm, but the caller decides whether forms used by a work are
     * protected.
     */
    public synchronized void deleteFormWithFlag(long localId, boolean checkEventsTable, String reason) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteFormCascade(localId, checkEventsTable, reason, db);
    }

    public String getRemoteCreationTime(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_creation_time FROM forms" +
                    " WHERE _id = " + localId, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes a form and its dependents in a set order: fields, form files, section fields,
     * section files, purpose 4 locations, workflow status and history, linked forms, then the form
     * row. With checkEvent, a form that a work still references is left untouched. A cleanup event
     * is written only when the row was actually deleted and a reason is given.
     */
    public synchronized void deleteFormCascade(long localId, boolean checkEvent, String reason, DatabaseWrapper db) {

        if (checkEvent && WorksDao.getInstance(context).getWorkByLocalFormId(localId, db) != null) {
            return;
        }
        // The remote id is read before anything is removed so the cleanup event can still record
        // it after the row is gone.
        Long remoteId = getRemoteIdInDb(localId, db);
        FieldsDao fDao = FieldsDao.getInstance(context);
        SettingsStore settings = SettingsStore.getInstance(context);
        // When enableLogsForCustomerForm is set, database logging is switched on for the field
        // deletion only and switched off right after.
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.writeSetting(db, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.log( "deleting form fields due to cleanup", String.valueOf(localId));
        fDao.deleteFormFieldsIn(db, localId, "deleting form fields in formCleanUp");
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.writeSetting(db, "dbLoggingEnabled", "false", false);
        }
        FormFileRepository.getInstance(context).removeFormFilesForForm(localId, db);

        SectionFieldStore.getInstance(context).deleteFormFieldsWith(db, localId, "deleting section form fields in formCleanUp");

        SectionFileStore.getInstance(context).removeFormSections(localId, db);
        LocationsDao.getInstance(context).deleteByPurpose4With(db, localId);
        WorkFlowStatusDao workFlowStatusDao = WorkFlowStatusDao.getInstance(context);
        WorkFlowHistoryDao workFlowHistoryDao = WorkFlowHistoryDao.getInstance(context);
        workFlowStatusDao.deleteByLocalFormId(db, localId);
        workFlowHistoryDao.deleteByFormId(localId, db);

        // Forms linked to this one are removed before its own row.
        deleteLinkedChildForms(db, localId);

        int formDeleted = db.delete("forms", "_id = ?", new String[]{"" + localId});
        if (formDeleted > 0 && !TextUtils.isEmpty(reason)) {
            CleanUpEventDao cDao = CleanUpEventDao.getInstance(context);
            CleanUpEventDto dto = new CleanUpEventDto();
            dto.setEventName("Form Deletion");
            dto.setEventLocalId(localId);
            dto.setEventRemoteId(remoteId);
            dto.setComment(reason);
            cDao.upsert(db, dto);
        }
    }

    /**
     * null when there is no row or remote_id is NULL, unlike the lookups that return 0.
     */
    public Long getRemoteId(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM forms" +
                    " WHERE _id = " + localId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes only the forms row; fields, files, locations and workflow rows of the form are left
     * as they are.
     */
    public synchronized void deleteFormById(DatabaseWrapper db, long localId) {
        db.delete("forms", "_id = ?", new String[]{"" + localId});
    }

    /**
     * Falls back to the helper's readable database when no database is passed.
     */
    public Long getRemoteIdWithDb(Long localId, SQLiteDatabase database) {
        if (database == null) {
            database = EffortDatabaseHelper.getInstance(context).getReadableDatabase();
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT remote_id FROM forms" +
                    " WHERE _id = " + localId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Selects forms no other table still references (activities, job histories and mappings,
     * works, linked type 25 fields, status histories, jobs, workflow status, sign-in and sign-out,
     * attachments) and whose spec purpose is not 4, 8 or 7. Of those, it keeps forms that are
     * either cancelled or clean, tree-clean, older than the cutoff and not favorite. Each is then
     * deleted through deleteForm with the given reason; the count is rows selected.
     */
    public synchronized int deleteUnusedForms(String reason, String excludedFormIds) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        SettingsStore settings = SettingsStore.getInstance(context);
        // Forms with open submission status are left out when any are reported.
        String formsWithUnfilledFields = FormSubmissionStatusDao.getInstance(context).getUnclosedFormIds();
        String notInFormSub = "";

        if(!TextUtils.isEmpty(formsWithUnfilledFields)){
            notInFormSub = " AND  _id NOT IN (" + formsWithUnfilledFields + ")";
        }
        String query = "SELECT forms._id FROM forms"
                + " WHERE (forms._id NOT IN (SELECT completed_activities.client_form_id FROM completed_activities"
                + " WHERE completed_activities.client_form_id IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT job_histories.local_form_id FROM job_histories"
                + " WHERE job_histories.local_form_id IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT job_form_mappings.local_form_id FROM job_form_mappings"
                + " WHERE job_form_mappings.local_form_id IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT works.local_form_id FROM works"
                + " WHERE works.local_form_id IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT works.rejected_form_id FROM works"
                + " WHERE works.rejected_form_id IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT fields.local_value FROM fields JOIN field_specs ON fields.field_spec_id = field_specs._id AND field_specs.type = 25 WHERE fields.local_value IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT section_fields.local_value FROM section_fields JOIN section_field_specs ON section_fields.field_spec_id = section_field_specs._id AND section_field_specs.type = 25 WHERE section_fields.local_value IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT work_status_histories.local_form_id FROM work_status_histories WHERE work_status_histories.local_form_id IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT jobs.local_form_id FROM jobs"
                + " WHERE jobs.local_form_id IS NOT NULL) AND "
                + "forms._id NOT IN(SELECT forms._id FROM forms JOIN form_specs ON forms.form_spec_id = form_specs._id WHERE purpose IN(4,8,7)) AND "
                + "forms._id NOT IN (SELECT work_flow_status.local_form_id FROM work_flow_status"
                + " WHERE work_flow_status.local_form_id IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT start_work_stop_work_locations.sign_in_form_id FROM start_work_stop_work_locations"
                + " WHERE start_work_stop_work_locations.sign_in_form_id IS NOT NULL) AND "
                + "forms._id NOT IN (SELECT start_work_stop_work_locations.sign_out_form_id FROM start_work_stop_work_locations"
                + " WHERE start_work_stop_work_locations.sign_out_form_id IS NOT NULL)) AND "
                + "forms._id NOT IN (SELECT work_attachments_form_mappings.local_form_id FROM work_attachments_form_mappings"
                + " WHERE work_attachments_form_mappings.local_form_id IS NOT NULL) AND (";

        // AND binds tighter than OR, so within this group cancelled forms qualify whatever their
        // dirty flags or age.
        query += "forms.dirty = 'false' AND ";
        query += "forms.tree_dirty = 'false' AND ";
        // The cutoff is cleanUpFormsBasedOnHours hours back, 48 by default.
        query += "forms.local_modification_time < '" + AppUtils.getCutoffTime(settings.getInt("cleanUpFormsBasedOnHours", 48)) + "' ";
        query += "AND (forms.favorite = 'false' OR forms.favorite IS NULL)";
        // excludedFormIds goes verbatim into a NOT IN list, so callers must pass a comma-separated
        // id list.
        query += " OR forms.cancelled = 'true') AND ("
                + "stock_status!=0 OR stock_status IS NULL) AND "
                + "forms._id NOT IN (" + excludedFormIds + ") " + notInFormSub;
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            deleteForm(cursor.getLong(0), reason);
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Same as getRemoteId but on the given connection, so deleteFormCascade reads through the
     * database it deletes with.
     */
    public Long getRemoteIdInDb(Long localId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM forms" +
                    " WHERE _id = " + localId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null reason means no cleanup events are written; forms a work still uses are skipped but
     * still counted.
     */
    public synchronized int deleteTemporaryForms() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = db.query("forms", new String[]{"_id"}, "temporary = 'true'",
                null, null, null, null);
        while (cursor.moveToNext()) {
            deleteForm(cursor.getLong(0), null);
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts the current employee's non-temporary, not-deleted forms of non-system specs changed
     * on or after the cleanup cutoff. Returns 0 without querying when no employee id is stored.
     * deleted must be exactly 'false', so NULL rows are not counted, and the WHERE on form_specs
     * drops forms with no spec row.
     */
    public int countRecentEmployeeForms() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore settings = SettingsStore.getInstance(context);
        Long employeeId = settings.getLong("employeeId");
        if (employeeId == null || employeeId == 0) {
            return 0;
        }
        String cutoffTime = AppUtils.getCutoffTime(settings.getInt("cleanUpFormsBasedOnHours", 48));
        String query = "SELECT COUNT(*) FROM forms" +
                " LEFT JOIN form_specs ON forms.form_spec_id" +
                " = form_specs._id" +
                " WHERE forms.temporary = 'false' AND forms.deleted = 'false' AND form_specs.is_system_defined = 0" +
                " AND forms.filled_by_id = " + employeeId +
                " AND  remote_modification_time >= '" + cutoffTime + "'";
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes, with cascade and a logged reason, the forms listed in job_histories for this job
     * that have temporary = 'true'; returns how many were selected.
     */
    public synchronized int deleteTemporaryJobForms(long jobId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = db.rawQuery("SELECT forms._id FROM " +
                "forms WHERE forms._id IN (" +
                "SELECT job_histories.local_form_id" +
                " FROM job_histories WHERE job_histories.local_job_id = " + jobId + " AND " +
                "temporary = 'true')", null);
        while (cursor.moveToNext()) {
            deleteForm(cursor.getLong(0), "deleting Temporary Job Forms");
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Unsynced, non-draft, non-temporary forms of one spec, counting both own and tree dirtiness.
     */
    public int countDirtyForms(Long formSpecId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM forms" +
                    " WHERE temporary = 'false' AND (dirty = 'true' OR tree_dirty = 'true')" +
                    " AND (forms.draft='false' OR forms.draft IS NULL)"
                    + " AND form_spec_id = " + formSpecId, null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Cascades away every online form that is uncommitted (including NULL) or cancelled, logging a
     * reason; each deletion runs synchronized inside deleteForm.
     */
    public void deleteUncommittedOnlineForms() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT f._id" +
                            " FROM forms f " +
                            "JOIN form_specs fs ON fs._id = f.form_spec_id " +
                            "WHERE fs.is_online_form = 'true' " +
                            "AND ((f.commited = 'false' OR f.commited IS NULL) " +
                            "OR f.cancelled = 'true')"
                    , null);
            while (cursor.moveToNext()) {
                deleteForm(cursor.getLong(0), "deleting Uncommited Online Forms");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists visible, non-system specs that have unsynced forms, each loaded through FormSpecDao
     * and given its count from countDirtyForms. Spec ids FormSpecDao cannot load are skipped, and
     * the list is empty rather than null when none qualify.
     */
    public ArrayList<FormSpec> getDirtyFormSpecs() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<FormSpec> dirtyFormSpecs = new ArrayList<FormSpec>();
        String formSpecFilter = "SELECT Distinct (_id) from  form_specs" +
                " where (is_system_defined = 0 and visible = 'true')";
        try {
            cursor = db.rawQuery("SELECT Distinct(form_spec_id)" +
                            " FROM forms" +
                            " WHERE " +
                            "temporary = 'false' AND (dirty = 'true' OR tree_dirty = 'true') AND (draft='false' OR draft IS NULL )" +
                            " AND form_spec_id IN (" + formSpecFilter +")"
                    , null);
            while (cursor.moveToNext()) {
                Long formSpecId = cursor.getLong(0);
                FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
                if (formSpecId != null) {
                    FormSpec formSpec = formSpecDao.getFormSpecById(formSpecId);
                    if (formSpec != null) {
                        formSpec.setUnSyncedFormCount(countDirtyForms(formSpec.getFormSpecId()));
                        dirtyFormSpecs.add(formSpec);
                    }
                }
            }
            return dirtyFormSpecs;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * COUNT always returns one row, so moveToNext needs no check here.
     */
    public boolean existsForm(long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM forms" +
                    " WHERE _id = " + localId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when any new, dirty, non-draft, non-temporary, uncancelled form was modified at or
     * before syncTime; unlike getUnsyncedNewFormIds it needs dirty = 'true' and compares
     * modification rather than creation time.
     */
    public boolean hasUnsyncedNewForms(String syncTime) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count " +
                    "FROM forms" +
                    " WHERE remote_id IS NULL" +
                    " AND temporary = 'false'" +
                    " AND dirty = 'true'" +
                    " AND (draft = 'false' OR draft IS NULL)" +
                    " AND local_modification_time <='" + syncTime + "'" +
                    " AND (cancelled = 'false' OR cancelled IS NULL)";

            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Counts rows with this remote id; any count above zero is true.
     */
    public boolean existsRemoteForm(long remoteId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM forms" +
                    " WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only the text 'true' in any case gives true; NULL, other text or a missing row give false.
     */
    public Boolean isCalculationCompleted(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT is_calculation_completed" +
                    " FROM forms" +
                    " WHERE " +
                    "_id = " + formId, null);
            if (cursor.moveToNext()) {
                if (cursor.getString(0) != null && cursor.getString(0).equalsIgnoreCase("true")) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same online gate and linked-form and location rules as getDirtyFormIds, but for forms with
     * no remote id that are not temporary, compared on creation times instead of modification
     * times. Up to ten ids, oldest first; null when nothing qualifies.
     */
    public List<Long> getUnsyncedNewFormIds(String syncTime, boolean onlineOnly) {
        List<Long> formIds = null;
        Cursor cursor = null;
        try {
            if(onlineOnly){
                Long formId = getFirstDirtyOnlineFormId();
                if(formId == null)
                    return null;
                if (isLocked(formId))
                    return null;
            }
            String onlineFormFilter = buildOnlineFilter(onlineOnly);
            String filter = "forms.remote_id IS NULL" +
                    " AND forms.temporary = 'false' " +
                    "AND (forms.draft = 'false' OR forms.draft IS NULL OR " +
                    "(forms.draft = 'true' AND form_specs.draft_syncable = 'true'))" +
                    " AND forms.local_creation_time<='" + syncTime + "'" +
                    " AND (locations.local_creation_time<='" + syncTime + "' OR locations.local_creation_time IS NULL )" +
                    " AND (locations.location_finalized = 'true' OR locations.location_finalized IS NULL)" +
                    " AND (" +
                    "(fields.local_value IS NOT NULL AND f1.remote_id IS NOT NULL)" +
                    " OR fields.local_value IS NULL)" +
                    " AND (" +
                    "(section_fields.local_value IS NOT NULL AND f2.remote_id IS NOT NULL)" +
                    " OR section_fields.local_value IS NULL) " + onlineFormFilter;
            cursor = queryJoinedForms(filter, null, "forms.local_creation_time");
            if (cursor.getCount() > 0) {
                formIds = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                formIds.add(cursor.isNull(0) ? null : cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formIds;
    }

    /**
     * Same rule as isCalculationCompleted, on the _for_ce column.
     */
    public Boolean isCalculationCompletedForCe(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT is_calculation_completed_for_ce" +
                    " FROM forms" +
                    " WHERE " +
                    "_id = " + formId, null);
            if (cursor.moveToNext()) {
                if (cursor.getString(0) != null && cursor.getString(0).equalsIgnoreCase("true")) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Form objects for the same selection as getUnsyncedNewFormIds; the two filters must be kept
     * in step, and null means nothing matched.
     */
    public List<Form> getUnsyncedNewForms(String lastSyncDate, boolean onlineOnly) {
        List<Form> forms = null;
        Cursor cursor = null;
        try {
            if(onlineOnly){
                Long formId = getFirstDirtyOnlineFormId();
                if(formId == null)
                    return null;
                if (isLocked(formId))
                    return null;
            }
            String filter = "forms.remote_id IS NULL" +
                    " AND forms.temporary = 'false' " +
                    "AND (forms.draft = 'false' OR forms.draft IS NULL OR " +
                    "(forms.draft = 'true' AND form_specs.draft_syncable = 'true'))" +
                    " AND forms.local_creation_time <= '" + lastSyncDate + "'" +
                    " AND (locations.local_creation_time <= '" + lastSyncDate + "' OR locations.local_creation_time IS NULL )" +
                    " AND (locations.location_finalized = 'true' OR locations.location_finalized IS NULL)" +
                    " AND (" +
                    "(fields.local_value IS NOT NULL AND f1.remote_id IS NOT NULL)" +
                    " OR fields.local_value IS NULL)" +
                    " AND (" +
                    "(section_fields.local_value IS NOT NULL AND f2.remote_id IS NOT NULL)" +
                    " OR section_fields.local_value IS NULL) " + buildOnlineFilter(onlineOnly);
            cursor = queryJoinedForms(filter, null, "forms.local_creation_time");
            if (cursor.getCount() > 0) {
                forms = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Form form = new Form();
                form.readFromCursor(cursor,context);
                forms.add(form);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return forms;
    }

    /**
     * Boolean.parseBoolean makes only 'true' in any case count; a NULL column or missing row gives
     * false.
     */
    public boolean isDirty(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean dirty=false;
        try {
            cursor = db.rawQuery("SELECT dirty " +
                    "FROM forms " +
                    "WHERE _id = " + localId, null);
            if (cursor.moveToNext())
                dirty= cursor.isNull(0) ? false : Boolean.parseBoolean(cursor.getString(0));
        }catch (Exception exception){
            // Errors are treated as "not dirty".
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dirty;
    }

    /**
     * Walks level by level through getChildFormIds, adding each level's results until a level
     * comes back empty, and returns all ids joined by commas. E.g. if B references A and C
     * references B, A gives "B,C"; no references give "".
     */
    public String getDescendantFormIds(Long localId) {
        ArrayList<Long> formIds = new ArrayList<>();
        ArrayList<Long> nextBatch = getChildFormIds(localId);
        formIds.addAll(nextBatch);
        while (nextBatch != null && nextBatch.size() > 0) {
            ArrayList<Long> newChildForms = new ArrayList<>();
            for (Long childFormId : nextBatch) {
                ArrayList<Long> chFormIds = getChildFormIds(childFormId);
                if (chFormIds != null && chFormIds.size() > 0) {
                    newChildForms.addAll(chFormIds);
                }
            }
            nextBatch = newChildForms;
            formIds.addAll(nextBatch);
        }
        return TextUtils.join(",", formIds);
    }

    /**
     * Same rule as isDirty, applied to the draft column.
     */
    public boolean isDraft(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        boolean dirty=false;
        try {
            cursor = db.rawQuery("SELECT draft " +
                    "FROM forms " +
                    "WHERE _id = " + localId, null);
            if (cursor.moveToNext())
                dirty= cursor.isNull(0) ? false : Boolean.parseBoolean(cursor.getString(0));
        }catch (Exception exception){
            // Errors are treated as "not a draft".
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dirty;
    }

    /**
     * Runs any SQL text and returns column 0 of every row; null for an empty query.
     */
    public List<String> queryStrings(String query) {
        if(TextUtils.isEmpty(query)){
            return null;
        }
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        List<String> segments = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                segments.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return segments;
    }

    /**
     * A form counts as locked while a form file has missing media or a section file has unset
     * media; the online sync queries hold back while the first dirty online form is locked.
     */
    public boolean isLocked(Long localId) {
        FormFileRepository fileRepository = FormFileRepository.getInstance(context);
        SectionFileStore sectionFileRepository = SectionFileStore.getInstance(context);
        return fileRepository.hasMissingMedia(localId) || sectionFileRepository.hasUnsetMedia(localId);
    }

    /**
     * Raw stored text, null when no row has this id.
     */
    public String getRemoteCreationTimeByLocalId(Long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_creation_time FROM forms" +
                    " WHERE _id = " + localId, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Applies the isLocked test to the first dirty online form; false when there is none.
     */
    public boolean hasLockedOnlineForm() {
        Long id = getFirstDirtyOnlineFormId();
        if(id == null)
            return false;
        FormFileRepository fileRepository = FormFileRepository.getInstance(context);
        SectionFileStore sectionFileRepository = SectionFileStore.getInstance(context);
        return fileRepository.hasMissingMedia(id) || sectionFileRepository.hasUnsetMedia(id);
    }

    /**
     * With no ORDER BY, "first" is whichever matching row SQLite returns first; any query error
     * gives null, so callers treat it as no pending online form.
     */
    public Long getFirstDirtyOnlineFormId() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT f._id" +
                            " FROM forms f " +
                            "JOIN form_specs fs ON fs._id = f.form_spec_id " +
                            "WHERE fs.is_online_form = 'true' " +
                            "AND (f.cancelled = 'false' " +
                            "OR f.cancelled IS NULL) " +
                            "AND f.dirty = 'true'"
                    , null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            } else {
                return null;
            }
        }catch (Exception e){
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks only the form-file half of isLocked; isCurrentFormBlocked checks the section-file
     * half.
     */
    public boolean isCurrentFormLocked() {
        Long formId = getFirstDirtyOnlineFormId();
        if (formId == null) {
            return false;
        }
        FormFileRepository fileRepository = FormFileRepository.getInstance(context);
        return fileRepository.hasMissingMedia(formId);
    }

    /**
     * Forms with no remote id that a custom_entity row points to through client_form_id; null
     * rather than empty when there are none.
     */
    public List<Form> getCustomEntityForms() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Form> forms = null;
        try {
            cursor = db.rawQuery("SELECT * FROM forms" +
                            " JOIN custom_entity" +
                            " ON forms._id" +
                            " = custom_entity.client_form_id WHERE forms.remote_id IS NULL ", null);
            if (cursor.getCount() > 0) {
                forms = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Form form =  new Form();
                form.readFromCursor(cursor,context);
                forms.add(form);
            }
            return forms;
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks only the section-file half of isLocked.
     */
    public boolean isCurrentFormBlocked() {
        Long formId = getFirstDirtyOnlineFormId();
        if(formId == null)
            return false;
        SectionFileStore sectionFileRepository = SectionFileStore.getInstance(context);
        return sectionFileRepository.hasUnsetMedia(formId);
    }

    /**
     * True only when draft holds 'true' in any case; NULL or a missing row gives false.
     */
    public boolean isDraftById(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("forms", new String[]{"draft"},
                    "_id = " + formId, null, null, null, null);
            return cursor.moveToNext() && !cursor.isNull(0) ? Boolean.parseBoolean(cursor.getString(0)) : false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Narrows a filter query to one form and reports whether it then returns no rows. Queries
     * reading "FROM fields e0", as buildFilterQuery builds them, are limited on e0.local_form_id;
     * others, as buildProcessedFilterQuery builds them, on f0._id. A case-insensitive " WHERE "
     * check decides between adding AND and starting a WHERE.
     */
    public boolean hasNoMatchingFields(String query, long localFormId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            if (query.contains("FROM fields e0")) {
                query = query.toUpperCase().contains(" WHERE ") ? query + " AND e0.local_form_id = " + localFormId : query + " WHERE e0.local_form_id = " + localFormId;
            } else {
                query = query.toUpperCase().contains(" WHERE ") ? query + " AND f0._id = " + localFormId : query + " WHERE f0._id = " + localFormId;
            }
            cursor = db.rawQuery(query, null);
            return cursor.getCount() == 0;
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds "SELECT DISTINCT e0.local_form_id" over one fields alias per criterion, all joined on
     * the same form, with one condition per criterion chosen by the field's latest type and joined
     * by AND. "1FP" criteria get no condition here; they go to buildProcessedFilterQuery. Returns
     * "" when neither query has any condition.
     */
    public String buildFilterQuery(List<FormFilteringCriteria> criteriaList, String processedFilterQuery) {
        FormRepository.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        EntityDao entityDao = EntityDao.getInstance(context);

        StringBuilder sbAll = new StringBuilder();
        StringBuilder sbMain = new StringBuilder();
        if (criteriaList != null && criteriaList.size() > 0) {
            List<String> criterias = new ArrayList<>();
            for (int i = 0; i < criteriaList.size(); i++) {
                FormFilteringCriteria filter = criteriaList.get(i);

                // Aliases follow the list index, so a criterion that adds no condition still adds
                // a join whose alias can match any field of the form.
                String alias = "e" + i;
                if (i == 0) {
                    sbAll.append("fields " + alias + " ");
                } else {
                    sbAll.append(" JOIN fields " + alias + " ON " + alias + ".local_form_id = e0.local_form_id ");
                }
                if (!"1FP".equals(filter.getReferenceFormFieldSpecUniqueId())) {
                    StringBuilder sb = new StringBuilder();
                    int type = fieldSpecDao.getLatestFieldTypeByUniqueId(filter.getReferenceFormFieldSpecUniqueId());

                    // Type 7 filter values are remote customer ids, turned into local ids so they
                    // compare with local_value. Condition 0 means equal and 1 not equal. A value
                    // that does not parse or resolve adds no condition.
                    if (type == 7) {
                        Long localValue = null;
                        if (!TextUtils.isEmpty(filter.getValue())) {
                            try {
                                localValue = customerRepository.getCustomerIdByRemoteId(Long.parseLong(filter.getValue()));
                            } catch (NumberFormatException e) {
                                //ignore
                            }
                            if (localValue != null) {
                                sb.append("(");
                                sb.append(alias + ".");
                                sb.append("field_spec_unique_id = " + sqlLiteral(filter.getReferenceFormFieldSpecUniqueId()));
                                sb.append(" AND ");
                                sb.append(alias + ".");
                                sb.append("local_value");
                                if (filter.getCondition() == 0) {
                                    sb.append(" = ");
                                } else if (filter.getCondition() == 1) {
                                    sb.append(" != ");
                                }
                                sb.append("'");
                                sb.append(localValue);
                                sb.append("')");
                            }
                        }
                    } else if (type == 15) {
                        Long localValue = null;
                        if (!TextUtils.isEmpty(filter.getValue())) {
                            try {
                                localValue = employeeDao.getRowIdByEmpId(Long.parseLong(filter.getValue()));
                            } catch (NumberFormatException e) {
                                //ignore
                            }
                            if (localValue != null) {
                                sb.append("(");
                                sb.append(alias + ".");
                                sb.append("field_spec_unique_id = " + sqlLiteral(filter.getReferenceFormFieldSpecUniqueId()));
                                sb.append(" AND ");
                                sb.append(alias + ".");
                                sb.append("local_value");
                                if (filter.getCondition() == 0) {
                                    sb.append(" = ");
                                } else if (filter.getCondition() == 1) {
                                    sb.append(" != ");
                                }
                                sb.append("'");
                                sb.append(localValue);
                                sb.append("')");
                            }
                        }
                    } else if (type == 14) {
                        Long localValue = null;
                        if (!TextUtils.isEmpty(filter.getValue())) {
                            try {
                                localValue = entityDao.getCustomerTypeIdOf(Long.parseLong(filter.getValue()));
                            } catch (NumberFormatException e) {
                                //ignore
                            }
                            if (localValue != null) {
                                sb.append("(");
                                sb.append(alias + ".");
                                sb.append("field_spec_unique_id = " + sqlLiteral(filter.getReferenceFormFieldSpecUniqueId()));
                                sb.append(" AND ");
                                sb.append(alias + ".");
                                sb.append("local_value");
                                if (filter.getCondition() == 0) {
                                    sb.append(" = ");
                                } else if (filter.getCondition() == 1) {
                                    sb.append(" != ");
                                }
                                sb.append("'");
                                sb.append(localValue);
                                sb.append("')");
                            }
                        }
                    }else if (type == 3 || type == 19) {
                        if (!TextUtils.isEmpty(filter.getValue())) {
                            sb.append("(");
                            sb.append(alias + ".");
                            sb.append("field_spec_unique_id = " + sqlLiteral(filter.getReferenceFormFieldSpecUniqueId()));
                            sb.append(" AND ");
                            sb.append(alias + ".");
                            sb.append("remote_value");
                            if (filter.getCondition() == 12) {
                                sb.append(" > ");
                            } else if (filter.getCondition() == 13) {
                                sb.append(" < ");
                            } else if (filter.getCondition() == 16) {
                                sb.append(" != ");
                            } else if (filter.getCondition() == 15) {
                                sb.append(" = ");
                            } else if (filter.getCondition() == 26) {
                                sb.append(" >= ");
                            } else if (filter.getCondition() == 25) {
                                sb.append(" <= ");
                            }
                            // A type 19 value with no expression id is read as "yyyy-MM-dd
                            // HH:mm:ss" and reformatted by DateUtils2 so it compares with stored
                            // text; a value in any other shape throws RuntimeException.
                            if (type == 19 && TextUtils.isEmpty(filter.getReferenceFieldExpressionId())) {
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                try {
                                    Date date = format.parse(filter.getValue());
                                    String value = DateUtils2.formatDate(date);
                                    sb.append(sqlLiteral(value));
                                } catch (ParseException e) {
                                    throw new RuntimeException("Failed to parse '" + filter.getValue() + "' as Date: " + e.toString(), e);
                                }
                            } else {
                                sb.append(sqlLiteral(filter.getValue()));
                            }
                            sb.append(")");
                        }
                    } else if (!"1FP".equals(filter.getReferenceFormFieldSpecUniqueId())){
                            sb.append("(");
                            sb.append(alias + ".");
                            sb.append("field_spec_unique_id = " + sqlLiteral(filter.getReferenceFormFieldSpecUniqueId()));
                        sb.append(" AND ");
                        sb.append("UPPER(");
                            if (type == 5){
                                sb.append("(SELECT field_value_specs.value FROM field_value_specs WHERE field_value_specs._id = ");
                            }
                            sb.append(alias + ".");
                            sb.append("remote_value");
                            sb.append(")");
                        if (type == 5){
                            sb.append(")");
                            }
                            if (filter.getCondition() == 0) {
                                sb.append(" = ");
                            } else if (filter.getCondition() == 1) {
                                sb.append(" != ");
                            }
                        sb.append("UPPER(");
                            String value;
                            if (type == 5){
                                value = "(SELECT field_value_specs.value FROM field_value_specs WHERE field_value_specs._id = "
                                        + fieldValueSpecDao.findValueId(fieldSpecDao.getIdByUniqueId(filter.getReferenceFormFieldSpecUniqueId()), filter.getValue()) + ")";
                            }else if(type == 4){
                                value = filter.getValue() != null && filter.getValue().equalsIgnoreCase("yes") ? "true" : filter.getValue() != null && filter.getValue().equalsIgnoreCase("no") ? "false" : filter.getValue();
                            }else {
                                value = filter.getValue();
                            }
                            if (type == 5){
                                sb.append(value);
                            } else {
                                sb.append(sqlLiteral(value));
                            }
                        sb.append("))");

                    }
                    if (!TextUtils.isEmpty(sb.toString())) {
                        criterias.add(sb.toString());
                    }
                }
            }

            // Criteria are joined with AND, so a form must satisfy every one.
            if (!criterias.isEmpty()) {
                sbMain.append("SELECT DISTINCT e0.local_form_id ");
                sbMain.append("FROM ");
                sbMain.append(sbAll);
                sbMain.append(" WHERE ");
                sbMain.append(TextUtils.join(" AND ", criterias));
            }
        }

        // The processed-forms filter is always rebuilt from the criteria list.
        String processedQuery = buildProcessedFilterQuery(criteriaList);
        // With both queries present, e0 is limited to the processed query's ids; with only the
        // processed query, it becomes the whole result.
        if (!TextUtils.isEmpty(processedQuery)){
            if (!TextUtils.isEmpty(sbMain.toString())){
                sbMain.append(" AND e0.local_form_id IN (" + processedQuery + ")");
            }else {
                sbMain.append(processedQuery);
            }
        }
        return sbMain.toString();
    }

    /**
     * True when the form has no remote id yet or is dirty; false when the row does not exist.
     */
    public boolean needsSync(Long formId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) " +
                    "FROM forms " +
                    "WHERE _id = " + formId +
                    " AND (remote_id IS NULL OR dirty = 'true')", null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds "SELECT DISTINCT f0._id" from the "1FP" criteria only. Each joins field_specs and
     * section_field_specs aliases whose field_type_extra_form equals the form's spec unique id,
     * and tests that spec id against form_processed, which is compared case-insensitively. Returns
     * "" when no criterion is "1FP"; otherwise the text begins with a space.
     */
    public String buildProcessedFilterQuery(List<FormFilteringCriteria> criteriaList) {
        StringBuilder sbAll = new StringBuilder();
        StringBuilder sbMain = new StringBuilder();
        sbMain.append("");
        if (criteriaList != null && criteriaList.size() > 0) {

            List<String> criterias = new ArrayList<>();
            for (int i = 0; i < criteriaList.size(); i++) {
                FormFilteringCriteria filter = criteriaList.get(i);
                String alias = "fs" + i;
                String aliasSS = "ss"+i;
                if (i == 0) {
                    sbAll.append("forms f0 LEFT JOIN field_specs " + alias + " ON f0.form_spec_unique_id = " + alias + ".field_type_extra_form" +
                            " LEFT JOIN section_field_specs " + aliasSS + " ON f0.form_spec_unique_id = " + aliasSS + ".field_type_extra_form");
                } else {
                    sbAll.append(" LEFT JOIN field_specs " + alias + " ON f0.form_spec_unique_id = " + alias + ".field_type_extra_form" +
                            " LEFT JOIN section_field_specs " + aliasSS + " ON f0.form_spec_unique_id = " + aliasSS + ".field_type_extra_form");
                }
                if ("1FP".equals(filter.getReferenceFormFieldSpecUniqueId())){
                    StringBuilder sb = new StringBuilder();

                        sb.append("(");
                    // Criterion type 1 tests the field_specs alias; any other type tests the
                    // section_field_specs alias.
                    sb.append(filter.getType() == 1 ? alias+"." :aliasSS+".");
                    sb.append("_id = "+filter.getFieldSpecId() );
                    sb.append(" AND ");
                    sb.append("UPPER(f0.form_processed)");
                        if (filter.getCondition() == 0) {
                            sb.append(" = ");
                        } else if (filter.getCondition() == 1) {
                            sb.append(" != ");
                        }

                    // true, yes or 1 become 'true' and false, no or 0 become 'false', e.g. value
                    // yes with condition 0 gives UPPER(f0.form_processed) = UPPER('true').
                    sb.append("UPPER("+(!TextUtils.isEmpty(filter.getValue()) ? ("true".equalsIgnoreCase(filter.getValue()) || "yes".equalsIgnoreCase(filter.getValue()) || String.valueOf(1).equals(filter.getValue()) ? "'true'" : "false".equalsIgnoreCase(filter.getValue()) || "no".equalsIgnoreCase(filter.getValue()) || String.valueOf(0).equals(filter.getValue())  ? "'false'" : "") : filter.getValue())+"))");
                    if (!TextUtils.isEmpty(sb.toString())) {
                        criterias.add(sb.toString());
                    }
                }
            }

            if (!criterias.isEmpty()) {
                sbMain.append(" SELECT DISTINCT f0._id ");
                sbMain.append("FROM ");
                sbMain.append(sbAll);
                sbMain.append(" WHERE ");
                sbMain.append(TextUtils.join(" AND ", criterias));
            }
        }
        return sbMain.toString();
    }

    /**
     * True when any uncancelled, non-temporary online form is dirty; query errors give false.
     */
    public boolean hasDirtyOnlineNonTemporaryForms() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(f._id) AS count FROM " +
                            "forms f JOIN " +
                            "form_specs fs ON fs._id = f.form_spec_id " +
                            "WHERE fs.is_online_form = 'true' " +
                            "AND (f.cancelled = 'false' " +
                            "OR f.cancelled IS NULL) " +
                            "AND f.dirty = 'true' " +
                            "AND f.temporary = 'false'"
                    , null);
            if (cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 for a null id or missing row; a NULL form_spec_id also reads as 0.
     */
    public long getFormSpecIdById(DatabaseWrapper db,Long formId) {

        if (formId == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("forms",
                    new String[]{"form_spec_id"}, "_id = " + formId, null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the spec's online flag; a cancelled form makes the subquery yield no spec, so the
     * answer is false, as it is for a missing row or any error.
     */
    public boolean isOnlineForm(long localId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT is_online_form" +
                            " FROM form_specs" +
                            " WHERE _id = ( SELECT form_spec_id" +
                            " FROM forms" +
                            " WHERE _id = " + localId +
                            " AND ( cancelled = 'false' OR cancelled IS NULL ))"
                    , null);
            if (cursor.moveToNext()) {
                boolean formById = !cursor.isNull(0) ? Boolean.parseBoolean(cursor.getString(0)) : false;
                return formById;
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Alias kept for callers; both read the spec id from the forms row, 0 when absent.
     */
    public Long getFormSpecId(Long localFormId) {
        return getFormSpecIdByFormId(localFormId);
    }

    public Long getLocalId(Long remoteFormId) {
        return getIdByRemoteId(remoteFormId);
    }

    /**
     * Creates the singleton ahead of first use so later getInstance calls all share this context.
     */
    public static void init(Context context) {
        getInstance(context);
    }

    public Form getFormById(Long localId) {
        return getForm(localId);
    }

    public Long getLocalFormId(Long remoteFormId) {
        return getIdByRemoteId(remoteFormId);
    }

    public Long getRemoteFormId(Long localId) {
        return getRemoteId(localId);
    }

    public long queryFormSpecId(DatabaseWrapper db, Long localFormId) {
        return getFormSpecIdById(db, localFormId);
    }

    public String getNameByLocalId(long localId) {
        return getFormTitleById(localId);
    }

    public String getNameByRemoteId(long remoteId) {
        return getFormTitleByRemoteId(remoteId);
    }

    public Long getLatestFormId(Long formSpecId) {
        return getLatestFormIdForSpec(formSpecId);
    }

    public String getLinkedFormIds(long localId) {
        return getDescendantFormIds(localId);
    }

    public ArrayList<Long> getLocalFormIds(ArrayList<FormField> fieldFilters) {
        return getFormIdsByFieldFilters(fieldFilters);
    }

    public String getCriteriaSelection(ArrayList<FormFilteringCriteria> criteriaList, String processedFilterQuery) {
        return buildFilterQuery(criteriaList, processedFilterQuery);
    }

    /**
     * Returns the full summary, or with returnLast only the last resolved identifier value.
     */
    public String getWorkName(long localId, boolean returnLast, boolean isActivity) {
        return buildFormSummary(localId, returnLast, isActivity);
    }

    /**
     * Same insert-or-update as saveForm, including its lastSyncTime guard.
     */
    public int updateForm(Form form, boolean removeNulls, String lastSyncTime) {
        return saveForm(form, removeNulls, lastSyncTime);
    }

    /**
     * Editable exactly when isLocked finds no missing form media and no unset section media.
     */
    public boolean isEditable(Long localId) {
        return !isLocked(localId);
    }

    public int getDraftCount() {
        return countDraftForms();
    }

    /**
     * Counts only the current employee's recent forms, as countRecentEmployeeForms defines them.
     */
    public long getLocalFormCount() {
        return countRecentEmployeeForms();
    }

    /**
     * Counts the offline workflow forms that countWorkFlowOfflineForms selects.
     */
    public long getPendingFormCount() {
        return countWorkFlowOfflineForms();
    }

    /**
     * Both this and refreshForms recompute tree_dirty for every form.
     */
    public void updateFormCount() {
        updateTreeDirtyFlags();
    }

    public void refreshForms() {
        updateTreeDirtyFlags();
    }

    /**
     * Both this and deleteOldForms delete cached forms that are not in use.
     */
    public int clearCache() {
        return deleteCachedForms();
    }

    public int deleteOldForms() {
        return deleteCachedForms();
    }

    /**
     * Deletes forms marked temporary, through deleteTemporaryForms, without cleanup events.
     */
    public int deleteSyncedForms() {
        return deleteTemporaryForms();
    }

    /**
     * True while the first dirty online form has missing form-file media.
     */
    public boolean hasPendingLocationWait() {
        return isCurrentFormLocked();
    }

    public Long getLocalIdByRemoteId(Long remoteId) {
        return getIdByRemoteId(remoteId);
    }
}
