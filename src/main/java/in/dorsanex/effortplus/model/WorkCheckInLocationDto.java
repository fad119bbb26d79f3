/*
 * Keeps one work check-in and check-out record, with its times, reasons, coordinates and flags,
 * and moves it between server JSON, a local database row and an upload payload. fromJson merges a
 * server record into the matching local row, or into a new object, and decides from the check-out
 * state whether the local copy still differs from the server. toContentValues and fromCursor write
 * and read the same columns in the same order. toJson builds the upload body and uses the DAOs to
 * turn local work and form ids into server ids. The dirty flag links these paths: it is set when a
 * local check-out is not yet on the server and cleared when the server's check-out is accepted.
 */
package in.dorsanex.effortplus.model;

import static in.dorsanex.effortplus.AppUtils.putBooleanInJson;
import static in.dorsanex.effortplus.AppUtils.putBooleanInValues;
import static in.dorsanex.effortplus.AppUtils.putDateInJson;
import static in.dorsanex.effortplus.AppUtils.putDateInValues;
import static in.dorsanex.effortplus.AppUtils.putDoubleInJson;
import static in.dorsanex.effortplus.AppUtils.putDoubleInValues;
import static in.dorsanex.effortplus.AppUtils.putIntegerInJson;
import static in.dorsanex.effortplus.AppUtils.putIntegerInValues;
import static in.dorsanex.effortplus.AppUtils.putLongInJson;
import static in.dorsanex.effortplus.AppUtils.putLongInValues;
import static in.dorsanex.effortplus.AppUtils.putStringInJson;
import static in.dorsanex.effortplus.AppUtils.putStringInValues;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.WorksDao;

public class WorkCheckInLocationDto {

    /**
     * localId is the local row's _id and remoteId is the server's id; before a remote id exists,
     * toJson sends localId as clientSideId, and fromJson uses that value to find the row again.
     */
    private Long localId;
    private Long remoteId;
    private Long workCheckInLocationId;
    protected Date workCheckInLocationTime;
    private Long workCheckInReasonId;
    private String workCheckInReason;
    private Long workCheckOutLocationId;
    protected Date workCheckOutLocationTime;
    protected Date localCreatedTime;
    protected Date localModifiedTime;
    protected Date serverCreationTime;
    protected Date serverModifiedTime;
    /**
     * Set to true by fromJson while a local check-out is still missing on the server, and to false
     * once the server's check-out values are taken; otherwise it is changed only through setDirty
     * or fromCursor.
     */
    private Boolean dirty;
    /**
     * Holds the local id of the work: fromJson turns the server's workId into a local one, and
     * toJson turns it back into a remote id.
     */
    private Long workId;
    private Long empId;
    private Boolean isWorkForceCheckIn;
    private Double workCheckinLat;
    private Double workCheckinLong;
    private Double workCheckOutLat;
    private Double workCheckOutLong;
    private Long workCheckOutReasonId;
    private String workCheckOutReason;
    private Integer workCheckOutBeforeMinTime;
    private Boolean workAutoCheckout;
    private Long workCheckInFormId;

    /**
     * Returns null for a server record without clientSideId, so such records are never merged or
     * created here. Throws JSONException if the record passes that check but has no "id".
     */
    public static WorkCheckInLocationDto fromJson(JSONObject jsonReceived, Context context) throws JSONException {
        if (jsonReceived.isNull("clientSideId")) {
            return null;
        }

        long remoteId = jsonReceived.getLong("id");
        CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(context);
        // Looks the record up by server id first; a record uploaded before its server id was
        // stored locally is not found that way and is matched through clientSideId below instead.
        WorkCheckInLocationDto workCheckInLocationDto = checkInOutLocationDao.getByRemoteId(remoteId);

        WorksDao worksDao = WorksDao.getInstance(context);


        if (workCheckInLocationDto == null&& !jsonReceived.isNull("clientSideId")){
            workCheckInLocationDto = checkInOutLocationDao.getByLocalId(jsonReceived.getLong("clientSideId"));
        }

        // A new object keeps localId null, so toContentValues leaves out _id and the insert gets a
        // new row id.
        if (workCheckInLocationDto == null) {
           workCheckInLocationDto = new WorkCheckInLocationDto();

        }

        // The server id and the check-in fields below always take the server's values, whatever
        // was stored locally.
        workCheckInLocationDto.remoteId = remoteId;

        workCheckInLocationDto.workCheckInLocationTime   = AppUtils.getDateFromJson(jsonReceived, "workCheckInLocationTime");
        workCheckInLocationDto.workCheckInLocationId     = AppUtils.getLongFromJson(jsonReceived,"workCheckInLocationId");
        workCheckInLocationDto.workCheckInReasonId       = AppUtils.getLongFromJson(jsonReceived,"workCheckInReasonId");
        workCheckInLocationDto.workCheckInReason         = AppUtils.getStringFromJson(jsonReceived,"workCheckInReason");
        workCheckInLocationDto.localCreatedTime          = AppUtils.getDateFromJson(jsonReceived, "clientCreatedTime");
        workCheckInLocationDto.localModifiedTime         = AppUtils.getDateFromJson(jsonReceived, "clientModifiedTime");
        workCheckInLocationDto.serverCreationTime        = AppUtils.getDateFromJson(jsonReceived, "createdTime");
        workCheckInLocationDto.serverModifiedTime        = AppUtils.getDateFromJson(jsonReceived, "modifiedTime");
        // Only a non-null server workId is mapped; when it is absent, a row found by lookup keeps
        // its existing local workId.
        if(AppUtils.getLongFromJson(jsonReceived,"workId") != null) {
            workCheckInLocationDto.workId = worksDao.getLocalId(AppUtils.getLongFromJson(jsonReceived, "workId"));
        }
        workCheckInLocationDto.empId                    = AppUtils.getLongFromJson(jsonReceived, "empId");
        workCheckInLocationDto.isWorkForceCheckIn       = AppUtils.getBooleanFromJson(jsonReceived, "forcedWorkCheckInCheckout");
        workCheckInLocationDto.workCheckinLat           = AppUtils.getDoubleFromJson(jsonReceived, "workCheckInLat");
        workCheckInLocationDto.workCheckinLong          = AppUtils.getDoubleFromJson(jsonReceived, "workCheckInLong");
        workCheckInLocationDto.workCheckInFormId        = AppUtils.getLongFromJson(jsonReceived,"checkInFormId");

        // A local check-out the server does not know yet keeps the record dirty
        if(workCheckInLocationDto.workCheckOutLocationTime != null && AppUtils.getDateFromJson(jsonReceived, "workCheckOutLocationTime") == null){
            // The check-out fields are left as they are in this branch, so the local check-out
            // time, coordinates and reason are not replaced by the server's empty values. For
            // example, a row checked out locally at 17:30 gets JSON with no
            // workCheckOutLocationTime: dirty becomes true and the 17:30 check-out remains to be
            // uploaded. A new object always takes the other branch, because its check-out time
            // starts as null.
            workCheckInLocationDto.dirty = true;
        }else {
            // Reached when the server has a check-out, or when neither side has one; the server's
            // check-out values then replace the local ones and the record counts as in step.
            workCheckInLocationDto.workCheckOutLat = AppUtils.getDoubleFromJson(jsonReceived, "workCheckOutLat");
            workCheckInLocationDto.workCheckOutLong = AppUtils.getDoubleFromJson(jsonReceived, "workCheckOutLong");

            workCheckInLocationDto.workCheckOutLocationTime = AppUtils.getDateFromJson(jsonReceived, "workCheckOutLocationTime");
            workCheckInLocationDto.workCheckOutLocationId = AppUtils.getLongFromJson(jsonReceived, "workCheckOutLocationId");
            workCheckInLocationDto.workCheckOutReasonId = AppUtils.getLongFromJson(jsonReceived, "workCheckOutReasonId");
            workCheckInLocationDto.workCheckOutReason = AppUtils.getStringFromJson(jsonReceived, "workCheckOutReason");
            workCheckInLocationDto.workCheckOutBeforeMinTime = AppUtils.getIntegerFromJson(jsonReceived, "workCheckOutBeforeMinTime");
            workCheckInLocationDto.workAutoCheckout = AppUtils.getBooleanFromJson(jsonReceived, "autoWorkCheckOut");
            workCheckInLocationDto.dirty = false;
        }
        return workCheckInLocationDto;
    }

    /**
     * Writes the caller's ContentValues, or a new instance if none is passed, and returns it. The
     * keys are written in the order that fromCursor reads by column index.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // _id is written only when the local id is known, so a record built from JSON that matched
        // no row can be inserted and get a fresh id.
        if (localId != null)
            values.put("_id", localId);
        putLongInValues(values, "remote_id", remoteId);
        putLongInValues(values, "work_check_in_location_id", workCheckInLocationId);
        putDateInValues(values, "work_check_in_location_time", workCheckInLocationTime);
        putLongInValues(values, "work_check_in_reason_id", workCheckInReasonId);
        putStringInValues(values, "work_check_in_reason",workCheckInReason);
        putLongInValues(values, "work_check_out_location_id", workCheckOutLocationId);
        putDateInValues(values, "work_check_out_location_time", workCheckOutLocationTime);
        putDateInValues(values, "local_created_time", localCreatedTime);
        putDateInValues(values, "local_modified_time", localModifiedTime);
        putDateInValues(values, "server_creation_time", serverCreationTime);
        putDateInValues(values, "server_modified_time", serverModifiedTime);
        putLongInValues(values, "work_id", workId);
        putBooleanInValues(values, "dirty", dirty);
        putLongInValues(values, "emp_id", empId);
        putBooleanInValues(values, "forced_work_check_in_check_out", isWorkForceCheckIn);
        putDoubleInValues(values, "work_check_in_lat", workCheckinLat);
        putDoubleInValues(values, "work_check_in_long", workCheckinLong);
        putDoubleInValues(values, "work_check_out_lat", workCheckOutLat);
        putDoubleInValues(values, "work_check_out_long", workCheckOutLong);
        putLongInValues(values, "check_out_reason_id", workCheckOutReasonId);
        putStringInValues(values, "check_out_reason", workCheckOutReason);
        putIntegerInValues(values, "check_out_before_min_time", workCheckOutBeforeMinTime);
        putBooleanInValues(values, "auto_check_out", workAutoCheckout);
        putLongInValues(values, "work_check_in_form_id", workCheckInFormId);
        return values;
    }

    public Boolean getDirty() {
        return dirty;
    }

    /**
     * Returns null, not a partial object, when the work has no server id or a JSONException
     * occurs. Callers must therefore check for null before sending.
     */
    public JSONObject toJson(Context context){
      JSONObject json = new JSONObject();
      try{

       // A record the server has not yet seen is identified by its local id as clientSideId.
       // fromJson later uses that value to match the server's answer to this row.
       if(remoteId == null){
           json.put("clientSideId", localId);
       }else {
           json.put("id", remoteId);
       }

        LocationsDao locationsDao = LocationsDao.getInstance(context);

        // Both location records are found through this record's localId; each is added as a nested
        // object only when one exists, and the key is sent exactly as written.
        LocationRecord checkInLocation= locationsDao.getCheckInLocation(localId);
        LocationRecord checkOutLocation = locationsDao.getCheckOutLocation(localId);

        if(checkInLocation != null){
            json.put("workCheckInLocation", checkInLocation.toJsonObject(context, 18,null));
        }
        putDateInJson(json, "workCheckInLocationTime",workCheckInLocationTime);
        putLongInJson(json, "workCheckInLocationId",workCheckInLocationId);
        putLongInJson(json,"workCheckInReasonId",workCheckInReasonId);
        putStringInJson(json,"workCheckInReason",workCheckInReason);
        if(checkOutLocation != null){
            json.put("workCheckOutLocaton",checkOutLocation.toJsonObject(context,19, null));
        }
        putDateInJson(json, "workCheckOutLocationTime",workCheckOutLocationTime);
        putLongInJson(json,"workCheckOutLocationId",workCheckOutLocationId);
        putLongInJson(json,"workCheckOutReasonId",workCheckOutReasonId);
        putStringInJson(json,"workCheckOutReason",workCheckOutReason);
        putIntegerInJson(json,"workCheckOutBeforeMinTime",workCheckOutBeforeMinTime);
        putDateInJson(json,"clientCreatedTime",localCreatedTime);
        putDateInJson(json,"clientModifiedTime",localModifiedTime);
        putDateInJson(json,"createdTime",serverCreationTime);
        putDateInJson(json,"modifiedTime",serverModifiedTime);

        // The work's local id is turned into its server id. If the work has no server id yet, the
        // whole payload is dropped and null is returned, so such a record can only be sent once
        // its work has one.
        Long id= WorksDao.getInstance(context).getRemoteId(workId);
        if(id!=null) {
            putLongInJson(json, "workId", id);
            FormRepository formRepository = FormRepository.getInstance(context);
            // Sends the server form id when the repository maps the local one; otherwise the
            // stored workCheckInFormId is sent unchanged.
            if (formRepository.getRemoteFormId(workCheckInFormId) != null) {
                putLongInJson(json, "checkInFormId", formRepository.getRemoteFormId(workCheckInFormId));
            } else {
                putLongInJson(json, "checkInFormId", workCheckInFormId);
            }
            putLongInJson(json, "empId", empId);
            putBooleanInJson(json, "autoWorkCheckOut", workAutoCheckout);
            putDoubleInJson(json, "workCheckInLat", workCheckinLat);
            putDoubleInJson(json, "workCheckInLong", workCheckinLong);
            putDoubleInJson(json, "workCheckOutLat", workCheckOutLat);
            putDoubleInJson(json, "workCheckOutLong", workCheckOutLong);
            putBooleanInJson(json, "forcedWorkCheckInCheckout", isWorkForceCheckIn);

        }else {
            return null;
        }

    } catch (JSONException e) {
        return null;
       }
      return json;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Date getWorkCheckOutLocationTime() {
        return workCheckOutLocationTime;
    }

    /**
     * Column indices 0 to 24 follow the same order as the keys in toContentValues, from _id
     * through work_check_in_form_id, so the query must project those columns in that order. For
     * example, index 12 must be work_id and index 13 must be dirty.
     */
    public void fromCursor(Cursor cursor){
            localId = cursor.isNull(0)?null:cursor.getLong(0);
            remoteId = cursor.isNull(1)?null:cursor.getLong(1);
            workCheckInLocationId = cursor.isNull(2)?null:cursor.getLong(2);
            // Dates are stored as text and turned back into Date objects with
            // DateUtils2.parseDate.
            workCheckInLocationTime = cursor.isNull(3)?null:DateUtils2.parseDate(cursor.getString(3));
            workCheckInReasonId =  cursor.isNull(4)?null:cursor.getLong(4);
            workCheckInReason = cursor.isNull(5)?null:cursor.getString(5);
            workCheckOutLocationId = cursor.isNull(6)?null:cursor.getLong(6);
            workCheckOutLocationTime = cursor.isNull(7)?null:DateUtils2.parseDate(cursor.getString(7));
            localCreatedTime = cursor.isNull(8)?null:DateUtils2.parseDate(cursor.getString(8));
            localModifiedTime = cursor.isNull(9)?null:DateUtils2.parseDate(cursor.getString(9));
            serverCreationTime = cursor.isNull(10)?null:DateUtils2.parseDate(cursor.getString(10));
            serverModifiedTime = cursor.isNull(11)?null:DateUtils2.parseDate(cursor.getString(11));
            workId=cursor.isNull(12)?null:cursor.getLong(12);
            // Boolean columns are read as text; only "true", in any letter case, gives true, and
            // NULL gives null.
            dirty = cursor.isNull(13)?null:Boolean.parseBoolean(cursor.getString(13));
            empId = cursor.isNull(14)?null:cursor.getLong(14);
            // Unlike the other flags, a NULL forced-check-in column becomes false instead of null.
            isWorkForceCheckIn = cursor.isNull(15)?false:Boolean.parseBoolean(cursor.getString(15));
            workCheckinLat = cursor.isNull(16)? null :cursor.getDouble(16);
            workCheckinLong = cursor.isNull(17)? null :cursor.getDouble(17);
            workCheckOutLat = cursor.isNull(18)? null :cursor.getDouble(18);
            workCheckOutLong = cursor.isNull(19)? null :cursor.getDouble(19);
            workCheckOutReasonId = cursor.isNull(20) ? null : cursor.getLong(20);
            workCheckOutReason = cursor.isNull(21) ? null : cursor.getString(21);
            workCheckOutBeforeMinTime = cursor.isNull(22) ? null : cursor.getInt(22);
            workAutoCheckout = cursor.isNull(23) ? null : Boolean.parseBoolean(cursor.getString(23));
            workCheckInFormId = cursor.isNull(24)? null: cursor.getLong(24);
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public void setLocalCreatedTime(Date localCreatedTime) {
        this.localCreatedTime = localCreatedTime;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLocalModifiedTime(Date localModifiedTime) {
        this.localModifiedTime = localModifiedTime;
    }

    public void setWorkAutoCheckout(Boolean workAutoCheckout) {
        this.workAutoCheckout = workAutoCheckout;
    }

    public void setWorkCheckInFormId(Long workCheckInFormId) {
        this.workCheckInFormId = workCheckInFormId;
    }

    public void setWorkCheckInLocationTime(Date workCheckInLocationTime) {
        this.workCheckInLocationTime = workCheckInLocationTime;
    }

    public void setWorkCheckInReason(String workCheckInReason) {
        this.workCheckInReason = workCheckInReason;
    }

    public void setWorkCheckInReasonId(Long workCheckInReasonId) {
        this.workCheckInReasonId = workCheckInReasonId;
    }

    public void setWorkCheckOutBeforeMinTime(Integer workCheckOutBeforeMinTime) {
        this.workCheckOutBeforeMinTime = workCheckOutBeforeMinTime;
    }

    public void setWorkCheckOutLocationTime(Date workCheckOutLocationTime) {
        this.workCheckOutLocationTime = workCheckOutLocationTime;
    }

    public void setWorkCheckOutReason(String workCheckOutReason) {
        this.workCheckOutReason = workCheckOutReason;
    }

    public void setWorkCheckOutReasonId(Long workCheckOutReasonId) {
        this.workCheckOutReasonId = workCheckOutReasonId;
    }

    public void setWorkForceCheckIn(Boolean workForceCheckIn) {
        isWorkForceCheckIn = workForceCheckIn;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    @Override
    public String toString() {
        return "WorkCheckInCheckOutLocationDto{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", workCheckInLocationId=" + workCheckInLocationId +
                ", workCheckInLocationTime=" + workCheckInLocationTime +
                ", workCheckInReasonId=" + workCheckInReasonId +
                ", workCheckInReason='" + workCheckInReason + '\'' +
                ", workCheckOutLocationId=" + workCheckOutLocationId +
                ", workCheckOutLocationTime=" + workCheckOutLocationTime +
                ", localCreatedTime=" + localCreatedTime +
                ", localModifiedTime=" + localModifiedTime +
                ", serverCreationTime=" + serverCreationTime +
                ", serverModifiedTime=" + serverModifiedTime +
                ", dirty=" + dirty +
                ", workId=" + workId +
                ", empId=" + empId +
                ", isWorkForceCheckIn=" + isWorkForceCheckIn +
                ", workCheckinLat=" + workCheckinLat +
                ", workCheckinLong=" + workCheckinLong +
                ", workCheckOutLat=" + workCheckOutLat +
                ", workCheckOutLong=" + workCheckOutLong +
                ", workCheckOutReasonId=" + workCheckOutReasonId +
                ", workCheckOutReason='" + workCheckOutReason + '\'' +
                ", workCheckOutBeforeMinTime=" + workCheckOutBeforeMinTime +
                ", workAutoCheckout=" + workAutoCheckout +
                ", workCheckInFormId=" + workCheckInFormId +
                '}';
    }

    /**
     * Returns the same field as getWorkCheckOutLocationTime.
     */
    public Date getCheckOutTime() {
        return workCheckOutLocationTime;
    }

    /** Finalized once the check-out location has been captured. */
    public boolean isFinalized() {
        // No setter exists for workCheckOutLocationId, so it becomes non-null only through
        // fromJson's server-accepted branch or fromCursor. A check-out recorded with
        // setWorkCheckOutLocationTime alone leaves this false.
        return workCheckOutLocationId != null;
    }
}
