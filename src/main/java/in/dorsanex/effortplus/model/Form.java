/*
 * Holds one form record and converts it between the server's JSON, a local database row and an
 * upload payload. fromJson matches the server's copy to an existing local row, first by remote id
 * and then by the client-side id the server echoes back, and removes a stale duplicate inside one
 * transaction before copying the fields over. readFromCursor and toContentValues read and write
 * the local row: the read is by fixed column position, the write is by column name. toJson builds
 * the upload payload, using the DAOs to turn local ids back into server ids and to count files.
 * Most flags are nullable Booleans, and most boolean accessors read null as false.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao2;
import in.dorsanex.effortplus.dao.CleanUpEventDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.text.ParseException;
import lombok.SneakyThrows;

/**
 * Most fields are boxed, so null means the value was never set or the column was null. The same
 * field can have several accessor names, for example dirty through getDirty, getSyncPending and
 * setDirtyFlag.
 */
public class Form implements Serializable {

    /**
     * Row id in the local table, written as _id. It stays null until the form has a local row, and
     * toJson sends it as clientFormId while remoteId is still null.
     */
    private Long localId;
    /**
     * The server's formId. While it is null, toJson sends clientFormId instead of formId.
     */
    private Long remoteId;
    private Long formSpecId;
    private Long filledById;
    private String filledByName;
    private Long modifiedById;
    private String modifiedByName;
    private Long assignedToId;
    private String assignedToName;
    private Boolean deleted;
    /**
     * Filled from the server key formStatus and stored in the status column.
     */
    private Integer status;
    /**
     * The Boolean flags from here on are read back from the cursor with Boolean.parseBoolean on
     * the column text, so only the text true, in any case, gives true. Any other text, such as 1,
     * reads as false.
     */
    private Boolean cached;
    private Boolean temporary;
    private Boolean dirty;
    private Boolean treeDirty;

    /**
     * Server-side creation time, stored as remote_creation_time. toJson sends localCreationTime in
     * its place when this is null.
     */
    private Date creationTime;
    /**
     * Server-side modification time, stored as remote_modification_time. toJson falls back to
     * localModificationTime when this is null.
     */
    private Date modificationTime;
    /**
     * Filled from serverModifiedTime. In the cursor it sits at position 29, after inUse and not
     * next to the other dates.
     */
    private Date serverModificationTime;
    private Date localCreationTime;
    private Date localModificationTime;
    /**
     * The server's locationId for this form, kept as the remote id.
     */
    private Long remoteLocationId;
    private String formSpecUniqueId;
    /**
     * Derived in fromJson from draftForm: any non-zero value makes this true.
     */
    private Boolean draft;
    /**
     * fromJson sets this to true for every form it reads. setHasError stores the opposite of its
     * argument here.
     */
    private Boolean validated;
    private String identifier;
    private Boolean favorite;
    private Long cachedForCustomerId;
    private Boolean cancelled;
    private Boolean committed;
    private Boolean inUse;
    private Boolean mediasCommitted;
    /**
     * Local id of the check-in. fromJson maps the server id to it and toJson maps it back, using
     * the same DAO both times.
     */
    private Long checkinId;
    private Integer stockStatus;
    private Boolean forcePerformActivity;
    private Boolean formProcessed;
    /**
     * Local id of a custom-entity check-in. Its server id is mapped in and out through
     * CheckInOutLocationDao2.
     */
    private Long customEntityCheckInId;
    /**
     * fromJson stores -1 when the key is null, so a missing value can be told apart from one the
     * server sent.
     */
    private Integer listUpdateStatus;
    private Long turnAroundTime;
    private Long cachedForCustomEntityId;
    /**
     * Counter sent with each upload. It is only written to the row when it is not null, so a null
     * here leaves the stored count as it was.
     */
    private Long formUpdateCount;
    /**
     * Mirrors the server key listUpdatedFromMobile in both directions.
     */
    private Boolean isCalculationCompleted;
    private Boolean isCalculationCompletedForCe;
    /**
     * Set only by fromJson. toContentValues does not write it, readFromCursor does not read it,
     * and toJson takes draftForm from the repository instead.
     */
    private int draftForm;
    // A failed upload leaves the modified date at the form's date instead of now.
    private Boolean preserveDate;

    /**
     * Lombok rethrows a ParseException from DateParser unchecked, so a bad date string ends the
     * call without a JSONException. formId must be present, or getLong throws before any database
     * work starts.
     */
    @SneakyThrows(ParseException.class)
    public static Form fromJson(JSONObject json, Context context) throws JSONException {
        long remoteId = json.getLong("formId");
        FormRepository formRepository = FormRepository.getInstance(context);
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        // The transaction covers the lookup and the duplicate delete, so the delete and the
        // replacement read see one consistent state.
        database.beginTransaction();
        Form form = formRepository.readFormByRemoteId(database, remoteId);
        // A duplicate means a local row holds this remote id while the server names a different
        // clientFormId. For example, remote 500 is on local row 7 but the server says 12: row 7 is
        // logged and deleted, and row 12 is read in its place.
        if (form != null && !json.isNull("clientFormId") && json.getLong("clientFormId") != form.getLocalId()) {
            // Delete old form with same remote id
            CleanUpEventDao cleanUpEventDao = CleanUpEventDao.getInstance(context);
            // The event records the deleted row's ids and its full toString, so the removed data
            // can still be traced.
            CleanUpEventDto cleanupEvent = new CleanUpEventDto();
            cleanupEvent.setEventName("Duplicate Form deletion");
            cleanupEvent.setEventLocalId(form.getLocalId());
            cleanupEvent.setEventRemoteId(form.getRemoteId());
            cleanupEvent.setComment(form.toString());
            cleanUpEventDao.upsert(database, cleanupEvent);
            formRepository.deleteFormById(database, form.getLocalId());
            // This can return null if no row 12 exists. Control then reaches the new-Form branch
            // below, which keeps 12 as the local id.
            form = formRepository.readFormById(database, json.getLong("clientFormId"));
        }
        // When no row holds the remote id, fall back to the row the device first created, which
        // the server echoes back as clientFormId.
        if (form == null && !json.isNull("clientFormId")) {
            long localId = json.getLong("clientFormId");
            form = formRepository.readFormById(database, localId);
        }
        // The transaction is committed here, before the fields are copied. The field mapping below
        // only reads through the DAOs and does not write.
        database.setTransactionSuccessful();
        database.endTransaction();
        // A new instance keeps clientFormId as its localId, so saving it later targets the row the
        // server named. Without clientFormId, localId stays null.
        if (form == null) {
            form = new Form();
            if (!json.isNull("clientFormId")) {
                form.setLocalId(json.getLong("clientFormId"));
            }
        }
        // The server's copy wins: the form is no longer temporary and has nothing pending to
        // upload.
        form.remoteId = remoteId;
        form.temporary = false;
        form.dirty = false;
        form.formSpecId = AppUtils.readLong(json, "formSpecId");
        form.filledById = AppUtils.readLong(json, "filledBy");
        form.filledByName = AppUtils.readString(json, "filledByName");
        form.modifiedById = AppUtils.readLong(json, "modifiedBy");
        form.modifiedByName = AppUtils.readString(json, "modifiedByName");
        form.assignedToId = AppUtils.readLong(json, "assignTo");
        form.assignedToName = AppUtils.readString(json, "assignToName");
        form.deleted = AppUtils.readBoolean(json, "deleted");
        form.status = AppUtils.readInteger(json, "formStatus");
        form.remoteLocationId = AppUtils.readLong(json, "locationId");
        // Each date is overwritten only when its key is present and not null, so a form read from
        // the database keeps its stored dates otherwise.
        if (!json.isNull("createdTime")) {
            form.creationTime = DateParser.parse(json.getString("createdTime"));
        }
        if (!json.isNull("modifiedTime")) {
            form.modificationTime = DateParser.parse(json.getString("modifiedTime"));
        }
        if (!json.isNull("serverModifiedTime")) {
            form.serverModificationTime = DateParser.parse(json.getString("serverModifiedTime"));
        }
        // Every form received from the server counts as valid.
        form.validated = true;
        // A missing or null draftForm counts as 0. For example, draftForm 2 sets draft to true,
        // and 0 sets it to false.
        form.draftForm = json.isNull("draftForm") ? 0 : AppUtils.readInteger(json, "draftForm");
        if (form.draftForm == 0) {
            form.draft = false;
        } else {
            form.draft = true;
        }
        form.identifier = AppUtils.readString(json, "identifier");
        // The server key is spelled commited. toJson and the column name use the same spelling.
        form.committed = AppUtils.readBoolean(json, "commited");
        form.mediasCommitted = AppUtils.readBoolean(json, "mediasCommitted");
        CheckInLocationDao checkInLocationDao = CheckInLocationDao.getInstance(context);
        CheckInOutLocationDao2 checkInOutLocationDao = CheckInOutLocationDao2.getInstance(context);
        // The server's check-in id is turned into a local id. When the key gives null, checkinId
        // keeps the value already on the form.
        Long remoteCheckinId = AppUtils.readLong(json, "checkInId");
        if (remoteCheckinId != null) {
            form.checkinId = checkInLocationDao.getIdByRemoteId(remoteCheckinId);
        }
        // Same mapping as for the check-in above, but through the custom-entity check-in DAO.
        Long remoteCustomEntityCheckInId = AppUtils.readLong(json, "customEntityCheckInId");
        if (remoteCustomEntityCheckInId != null) {
            form.customEntityCheckInId = checkInOutLocationDao.getIdByRemoteId(remoteCustomEntityCheckInId);
        }
        form.forcePerformActivity = AppUtils.readBoolean(json, "forcePerformActivity");
        form.stockStatus = AppUtils.readInteger(json, "stockStatus");
        form.formProcessed = AppUtils.readBoolean(json, "formProcessed");
        // -1 marks that the server sent no list-update status.
        if (!json.isNull("listUpdateStatus")) {
            form.listUpdateStatus = AppUtils.readInteger(json, "listUpdateStatus");
        } else {
            form.listUpdateStatus = -1;
        }
        // Overwritten only when present, so the stored turnaround time survives a payload that
        // leaves it out.
        if (!json.isNull("turnAroundTime")) {
            form.turnAroundTime = AppUtils.readLong(json, "turnAroundTime");
        }
        // Unlike turnAroundTime, this is assigned on every call whatever the payload holds.
        form.formUpdateCount = AppUtils.readLong(json, "formUpdateCount");
        form.preserveDate = AppUtils.readBoolean(json, "preserveDate");
        // Never left null: a missing key gives false. isCalculationCompletedForCe is not touched
        // by this method.
        if (!json.isNull("listUpdatedFromMobile")) {
            form.isCalculationCompleted = AppUtils.readBoolean(json, "listUpdatedFromMobile");
        } else {
            form.isCalculationCompleted = false;
        }
        return form;
    }

    /**
     * A null list gives an empty array rather than null. Each location is serialized by its own
     * toJson with the arguments 4 and null.
     */
    private JSONArray locationsToJson(List<LocationRecord> locations, Context context) {
        JSONArray json = new JSONArray();
        if (locations != null) {
            for (LocationRecord loc : locations)
                json.put(loc.toJson(context, 4, null));
        }
        return json;
    }

    public Boolean getTreeDirty() {
        return treeDirty;
    }

    public Long getTurnAroundTime() {
        return turnAroundTime;
    }

    public boolean isAssignedTo(Long userId) {
        return AppUtils.idEquals(this.assignedToId, userId);
    }

    /**
     * Null counts as not cached. The next few is-accessors follow the same rule for their flags.
     */
    public boolean isCached() {
        return this.cached != null && this.cached;
    }

    public boolean isFilledBy(Long userId) {
        return AppUtils.idEquals(this.filledById, userId);
    }

    public boolean isDraft() {
        return this.draft == null ? false : this.draft;
    }

    public boolean isFavorite() {
        return this.favorite != null && this.favorite;
    }

    public boolean isFormProcessed() {
        return this.formProcessed != null && this.formProcessed;
    }

    public boolean isTemporary() {
        return this.temporary != null && this.temporary;
    }

    /**
     * Columns are read by position, so the query's projection must list them in exactly this
     * order, 0 to 41. For example, a row whose column 9 holds true gives deleted true, and a null
     * column gives null rather than false.
     */
    public void readFromCursor(Cursor cursor, Context context) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        formSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        filledById = cursor.isNull(3) ? null : cursor.getLong(3);
        filledByName = cursor.getString(4);
        modifiedById = cursor.isNull(5) ? null : cursor.getLong(5);
        modifiedByName = cursor.getString(6);
        assignedToId = cursor.isNull(7) ? null : cursor.getLong(7);
        assignedToName = cursor.getString(8);
        deleted = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        status = cursor.isNull(10) ? null : cursor.getInt(10);
        cached = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        temporary = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
        dirty = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        treeDirty = cursor.isNull(14) ? null : Boolean.parseBoolean(cursor.getString(14));
        creationTime = cursor.isNull(15) ? null : DateUtils2.parse(cursor.getString(15));
        modificationTime = cursor.isNull(16) ? null : DateUtils2.parse(cursor.getString(16));
        localCreationTime = cursor.isNull(17) ? null : DateUtils2.parse(cursor.getString(17));
        localModificationTime = cursor.isNull(18) ? null : DateUtils2.parse(cursor.getString(18));
        // Position 29 is read out of sequence. inUse sits at 28 and mediasCommitted at 30, so this
        // date lies between them in the projection.
        serverModificationTime = cursor.isNull(29) ? null : DateUtils2.parse(cursor.getString(29));
        remoteLocationId = cursor.isNull(19) ? null : cursor.getLong(19);
        formSpecUniqueId = cursor.getString(20);
        draft = cursor.isNull(21) ? null : Boolean.parseBoolean(cursor.getString(21));
        validated = cursor.isNull(22) ? null : Boolean.parseBoolean(cursor.getString(22));
        identifier = cursor.isNull(23) ? null : cursor.getString(23);
        favorite = cursor.isNull(24) ? null : Boolean.parseBoolean(cursor.getString(24));
        cachedForCustomerId = cursor.isNull(25) ? null : cursor.getLong(25);
        cancelled = cursor.isNull(26) ? null : Boolean.parseBoolean(cursor.getString(26));
        committed = cursor.isNull(27) ? null : Boolean.parseBoolean(cursor.getString(27));
        inUse = cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28));
        mediasCommitted = cursor.isNull(30) ? null : Boolean.parseBoolean(cursor.getString(30));
        checkinId = cursor.isNull(31) ? null : cursor.getLong(31);
        stockStatus = cursor.isNull(32) ? null : cursor.getInt(32);
        forcePerformActivity = cursor.isNull(33) ? null : Boolean.parseBoolean(cursor.getString(33));
        formProcessed = cursor.isNull(34) ? null : Boolean.parseBoolean(cursor.getString(34));
        customEntityCheckInId = cursor.isNull(35) ? null : cursor.getLong(35);
        listUpdateStatus = cursor.isNull(36) ? null : cursor.getInt(36);
        turnAroundTime = cursor.isNull(37) ? null : cursor.getLong(37);
        cachedForCustomEntityId = cursor.isNull(38) ? null : cursor.getLong(38);
        formUpdateCount = cursor.isNull(39) ? null : cursor.getLong(39);
        isCalculationCompleted = cursor.isNull(40) ? null : Boolean.parseBoolean(cursor.getString(40));
        isCalculationCompletedForCe = cursor.isNull(41) ? null : Boolean.parseBoolean(cursor.getString(41));
        // Read by name: the joined projections of forms put other columns after the ones above.
        int column = cursor.getColumnIndex("preserve_date");
        // A projection without this column gives an index of -1. The short-circuit then yields
        // null without calling isNull with -1.
        preserveDate = column < 0 || cursor.isNull(column) ? null : Boolean.parseBoolean(cursor.getString(column));
    }

    public Boolean getPreserveDate() {
        return preserveDate;
    }

    public void setAssignedToId(Long assignedToId) {
        this.assignedToId = assignedToId;
    }

    public void setCached(Boolean cached) {
        this.cached = cached;
    }

    public void setCachedForCustomEntityId(Long cachedForCustomEntityId) {
        this.cachedForCustomEntityId = cachedForCustomEntityId;
    }

    public void setCachedForCustomerId(Long cachedForCustomerId) {
        this.cachedForCustomerId = cachedForCustomerId;
    }

    public void setCalculationCompleted(Boolean calculationCompleted) {
        isCalculationCompleted = calculationCompleted;
    }

    public void setCalculationCompletedForCe(Boolean calculationCompletedForCe) {
        isCalculationCompletedForCe = calculationCompletedForCe;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setCheckinId(Long checkinId) {
        this.checkinId = checkinId;
    }

    public void setCommitted(Boolean committed) {
        this.committed = committed;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public void setCustomEntityCheckInId(Long customEntityCheckInId) {
        this.customEntityCheckInId = customEntityCheckInId;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setDraft(Boolean draft) {
        this.draft = draft;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public Long getAssignedToId() {
        return this.assignedToId;
    }

    public void setFilledById(Long filledById) {
        this.filledById = filledById;
    }

    public Boolean getCached() {
        return this.cached;
    }

    public void setFilledByName(String filledByName) {
        this.filledByName = filledByName;
    }

    public Long getCheckinId() {
        return this.checkinId;
    }

    public void setForcePerformActivity(Boolean forcePerformActivity) {
        this.forcePerformActivity = forcePerformActivity;
    }

    /**
     * Fills a caller's ContentValues if one is passed, otherwise a new one. _id is added only when
     * localId is set, so a form without a local id produces values that leave out _id.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "filled_by_id", filledById);
        AppUtils.putString(values, "filled_by_name", filledByName);
        AppUtils.putLong(values, "modified_by_id", modifiedById);
        AppUtils.putString(values, "modified_by_name", modifiedByName);
        AppUtils.putLong(values, "assigned_to_id", assignedToId);
        AppUtils.putString(values, "assigned_to_name", assignedToName);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putInt(values, "status", status);
        AppUtils.putBoolean(values, "cached", cached);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "tree_dirty", treeDirty);
        // Column names differ from the field names here: the server times go to remote_ columns,
        // and mediasCommitted goes to media_commited.
        AppUtils.putDate(values, "remote_creation_time", creationTime);
        AppUtils.putDate(values, "remote_modification_time", modificationTime);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        AppUtils.putDate(values, "server_modification_time", serverModificationTime);
        AppUtils.putBoolean(values, "media_commited", mediasCommitted);
        AppUtils.putLong(values, "remote_location_id", remoteLocationId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putBoolean(values, "draft", draft);
        AppUtils.putBoolean(values, "validated", validated);
        AppUtils.putString(values, "form_identifier", identifier);
        AppUtils.putBoolean(values, "favorite", favorite);
        AppUtils.putLong(values, "cached_for_customer_id", cachedForCustomerId);
        AppUtils.putBoolean(values, "cancelled", cancelled);
        AppUtils.putBoolean(values, "commited", committed);
        AppUtils.putBoolean(values, "in_use", inUse);
        AppUtils.putLong(values, "checkin_id", checkinId);
        AppUtils.putInt(values, "stock_status", stockStatus);
        AppUtils.putBoolean(values, "force_perform_activity", forcePerformActivity);
        AppUtils.putBoolean(values, "form_processed", formProcessed);
        // The column name uses mixed case, customEntity_checkIn_Id, and must match the schema
        // exactly.
        AppUtils.putLong(values, "customEntity_checkIn_Id", customEntityCheckInId);
        AppUtils.putInt(values, "list_update_status", listUpdateStatus);
        AppUtils.putLong(values, "turn_around_time", turnAroundTime);
        AppUtils.putLong(values, "cached_for_custom_entity_id", cachedForCustomEntityId);
        // Skipped when null. In an update, a key left out of ContentValues keeps the stored count.
        if (formUpdateCount != null) {
            AppUtils.putLong(values, "form_update_count", formUpdateCount);
        }
        AppUtils.putBoolean(values, "is_calculation_completed", isCalculationCompleted);
        AppUtils.putBoolean(values, "is_calculation_completed_for_ce", isCalculationCompletedForCe);
        AppUtils.putBoolean(values, "preserve_date", preserveDate);
        return values;
    }

    public void setFormProcessed(Boolean formProcessed) {
        this.formProcessed = formProcessed;
    }

    public Date getCreationTime() {
        return this.creationTime;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    /**
     * Returns a boxed value, but it is never null: a missing flag reads as false.
     */
    public Boolean isDeleted() {
        return this.deleted == null ? false : this.deleted;
    }

    public void setFormSpecUniqueId(String formSpecUniqueId) {
        this.formSpecUniqueId = formSpecUniqueId;
    }

    public Boolean getDirty() {
        return this.dirty;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Boolean getDraft() {
        return this.draft;
    }

    public void setListUpdateStatus(Integer listUpdateStatus) {
        this.listUpdateStatus = listUpdateStatus;
    }

    public Boolean getFavorite() {
        return this.favorite;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Long getFilledById() {
        return this.filledById;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public String getFilledByName() {
        return this.filledByName;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public Long getFormSpecId() {
        return this.formSpecId;
    }

    public void setModificationTime(Date modificationTime) {
        this.modificationTime = modificationTime;
    }

    public String getFormSpecUniqueId() {
        return this.formSpecUniqueId;
    }

    public void setModifiedById(Long modifiedById) {
        this.modifiedById = modifiedById;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setModifiedByName(String modifiedByName) {
        this.modifiedByName = modifiedByName;
    }

    /**
     * A null count starts at 1, and 4 becomes 5. Only the field changes; the caller must save the
     * form to keep the new count.
     */
    public Long incrementFormUpdateCount() {
        formUpdateCount = formUpdateCount == null ? 1L : formUpdateCount + 1;
        return formUpdateCount;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * Builds the upload payload. Any JSONException makes the method return null, so callers must
     * check for null. Several values come from the database rather than from the fields, so the
     * same form can give different payloads over time.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        FormRepository formRepository = FormRepository.getInstance(context);
        try {
            // A form the server has not yet seen is identified by its local id; after that, only
            // the server id is sent.
            if (this.remoteId == null) {
                json.put("clientFormId", this.localId);
            } else {
                json.put("formId", this.remoteId);
            }
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
            // commited is sent only for forms of an online spec, with null sent as false.
            if (formSpecId != null && formSpecDao.isOnlineForm(formSpecId)) {
                AppUtils.putJsonBoolean(json, "commited", committed != null ? committed : false);
            }
            // Only locations stored under purpose 4 for this local id are attached.
            List<LocationRecord> locations = locationsDao.getLocationsByPurpose4(this.localId);
            if (locations != null) {
                json.put("locations", locationsToJson(locations, context));
            }
            AppUtils.putJsonLong(json, "formSpecId", formSpecId);
            AppUtils.putJsonLong(json, "locationId", this.remoteLocationId);
            // The server's time is preferred. A form created on the device falls back to its local
            // times.
            if (creationTime != null) {
                AppUtils.putJsonDate(json, "createdTime", this.creationTime);
            } else {
                AppUtils.putJsonDate(json, "createdTime", localCreationTime);
            }
            if (modificationTime != null) {
                AppUtils.putJsonDate(json, "modifiedTime", this.modificationTime);
            } else {
                AppUtils.putJsonDate(json, "modifiedTime", localModificationTime);
            }
            boolean captureLocationInformation = settingsStore.getBoolean("captureLocationInFormUpdate", false);
            if (!captureLocationInformation) {
                AppUtils.putJsonLong(json, "locationId", this.remoteLocationId);
            }
            FormFileRepository formFileRepository = FormFileRepository.getInstance(context);
            SectionFileStore sectionFileStore = SectionFileStore.getInstance(context);
            // Example: 2 from the false counts and 2 from the true counts give mediasCommitted
            // true, while 2 and 3 give false. When the false counts add up to 0, it is always
            // true.
            long countUncommitedFiles = formFileRepository.countFormFiles(localId, false) + sectionFileStore.countSectionFiles(localId, false);
            long countFiles = formFileRepository.countFormFiles(localId, true) + sectionFileStore.countSectionFiles(localId, true);
            if (countUncommitedFiles > 0) {
                AppUtils.putJsonBoolean(json, "mediasCommitted", countUncommitedFiles == countFiles);
            } else {
                AppUtils.putJsonBoolean(json, "mediasCommitted", true);
            }

            CheckInLocationDao checkInLocationDao = CheckInLocationDao.getInstance(context);
            // Sends the server's id for the local check-in. The key is left out when there is no
            // mapping.
            Long serverCheckInId = checkInLocationDao.getRemoteIdOf(this.checkinId);
            if (serverCheckInId != null) {
                AppUtils.putJsonLong(json, "checkInId", serverCheckInId);
            }
            // A null flag is sent as false, not left out.
            if (forcePerformActivity != null) {
                AppUtils.putJsonBoolean(json, "forcePerformActivity", forcePerformActivity);
            } else {
                AppUtils.putJsonBoolean(json, "forcePerformActivity", false);
            }
            AppUtils.putJsonInt(json, "stockStatus", stockStatus);
            AppUtils.putJsonLong(json, "assignTo", assignedToId);
            AppUtils.putJsonBoolean(json, "formProcessed", formProcessed);

            // Exactly one of listUpdateStatus and turnAroundTime is sent, depending on whether
            // turnaround time is enabled.
            if (!AppUtils.isTurnAroundTimeEnabled()) {
                AppUtils.putJsonInt(json, "listUpdateStatus", listUpdateStatus);
            }
            if (AppUtils.isTurnAroundTimeEnabled()) {
                AppUtils.putJsonLong(json, "turnAroundTime", turnAroundTime);
            }

            CheckInOutLocationDao2 checkInOutLocationDao2 = CheckInOutLocationDao2.getInstance(context);
            // The custom-entity check-in is mapped back to its server id. The key is left out when
            // there is no server id.
            Long customEntityServerCheckInId = checkInOutLocationDao2.getRemoteIdById(this.customEntityCheckInId);
            if (customEntityServerCheckInId != null) {
                AppUtils.putJsonLong(json, "customEntityCheckInId", customEntityServerCheckInId);
            }
            AppUtils.putJsonLong(json, "formUpdateCount", formUpdateCount);
            // draftForm reflects the draft state stored in the repository for this local id, not
            // the draft field on this instance.
            if(formRepository.isDraftById(localId)){
                AppUtils.putJsonInt(json,"draftForm",1);
            }else {
                AppUtils.putJsonInt(json,"draftForm",0);
            }
            AppUtils.putJsonBoolean(json, "listUpdatedFromMobile", isCalculationCompleted);

        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public void setStockStatus(Integer stockStatus) {
        this.stockStatus = stockStatus;
    }

    public Date getLocalCreationTime() {
        return this.localCreationTime;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public Long getLocalId() {
        return this.localId;
    }

    public void setTreeDirty(Boolean treeDirty) {
        this.treeDirty = treeDirty;
    }

    public Date getLocalModificationTime() {
        return this.localModificationTime;
    }

    public void setTurnAroundTime(Long turnAroundTime) {
        this.turnAroundTime = turnAroundTime;
    }

    @Override
    public String toString() {
        // This text is saved as the comment of the cleanup event when a duplicate is deleted. It
        // leaves out preserveDate and draftForm, and labels mediasCommitted as
        // mediaSuccessfullyCommitted.
        return "Form{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", formSpecId=" + formSpecId +
                ", filledById=" + filledById +
                ", filledByName='" + filledByName + '\'' +
                ", modifiedById=" + modifiedById +
                ", modifiedByName='" + modifiedByName + '\'' +
                ", assignedToId=" + assignedToId +
                ", assignedToName='" + assignedToName + '\'' +
                ", deleted=" + deleted +
                ", status=" + status +
                ", cached=" + cached +
                ", temporary=" + temporary +
                ", dirty=" + dirty +
                ", treeDirty=" + treeDirty +
                ", creationTime=" + creationTime +
                ", modificationTime=" + modificationTime +
                ", serverModificationTime=" + serverModificationTime +
                ", localCreationTime=" + localCreationTime +
                ", localModificationTime=" + localModificationTime +
                ", remoteLocationId=" + remoteLocationId +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", draft=" + draft +
                ", validated=" + validated +
                ", identifier='" + identifier + '\'' +
                ", favorite=" + favorite +
                ", cachedForCustomerId=" + cachedForCustomerId +
                ", cancelled=" + cancelled +
                ", committed=" + committed +
                ", inUse=" + inUse +
                ", mediaSuccessfullyCommitted=" + mediasCommitted +
                ", checkinId=" + checkinId +
                ", stockStatus=" + stockStatus +
                ", forcePerformActivity=" + forcePerformActivity +
                ", formProcessed=" + formProcessed +
                ", customEntityCheckInId=" + customEntityCheckInId +
                ", listUpdateStatus=" + listUpdateStatus +
                ", turnAroundTime=" + turnAroundTime +
                ", cachedForCustomEntityId=" + cachedForCustomEntityId +
                ", formUpdateCount=" + formUpdateCount +
                ", isCalculationCompleted=" + isCalculationCompleted +
                ", isCalculationCompletedForCe=" + isCalculationCompletedForCe +
                '}';
    }

    public void setValidated(Boolean validated) {
        this.validated = validated;
    }

    public Date getModificationTime() {
        return this.modificationTime;
    }

    public String getModifiedByName() {
        return this.modifiedByName;
    }

    public Long getRemoteId() {
        return this.remoteId;
    }

    public Date getServerModificationTime() {
        return this.serverModificationTime;
    }

    public Boolean getTemporary() {
        return this.temporary;
    }

    /**
     * Loading from a cursor uses the same positional read as readFromCursor.
     */
    public void load(Cursor cursor, Context context) {
        readFromCursor(cursor, context);
    }

    public Boolean getCommitted() {
        return committed;
    }

    /** A validated form is approved for upload. */
    public Boolean getApproved() {
        return validated;
    }

    /** A form that failed to commit is not valid until it is saved again. */
    public void setHasError(boolean hasError) {
        this.validated = !hasError;
    }

    /**
     * Reads the dirty flag, which fromJson clears when a server copy arrives.
     */
    public Boolean getSyncPending() {
        return dirty;
    }

    public void setDirtyFlag(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Gives the server creation time only. Unlike toJson, it does not fall back to
     * localCreationTime.
     */
    public Date getDate() {
        return creationTime;
    }

    public Date getModifiedTime() {
        return modificationTime;
    }

    public void setModifiedDate(Date modificationTime) {
        this.modificationTime = modificationTime;
    }

    /**
     * The time of the last save on the device, as opposed to the server's modification time.
     */
    public Date getLastSavedOn() {
        return localModificationTime;
    }

    /** A form in use elsewhere is locked against editing; a form never marked in use is not. */
    public Boolean isLocked() {
        return inUse != null && inUse;
    }

    /**
     * Three states: null when draft was never set, otherwise the opposite of draft. isDraft maps
     * the same null to false.
     */
    public Boolean isSubmitted() {
        return draft == null ? null : !draft;
    }

    /** A committed or processed form is shown read only. */
    public boolean isReadOnly() {
        return (committed != null && committed) || (formProcessed != null && formProcessed);
    }

    /**
     * Another name for setting the committed flag, which isReadOnly checks.
     */
    public void setCompleted(boolean committed) {
        this.committed = committed;
    }

    /**
     * Writes filledById. Created by and filled by are the same field.
     */
    public void setCreatedById(Long filledById) {
        this.filledById = filledById;
    }

    public void setCreatedByName(String filledByName) {
        this.filledByName = filledByName;
    }

    /** The employee a copied form is held for until it is saved: its last modifier. */
    public void setEmployeeIdPlaceholder(Long modifiedById) {
        this.modifiedById = modifiedById;
    }

    public void setEmployeeNamePlaceholder(String modifiedByName) {
        this.modifiedByName = modifiedByName;
    }

    /**
     * The local row id, not the server id.
     */
    public Long getId() {
        return localId;
    }
}
