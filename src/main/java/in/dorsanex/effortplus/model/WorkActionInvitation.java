/*
 * Holds one invitation for an employee to perform a work action, and converts it between three
 * forms: a ContentValues row for the local database, a Cursor row read back by fillFromCursor, and
 * a JSON object exchanged with the server. fromJson and toJson translate the work reference
 * between server and local ids through WorksDao. fromJson starts from whatever
 * WorkActionInvitationDao returns for the same remote id and overwrites its fields. The other
 * members are plain accessors, including alias methods that read or write the same fields under
 * other names.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorksDao;

public class WorkActionInvitation implements Serializable{
    /**
     * Local row id; fromJson never assigns it, so a freshly created object from fromJson keeps it
     * null until setId or fillFromCursor.
     */
    private Long id;
    /**
     * Server-side id, sent and received under the JSON key "id".
     */
    private Long remoteId;
    private Long localWorkId;           // Work on which the action has to be performed
    private Long workActionSpecId;      // Action that the employee has to perform
    private Boolean accepted;           // Whether invitation was Accepted or NOT
    private Boolean rejected;           // Whether invitation was rejected or not
    private Date invitationEventTime;   // Time when employee did accept or reject the invitation
    private Long createdBy;             // Emp Id who created this invitation
    private Boolean active;
    private Long empId;                 // Emp Id to which invitation has been sent
    private Date createdTime;
    private Date modifiedTime;
    /**
     * Set to false by fromJson; toJson does not send it, so it only lives in the local row.
     */
    private Boolean dirty;

    public Boolean getActive() {
        return active;
    }



    /**
     * Fills the given ContentValues, or a new one when null is passed, using the table's column
     * names as keys, and returns that same object so callers can chain or reuse it.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) contentValues = new ContentValues();
        AppUtils.putLong(contentValues,"_id",id);
        AppUtils.putLong(contentValues,"remote_id",remoteId);
        AppUtils.putLong(contentValues,"local_work_id",localWorkId);
        AppUtils.putLong(contentValues,"work_action_spec_id",workActionSpecId);
        AppUtils.putBoolean(contentValues, "accepted", accepted);

        AppUtils.putBoolean(contentValues,"rejected",rejected);
        AppUtils.putDate(contentValues,"invitation_event_time",invitationEventTime);
        AppUtils.putLong(contentValues,"created_by",createdBy);
        AppUtils.putBoolean(contentValues, "active", active);
        AppUtils.putLong(contentValues,"emp_id",empId);
        AppUtils.putDate(contentValues,"created_time",createdTime);
        AppUtils.putDate(contentValues, "modified_time", modifiedTime);
        AppUtils.putBoolean(contentValues, "dirty", dirty);
        return contentValues;
    }


    /**
     * Returns the invitation the DAO finds for the JSON "id", or a new one if none is found, with
     * every synced field overwritten from the JSON.
     */
    public static WorkActionInvitation fromJson(JSONObject json, Context context) {
        WorksDao worksDao=WorksDao.getInstance(context);
        WorkActionInvitationDao workActionInvitationDao=WorkActionInvitationDao.getInstance(context);
        WorkActionInvitation workActionInvitation;

        Long remoteId=AppUtils.getJsonLong(json,"id");
        workActionInvitation=workActionInvitationDao.getInvitationByRemoteId(remoteId);
        if(workActionInvitation==null)
        workActionInvitation=new WorkActionInvitation();

        workActionInvitation.remoteId=remoteId;
        // The JSON "workId" is a server id, so it is mapped to the local work id before storing;
        // whatever getLocalIdFromRemote returns is kept as is.
        workActionInvitation.localWorkId=worksDao.getLocalIdFromRemote(AppUtils.getJsonLong(json,"workId"));
        workActionInvitation.workActionSpecId=AppUtils.getJsonLong(json,"workActionSpecId");
        workActionInvitation.accepted=AppUtils.getJsonBoolean(json,"accepted");
        workActionInvitation.rejected=AppUtils.getJsonBoolean(json,"rejected");
        workActionInvitation.invitationEventTime=AppUtils.getJsonDate(json,"invitationEventTime");
        workActionInvitation.createdBy=AppUtils.getJsonLong(json,"createdBy");
        workActionInvitation.active = AppUtils.getJsonBoolean(json, "active");
        workActionInvitation.empId = AppUtils.getJsonLong(json, "empId");
        workActionInvitation.createdTime = AppUtils.getJsonDate(json, "createdTime");
        workActionInvitation.modifiedTime = AppUtils.getJsonDate(json,"modifiedTime");
        // Cleared because the fields now mirror the JSON just received from the server.
        workActionInvitation.dirty=false;
        return workActionInvitation;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Long getId() {
        return id;
    }

    /**
     * Builds the server form of the invitation, leaving out the local id and dirty flag; returns
     * null if the linked work has no usable server id or a JSON write throws.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        WorksDao worksDao=WorksDao.getInstance(context);
        try {
            AppUtils.putJsonLong(json,"id",remoteId);

            // The server only knows works by their remote id. For example, a local work whose
            // remote id is null or 0 makes the whole method return null, signalling the invitation
            // can't be sent yet.
            Long workRemoteId=worksDao.getRemoteIdById(localWorkId);
            if(workRemoteId!=null&&workRemoteId>0){
                AppUtils.putJsonLong(json,"workId",workRemoteId);
            }else{
                return null;
            }
            AppUtils.putJsonLong(json, "workActionSpecId", workActionSpecId);
            AppUtils.putJsonBoolean(json,"accepted",accepted);
            AppUtils.putJsonBoolean(json,"rejected",rejected);
            AppUtils.putJsonDate(json,"invitationEventTime",invitationEventTime);
            AppUtils.putJsonLong(json, "createdBy", createdBy);
            AppUtils.putJsonBoolean(json,"active",active);
            AppUtils.putJsonLong(json, "empId", empId);
            AppUtils.putJsonDate(json,"createdTime",createdTime);
            AppUtils.putJsonDate(json,"modifiedTime",modifiedTime);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public Long getWorkActionSpecId() {
        return workActionSpecId;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    /**
     * Reads columns strictly by position, 0 through 12, so the query must select them in the same
     * order as the fields here; a null column gives a null field rather than a default.
     */
    public void fillFromCursor(Cursor cursor){
        id=cursor.isNull(0)?null:cursor.getLong(0);
        remoteId=cursor.isNull(1)?null:cursor.getLong(1);
        localWorkId=cursor.isNull(2)?null:cursor.getLong(2);
        workActionSpecId=cursor.isNull(3)?null:cursor.getLong(3);
        // Booleans are stored as text and parsed with Boolean.parseBoolean, so only "true" in any
        // letter case gives true: "true" → true, while "1" or "yes" → false.
        accepted=cursor.isNull(4)?null:Boolean.parseBoolean(cursor.getString(4));
        rejected = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        // Dates are also stored as text and parsed by DateUtils2.parseDate.
        invitationEventTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        createdBy = cursor.isNull(7) ? null : cursor.getLong(7);
        active = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        empId = cursor.isNull(9) ? null : cursor.getLong(9);
        createdTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        modifiedTime=cursor.isNull(11)?null:DateUtils2.parseDate(cursor.getString(11));
        dirty=cursor.isNull(12)?null:Boolean.parseBoolean(cursor.getString(12));
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }
    public void setEmpId(Long empId) {
        this.empId = empId;
    }
    public void setId(Long id) {
        this.id = id;
    }

    public void setInvitationEventTime(Date invitationEventTime) {
        this.invitationEventTime = invitationEventTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setRejected(Boolean rejected) {
        this.rejected = rejected;
    }

    @Override
    public String toString() {
        // Prints localWorkId under the label "workId".
        return "WorkActionInvitation{" +
                "id=" + id +
                ", remoteId=" + remoteId +
                ", workId=" + localWorkId +
                ", workActionSpecId=" + workActionSpecId +
                ", accepted=" + accepted +
                ", rejected=" + rejected +
                ", invitationEventTime=" + invitationEventTime +
                ", createdBy=" + createdBy +
                ", active=" + active +
                ", empId=" + empId +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", dirty=" + dirty +
                '}';
    }

    /** When the invitation was made, i.e. since when it waits. */
    public Date getInvitationDate() {
        // Returns the same field as getCreatedTime.
        return createdTime;
    }

    /** Time when the employee accepted or rejected the invitation. */
    public void setActedOn(Date actedOn) {
        // Writes the same field as setInvitationEventTime, so the two setters overwrite each
        // other.
        this.invitationEventTime = actedOn;
    }

    public void setEmployeeId(Long employeeId) {
        // Writes the same field as setEmpId.
        this.empId = employeeId;
    }
}
