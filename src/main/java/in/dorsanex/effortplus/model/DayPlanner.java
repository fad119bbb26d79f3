/*
 * Carries one day plan between server JSON, a SQLite row written as ContentValues, and a cursor
 * row read back. fromJson first looks for a stored plan to update, by a DAO merge lookup, then
 * remote id, then clientSideId, and builds a new object only when all fail. It then overwrites
 * server fields, turns remote customer and custom entity ids into comma-separated local ids, and
 * parses three nested lists. toJson maps local ids back to remote ids and reloads the nested lists
 * from their DAOs by localId.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlanAdditionalDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerDao;
import in.dorsanex.effortplus.dao.DayPlanEntityStatusDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import java.text.ParseException;
import lombok.SneakyThrows;

public class DayPlanner implements Serializable {

    /**
     * Row key in the local table; null until the plan is stored, and sent as clientSideId by
     * toJson while remoteId is null.
     */
    private Long localId;
    private Long remoteId;
    private String date;
    private Date localCreatedTime;
    private Date remoteCreatedTime;
    private Date localModifiedTime;
    private Date remoteModifiedTime;
    /**
     * Comma-separated local customer ids, for example "12,40"; toJson converts them to remote ids.
     */
    private String localCustomerIds;
    /**
     * Comma-separated local custom entity ids, converted to remote ids in toJson.
     */
    private String localCustomEntityIds;
    private Boolean deleted;
    private Long empId;
    /**
     * fromJson always sets this to false; elsewhere it changes only through setDirty.
     */
    private Boolean dirty;
    /**
     * The three nested lists are filled only by fromJson; toJson ignores them and reloads the
     * children from their DAOs.
     */
    private ArrayList<DayplanCustomerStatus> dayPlanCustomerStatuses;
    private ArrayList<DayPlanCustomEntityStatusDto> dayPlanCustomEntityStatuses;
    private ArrayList<DayPlanAdditionalDetails> dayPlanAdditionalDetails;
    private Long androidEventId;
    /**
     * Comma-separated customer ids read from cursor column 13 and sent as remote ids under
     * deletedCustomerIds.
     */
    private String deletedCustomerIds;

    /**
     * Returns null when the array is null and an empty list when it has no entries; entries that
     * come back null are skipped.
     */
    private static ArrayList<DayPlanAdditionalDetails> parseAdditionalDetails(JSONArray additionalDetailsArray, Context context, Long localDayPlanId) throws JSONException {
        if (additionalDetailsArray == null)
            return null;
        int count = additionalDetailsArray.length();
        ArrayList<DayPlanAdditionalDetails> result = new ArrayList<DayPlanAdditionalDetails>();

        if (count > 0) {
            DayPlanAdditionalDetails additionalDetailsDto;
            for (int i = 0; i < count; i++) {
                JSONObject additionalDetailJson = additionalDetailsArray.getJSONObject(i);
                if (additionalDetailJson != null) {
                    additionalDetailsDto = DayPlanAdditionalDetails.fromJson(additionalDetailJson, context);
                    result.add(additionalDetailsDto);
                }
            }
        }
        return result;
    }

    /**
     * Same null and empty rules as parseAdditionalDetails, but each entry also receives the owning
     * plan's local id.
     */
    private static ArrayList<DayPlanCustomEntityStatusDto> parseCustomEntityStatuses(JSONArray customEntityStatusesArray, Context context, Long localDayPlanId) throws JSONException {
        if (customEntityStatusesArray == null)
            return null;
        int count = customEntityStatusesArray.length();
        ArrayList<DayPlanCustomEntityStatusDto> result = new ArrayList<DayPlanCustomEntityStatusDto>();

        if (count > 0) {
            DayPlanCustomEntityStatusDto dayPlanCustomEntityStatusDto;
            for (int i = 0; i < count; i++) {
                JSONObject customEntityStatusJson = customEntityStatusesArray.getJSONObject(i);
                if (customEntityStatusJson != null) {
                    dayPlanCustomEntityStatusDto = DayPlanCustomEntityStatusDto.fromJson(customEntityStatusJson,
                            context, localDayPlanId);
                    result.add(dayPlanCustomEntityStatusDto);
                }
            }
        }
        return result;
    }

    /**
     * Same pattern for customer statuses; localDayPlanId is the plan's localId when fromJson ran,
     * so null for a newly created plan.
     */
    private static ArrayList<DayplanCustomerStatus> parseCustomerStatuses(
            JSONArray dayPlanCustomerStatusList, Context context, Long localDayPlanId) throws JSONException {

        if (dayPlanCustomerStatusList == null)
            return null;

        int statusCount = dayPlanCustomerStatusList.length();
        ArrayList<DayplanCustomerStatus> result = new ArrayList<DayplanCustomerStatus>();
        if (statusCount > 0) {
            DayplanCustomerStatus dayplanCustomerStatus;
            for (int i = 0; i < statusCount; i++) {
                JSONObject statusObject = dayPlanCustomerStatusList.getJSONObject(i);
                if (statusObject != null) {
                    dayplanCustomerStatus = DayplanCustomerStatus.fromJson(statusObject, context, localDayPlanId);
                    result.add(dayplanCustomerStatus);
                }
            }
        }
        return result;
    }

    /**
     * Never returns null: a null list gives an empty JSON array. Each element serialises itself
     * with its own toJson(context).
     */
    private JSONArray toAdditionalDetailsJson(
            List<DayPlanAdditionalDetails> additionalDetailList, Context context) {

        JSONArray json = new JSONArray();
        if (additionalDetailList != null) {
            for (DayPlanAdditionalDetails additionalDetails : additionalDetailList) {
                JSONObject eachJson = additionalDetails.toJson(context);
                json.put(eachJson);
            }
        }

        return json;
    }

    private JSONArray toCustomEntityStatusesJson(
            List<DayPlanCustomEntityStatusDto> customEntityStatusList, Context context) {

        JSONArray json = new JSONArray();
        if (customEntityStatusList != null) {
            for (DayPlanCustomEntityStatusDto statusDto : customEntityStatusList) {
                JSONObject eachJson = statusDto.toJson(context);
                json.put(eachJson);
            }
        }

        return json;
    }

    private JSONArray toCustomerStatusesJson(List<DayplanCustomerStatus> customerStatusList,
                                             Context context) {

        JSONArray json = new JSONArray();
        if (customerStatusList != null) {
            for (DayplanCustomerStatus dayplanCustomerStatus : customerStatusList) {
                final JSONObject eachJson = dayplanCustomerStatus.toJson(context);
                json.put(eachJson);
            }
        }

        return json;
    }

    /**
     * Copies each id in order; a null list gives an empty array, so the key is always present in
     * the output.
     */
    private JSONArray toIdJsonArray(List<Long> ids) {
        JSONArray json = new JSONArray();
        if (ids != null) {
            for (Long id : ids) {
                json.put(id);
            }
        }

        return json;
    }

    /**
     * ParseException from DateParser escapes undeclared through Lombok's SneakyThrows.
     * JSONException is thrown when clientSideId holds something that is not a number.
     */
    @SneakyThrows(ParseException.class)
    public static DayPlanner fromJson(JSONObject json, Context context) throws JSONException {
        DayPlanner dayPlanner;
        long remoteId = AppUtils.jsonLong(json, "id");
        DayPlannerDao dayPlannerDao = DayPlannerDao.getInstance(context);
        // canMergeDayPlan defaults to true when unset, so the DAO's JSON-based lookup runs unless
        // the setting is turned off.
        boolean canMerge = SettingsStore.getInstance(context).getBoolean("canMergeDayPlan", true);
        dayPlanner = null;
        if (canMerge) {
            dayPlanner = dayPlannerDao.getDayPlannerFromJson(json);
        }
        // Falls back to the server id; a remoteId that matches no row leaves dayPlanner null for
        // the next step.
        if (dayPlanner == null) {
            dayPlanner = dayPlannerDao.getDayPlannerByRemoteId(remoteId);
        }
        // clientSideId is the key toJson sends for a plan with no remote id, so this matches the
        // server's copy of such a plan to its stored row.
        if (dayPlanner == null && !json.isNull("clientSideId")) {
            Long localId = json.getLong("clientSideId");
            dayPlanner = dayPlannerDao.getDayPlannerById(localId);
        }
        if (dayPlanner == null) {
            dayPlanner = new DayPlanner();
        }
        // From here server values replace the found record's fields; localId, the local
        // timestamps, androidEventId and deletedCustomerIds keep their stored values.
        dayPlanner.remoteId = remoteId;
        dayPlanner.date = AppUtils.jsonString(json, "date");

        // Timestamps are replaced only when present, so a null createdTime keeps any earlier
        // remote value.
        if (!json.isNull("createdTime")) {
            dayPlanner.remoteCreatedTime = DateParser.parse(json.getString("createdTime"));
        }
        if (!json.isNull("modifiedTime")) {
            dayPlanner.remoteModifiedTime = DateParser.parse(json.getString("modifiedTime"));
        }

        // Remote ids are joined, e.g. [5, 9] to "5,9", and passed to the repository; the ids it
        // returns are joined again into the stored string. A null list stores an empty string
        // rather than null.
        List<Long> customerIds = AppUtils.jsonLongList(json, "customerIds");
        if (customerIds != null) {
            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
            String csv = TextUtils.join(",", customerRepository.getActiveCustomerIdsOrdered(
                    TextUtils.join(",", customerIds)));
            dayPlanner.localCustomerIds = csv;
        } else {
            dayPlanner.localCustomerIds = "";
        }

        // Same conversion through CustomEntityDao for custom entity ids.
        List<Long> customEntityIds = AppUtils.jsonLongList(json, "customEntityIds");
        if (customEntityIds != null) {
            CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
            String csv = TextUtils.join(",", customEntityDao.getLocalIdsByRemoteIds(
                    TextUtils.join(",", customEntityIds)));
            dayPlanner.localCustomEntityIds = csv;
        } else {
            dayPlanner.localCustomEntityIds = "";
        }

        dayPlanner.deleted = AppUtils.jsonBoolean(json, "deleted");
        dayPlanner.empId = AppUtils.jsonLong(json, "empId");
        // The object now mirrors the server copy, so it is not marked for upload.
        dayPlanner.dirty = false;

        // getLocalId() is read after the lookups, so a matched plan passes its row id to each
        // child and a new plan passes null.
        dayPlanner.dayPlanCustomerStatuses = parseCustomerStatuses(
                AppUtils.jsonArray(json, "dayPlanCustomerStatus"), context, dayPlanner.getLocalId());
        dayPlanner.dayPlanCustomEntityStatuses = parseCustomEntityStatuses(
                AppUtils.jsonArray(json, "dayPlanCustomEntityStatus"), context, dayPlanner.getLocalId());
        dayPlanner.dayPlanAdditionalDetails = parseAdditionalDetails(AppUtils.jsonArray(json, "dayPlanAdditionalDetails"), context, dayPlanner.getLocalId());

        return dayPlanner;
    }

    public void setAndroidEventId(Long androidEventId) {
        this.androidEventId = androidEventId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalCreatedTime(Date localCreatedTime) {
        this.localCreatedTime = localCreatedTime;
    }

    public void setLocalCustomEntityIds(String localCustomEntityIds) {
        this.localCustomEntityIds = localCustomEntityIds;
    }

    public void setLocalCustomerIds(String localCustomerIds) {
        this.localCustomerIds = localCustomerIds;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLocalModifiedTime(Date localModifiedTime) {
        this.localModifiedTime = localModifiedTime;
    }

    public void setRemoteCreatedTime(Date remoteCreatedTime) {
        this.remoteCreatedTime = remoteCreatedTime;
    }

    public void setRemoteModifiedTime(Date remoteModifiedTime) {
        this.remoteModifiedTime = remoteModifiedTime;
    }

    public Long getAndroidEventId() {
        return androidEventId;
    }

    /**
     * Adds to the given values, or to a new ContentValues when null. _id is written only for a
     * known localId, so inserting a new plan leaves the key to the database.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }

        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putString(values, "date", date);
        AppUtils.putDate(values, "remote_created_time", remoteCreatedTime);
        AppUtils.putDate(values, "remote_modified_time", remoteModifiedTime);
        AppUtils.putDate(values, "local_created_time", localCreatedTime);
        AppUtils.putDate(values, "local_modified_time", localModifiedTime);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putString(values, "local_customer_ids", localCustomerIds);
        AppUtils.putString(values, "local_custom_entity_ids", localCustomEntityIds);
        AppUtils.putLong(values, "empId", empId);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putLong(values, "android_event_id", androidEventId);
        AppUtils.putString(values, "deleted_customer_ids", deletedCustomerIds);

        return values;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<DayPlanAdditionalDetails> getAdditionalDetails() {
        return dayPlanAdditionalDetails;
    }

    public ArrayList<DayPlanCustomEntityStatusDto> getCustomEntityStatuses() {
        return dayPlanCustomEntityStatuses;
    }

    public ArrayList<DayplanCustomerStatus> getCustomerStatuses() {
        return dayPlanCustomerStatuses;
    }

    public Boolean getDirty() {
        return dirty;
    }

    /**
     * Returns null instead of throwing when any put fails with JSONException.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();

        try {
            // A plan the server already knows is sent by id; otherwise its local id goes as
            // clientSideId so fromJson can later match the reply.
            if (remoteId == null) {
                json.put("clientSideId", localId);
            } else {
                json.put("id", remoteId);
            }
            AppUtils.putJsonString(json, "date", date);
            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
            // The repository turns the comma-separated local ids into remote ids, which
            // toIdJsonArray copies into a JSON array.
            json.put("customerIds", toIdJsonArray(customerRepository.getRemoteIdsByIds(localCustomerIds)));
            json.put("customEntityIds", toIdJsonArray(CustomEntityDao.getInstance(context).getRemoteIdsByLocalIds(localCustomEntityIds)));
            AppUtils.putJsonBoolean(json, "deleted", deleted);
            AppUtils.putJsonDate(json, "modifiedTime", localModifiedTime);
            // The server's creation time wins when known; the local one is sent only for plans the
            // server has not timestamped.
            if (remoteCreatedTime != null) {
                AppUtils.putJsonDate(json, "createdTime", remoteCreatedTime);
            } else {
                AppUtils.putJsonDate(json, "createdTime", localCreatedTime);
            }
            AppUtils.putJsonDate(json, "modifiedTime", localModifiedTime);
            json.put("deletedCustomerIds", toIdJsonArray(customerRepository.getRemoteIdsByIds(deletedCustomerIds)));
            // Child lists are read fresh from the database by localId, not from the fields
            // fromJson filled.
            json.put("dayPlanCustomerStatus", toCustomerStatusesJson(DayPlanCustomerDao.getInstance(context).findByDayPlan(localId), context));
            json.put("dayPlanCustomEntityStatus", toCustomEntityStatusesJson(DayPlanEntityStatusDao.getInstance(context).findByDayPlanId(localId), context));
            json.put("dayPlanAdditionalDetails", toAdditionalDetailsJson(DayPlanAdditionalDao.getInstance(context).getByDayPlan(localId), context));

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public Date getLocalCreatedTime() {
        return localCreatedTime;
    }

    public String getLocalCustomEntityIds() {
        return localCustomEntityIds;
    }

    public String getLocalCustomerIds() {
        return localCustomerIds;
    }

    public Long getLocalId() {
        return localId;
    }

    public Date getLocalModifiedTime() {
        return localModifiedTime;
    }

    public Date getRemoteCreatedTime() {
        return remoteCreatedTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Date getRemoteModifiedTime() {
        return remoteModifiedTime;
    }

    /**
     * Reads columns by fixed index, so the query must select them in this order: 0 _id, 1 remote
     * id, 2 date, 3 and 4 local created and modified, 5 and 6 remote created and modified, 7
     * customer ids, 8 deleted, 9 empId, 10 dirty, 11 android event id, 12 custom entity ids, 13
     * deleted customer ids. The nested lists are not loaded.
     */
    public void fillFromCursor(Cursor cursor) {
        this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.remoteCreatedTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        this.remoteModifiedTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        // Booleans are stored as text; Boolean.parseBoolean gives true only for "true" in any
        // letter case, so other text reads as false while SQL NULL stays null.
        this.deleted = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        this.localCreatedTime = cursor.isNull(3) ? null : DateUtils2.parseDate(cursor.getString(3));
        this.localModifiedTime = cursor.isNull(4) ? null : DateUtils2.parseDate(cursor.getString(4));
        this.localCustomerIds = cursor.getString(7);
        this.localCustomEntityIds = cursor.getString(12);
        this.date = cursor.getString(2);
        this.empId = cursor.isNull(9) ? null : cursor.getLong(9);
        this.dirty = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        this.androidEventId = cursor.isNull(11) ? null : cursor.getLong(11);
        this.deletedCustomerIds = cursor.getString(13);
    }

    @Override
    public String toString() {
        return "DayPlanner{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", date='" + date + '\'' +
                ", localCreatedTime=" + localCreatedTime +
                ", remoteCreatedTime=" + remoteCreatedTime +
                ", localModifiedTime=" + localModifiedTime +
                ", remoteModifiedTime=" + remoteModifiedTime +
                ", localCustomerIds='" + localCustomerIds + '\'' +
                ", localCustomEntityIds='" + localCustomEntityIds + '\'' +
                ", deleted=" + deleted +
                ", empId=" + empId +
                ", dirty=" + dirty +
                ", dayPlanCustomerStatuses=" + dayPlanCustomerStatuses +
                ", dayPlanCustomEntityStatuses=" + dayPlanCustomEntityStatuses +
                ", dayPlanAdditionalDetails=" + dayPlanAdditionalDetails +
                ", androidEventId=" + androidEventId +
                ", deletedCustomerIds=" + deletedCustomerIds +
                "'}";
    }
}
