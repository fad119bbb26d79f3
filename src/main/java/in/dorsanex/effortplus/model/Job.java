/*
 * Converts a job between three forms: the server's JSON, read by fromJson and written by toJson; a
 * jobs-table row, written by toContentValues and read back by loadFromCursor; and the object
 * itself, which screens use through getters and setters. Server JSON fills only server-side
 * fields, so the local ids, the customer copy, favorite and the check-in fields start null and are
 * filled by setters or by a stored row. On the way out, toJson turns the local customer id into a
 * server id through CustomerRepository when the job has no server customer id. Several getters are
 * aliases that return the same field under another name.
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
import in.dorsanex.effortplus.dao.CustomerRepository;

/**
 * A job (a to-do for a customer) stored in the jobs table and synced with the server. The job
 * keeps a copy of its customer's name, address and location, so its list can show them; the due
 * date is the end time. Columns are read by position in the order of toContentValues.
 */
public class Job implements Serializable {
    /** Status of a new job that nobody has worked on yet. */
    public static final int DEFAULT_STATUS = 0;

    /**
     * Row id in the jobs table; toContentValues writes it as _id only when it is set, and getId
     * returns it as well.
     */
    private Long localId;
    /**
     * Server id, read from jobId; while it is null, toJson sends clientSideId instead.
     */
    private Long remoteId;
    private String title;
    private String description;
    private Long jobTypeId;
    private Integer stateId;
    /**
     * Employee as a local id; fromJson never sets it and fills employeeRemoteId instead, and
     * toJson sends only employeeRemoteId.
     */
    private Long employeeId;
    /**
     * Customer's local row id; fromJson leaves it null, and toJson maps it to a server id when
     * remoteCustomerId is null.
     */
    private Long localCustomerId;
    private Date startTime;
    private Date endTime;
    private Boolean completed;
    private Date completionTime;
    private Integer priority;
    private Double latitude;
    private Double longitude;
    private Boolean favorite;
    private Boolean rejected;
    private Long recurringParentId;
    private Long androidEventId;
    /**
     * fromJson sets this to false; otherwise only setTemporary or a stored row sets it.
     */
    private Boolean temporary;
    private Boolean dirty;
    private Boolean deleted;
    private Date localCreationTime;
    private Date localModificationTime;
    /**
     * Sent and read under the JSON key status, separate from stateId, which travels as jobStateId.
     */
    private Integer status;
    private Long employeeRemoteId;
    private Long remoteCustomerId;
    private Long parentLocalJobId;
    private Boolean followUpJob;
    private Boolean locallyCreated;
    /**
     * The server's created and modified times, from createdTime and modifiedTime; only fromJson
     * and a stored row set them, and getLastSyncTime returns the modified one.
     */
    private Date remoteCreationTime;
    private Date remoteModificationTime;
    /**
     * From here to customerDetailsCopied, the customer fields are never filled by fromJson nor
     * sent by toJson; setters fill them and they are kept in the local row.
     */
    private String customerName;
    private String customerPhone;
    private String customerStreet;
    private String customerArea;
    private String customerCity;
    private String customerState;
    private String customerCountry;
    private String customerPincode;
    private String customerLandmark;
    private Boolean customerDetailsCopied;
    /**
     * The check-in fields from here to the end have setters but no getters and never appear in
     * JSON; they reach storage only through toContentValues.
     */
    private Boolean checkedIn;
    private Boolean autoCheckIn;
    private Date checkInTime;
    private Long checkInLocationId;
    private Boolean checkInFlag;

    /**
     * Builds a new job from one server JSON object, reading each value with the AppUtils opt
     * helpers under the server's key names, which differ from the field names (jobStateId fills
     * stateId, customerId fills remoteCustomerId). Fields with no JSON key, such as favorite,
     * dirty, localCustomerId, the customer copy and the check-in fields, stay null on the new
     * object.
     */
    public static Job fromJson(JSONObject jsonObject, Context context) {
        Job job = new Job();
        // a job made on this device comes back with its local id
        job.localId = AppUtils.optLong(jsonObject, "clientSideId");
        job.remoteId = AppUtils.optLong(jsonObject, "jobId");
        job.title = AppUtils.optString(jsonObject, "title");
        job.description = AppUtils.optString(jsonObject, "description");
        job.jobTypeId = AppUtils.optLong(jsonObject, "jobTypeId");
        job.stateId = AppUtils.optInteger(jsonObject, "jobStateId");
        // The server's employeeId is kept as the remote employee id; employeeId itself stays null.
        job.employeeRemoteId = AppUtils.optLong(jsonObject, "employeeId");
        job.remoteCustomerId = AppUtils.optLong(jsonObject, "customerId");
        job.startTime = AppUtils.optDate(jsonObject, "startTime");
        job.endTime = AppUtils.optDate(jsonObject, "endTime");
        job.completed = AppUtils.optBoolean(jsonObject, "completed");
        job.completionTime = AppUtils.optDate(jsonObject, "completionTime");
        job.priority = AppUtils.optInteger(jsonObject, "priority");
        job.latitude = AppUtils.getJsonDouble(jsonObject, "latitude");
        job.longitude = AppUtils.getJsonDouble(jsonObject, "longitude");
        job.rejected = AppUtils.optBoolean(jsonObject, "rejected");
        job.recurringParentId = AppUtils.optLong(jsonObject, "recurringParentId");
        job.status = AppUtils.optInteger(jsonObject, "status");
        job.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        job.remoteCreationTime = AppUtils.optDate(jsonObject, "createdTime");
        job.remoteModificationTime = AppUtils.optDate(jsonObject, "modifiedTime");
        // A job from the server is marked not temporary; dirty and locallyCreated are left null.
        job.temporary = false;
        return job;
    }

    /**
     * The job as the sync sends it up, under the keys that fromJson reads: its server id once it
     * has one, else its local id as "clientSideId", which the server echoes back; the customer by
     * its server id.
     */
    public JSONObject toJson(Context context) throws JSONException {
        // Only the fields that fromJson reads are sent; favorite, dirty, the local times, the
        // customer copy and the check-in fields stay on the device.
        JSONObject json = new JSONObject();
        if (remoteId != null) {
            json.put("jobId", remoteId);
        } else {
            // Example: a job saved locally as row 42 with no server id goes up as clientSideId 42
            // and no jobId.
            json.put("clientSideId", localId);
        }
        AppUtils.putJsonString(json, "title", title);
        AppUtils.putJsonString(json, "description", description);
        AppUtils.putJsonLong(json, "jobTypeId", jobTypeId);
        AppUtils.putJsonInteger(json, "jobStateId", stateId);
        AppUtils.putJsonLong(json, "employeeId", employeeRemoteId);
        // Prefers the stored server customer id; if that is null but a local customer id exists,
        // CustomerRepository looks up that customer's server id, and with neither the value passed
        // is null. For example, remoteCustomerId null and localCustomerId 7 sends whatever
        // getRemoteIdOf(7) returns.
        AppUtils.putJsonLong(json, "customerId", remoteCustomerId != null ? remoteCustomerId
                : localCustomerId == null ? null : CustomerRepository.getInstance(context).getRemoteIdOf(localCustomerId));
        AppUtils.putJsonDate(json, "startTime", startTime);
        AppUtils.putJsonDate(json, "endTime", endTime);
        AppUtils.putJsonBoolean(json, "completed", completed);
        AppUtils.putJsonDate(json, "completionTime", completionTime);
        AppUtils.putJsonInteger(json, "priority", priority);
        AppUtils.putJsonDouble(json, "latitude", latitude);
        AppUtils.putJsonDouble(json, "longitude", longitude);
        AppUtils.putJsonBoolean(json, "rejected", rejected);
        AppUtils.putJsonLong(json, "recurringParentId", recurringParentId);
        AppUtils.putJsonInteger(json, "status", status);
        AppUtils.putJsonBoolean(json, "deleted", deleted);
        return json;
    }

    /**
     * Writes every field into the given ContentValues, or into a new one when null is passed, and
     * returns it, so a caller can reuse one instance. Keys are the jobs-table column names; a new
     * field must also be read at the matching cursor index in loadFromCursor, or every later
     * column lands in the wrong field.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // With no local id, _id is not put at all, so an insert leaves the row id to the table and
        // an update does not touch it.
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putString(values, "title", title);
        AppUtils.putString(values, "description", description);
        AppUtils.putLong(values, "job_type_id", jobTypeId);
        AppUtils.putInteger(values, "job_state_id", stateId);
        AppUtils.putLong(values, "employee_id", employeeId);
        AppUtils.putLong(values, "local_customer_id", localCustomerId);
        AppUtils.putDate(values, "start_time", startTime);
        AppUtils.putDate(values, "end_time", endTime);
        AppUtils.putBoolean(values, "completed", completed);
        AppUtils.putDate(values, "completion_time", completionTime);
        AppUtils.putInteger(values, "priority", priority);
        AppUtils.putDouble(values, "latitude", latitude);
        AppUtils.putDouble(values, "longitude", longitude);
        AppUtils.putBoolean(values, "favorite", favorite);
        AppUtils.putBoolean(values, "rejected", rejected);
        AppUtils.putLong(values, "recurring_parent_id", recurringParentId);
        AppUtils.putLong(values, "android_event_id", androidEventId);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        AppUtils.putInteger(values, "status", status);
        AppUtils.putLong(values, "employee_remote_id", employeeRemoteId);
        AppUtils.putLong(values, "remote_customer_id", remoteCustomerId);
        AppUtils.putLong(values, "parent_local_job_id", parentLocalJobId);
        AppUtils.putBoolean(values, "follow_up_job", followUpJob);
        AppUtils.putBoolean(values, "locally_created", locallyCreated);
        AppUtils.putDate(values, "remote_creation_time", remoteCreationTime);
        AppUtils.putDate(values, "remote_modification_time", remoteModificationTime);
        AppUtils.putString(values, "customer_name", customerName);
        AppUtils.putString(values, "customer_phone", customerPhone);
        AppUtils.putString(values, "customer_street", customerStreet);
        AppUtils.putString(values, "customer_area", customerArea);
        AppUtils.putString(values, "customer_city", customerCity);
        AppUtils.putString(values, "customer_state", customerState);
        AppUtils.putString(values, "customer_country", customerCountry);
        AppUtils.putString(values, "customer_pincode", customerPincode);
        AppUtils.putString(values, "customer_landmark", customerLandmark);
        AppUtils.putBoolean(values, "customer_details_copied", customerDetailsCopied);
        AppUtils.putBoolean(values, "checked_in", checkedIn);
        AppUtils.putBoolean(values, "auto_check_in", autoCheckIn);
        AppUtils.putDate(values, "check_in_time", checkInTime);
        AppUtils.putLong(values, "check_in_location_id", checkInLocationId);
        AppUtils.putBoolean(values, "check_in_flag", checkInFlag);
        return values;
    }

    /**
     * Fills this job from the current cursor row by column index 0 to 46, in the order
     * toContentValues writes its keys, so the query must select the columns in exactly that order.
     * Nullable numbers, dates and flags check isNull first, so a NULL column gives null rather
     * than zero or false.
     */
    public void loadFromCursor(Cursor cursor, Context context) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        title = cursor.getString(2);
        description = cursor.getString(3);
        jobTypeId = cursor.isNull(4) ? null : cursor.getLong(4);
        stateId = cursor.isNull(5) ? null : cursor.getInt(5);
        employeeId = cursor.isNull(6) ? null : cursor.getLong(6);
        localCustomerId = cursor.isNull(7) ? null : cursor.getLong(7);
        // Dates are stored as text and parsed back by DateUtils2.parseDate, so they must be
        // written in a form that this parser reads.
        startTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        endTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        // Flags are read as text: Boolean.parseBoolean gives true only for "true" in any case, so
        // a stored 1 reads as false, while a NULL column stays null, giving three states.
        completed = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        completionTime = cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11));
        priority = cursor.isNull(12) ? null : cursor.getInt(12);
        latitude = cursor.isNull(13) ? null : cursor.getDouble(13);
        longitude = cursor.isNull(14) ? null : cursor.getDouble(14);
        favorite = cursor.isNull(15) ? null : Boolean.parseBoolean(cursor.getString(15));
        rejected = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));
        recurringParentId = cursor.isNull(17) ? null : cursor.getLong(17);
        androidEventId = cursor.isNull(18) ? null : cursor.getLong(18);
        temporary = cursor.isNull(19) ? null : Boolean.parseBoolean(cursor.getString(19));
        dirty = cursor.isNull(20) ? null : Boolean.parseBoolean(cursor.getString(20));
        deleted = cursor.isNull(21) ? null : Boolean.parseBoolean(cursor.getString(21));
        localCreationTime = cursor.isNull(22) ? null : DateUtils2.parseDate(cursor.getString(22));
        localModificationTime = cursor.isNull(23) ? null : DateUtils2.parseDate(cursor.getString(23));
        status = cursor.isNull(24) ? null : cursor.getInt(24);
        employeeRemoteId = cursor.isNull(25) ? null : cursor.getLong(25);
        remoteCustomerId = cursor.isNull(26) ? null : cursor.getLong(26);
        parentLocalJobId = cursor.isNull(27) ? null : cursor.getLong(27);
        followUpJob = cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28));
        locallyCreated = cursor.isNull(29) ? null : Boolean.parseBoolean(cursor.getString(29));
        remoteCreationTime = cursor.isNull(30) ? null : DateUtils2.parseDate(cursor.getString(30));
        remoteModificationTime = cursor.isNull(31) ? null : DateUtils2.parseDate(cursor.getString(31));
        customerName = cursor.getString(32);
        customerPhone = cursor.getString(33);
        customerStreet = cursor.getString(34);
        customerArea = cursor.getString(35);
        customerCity = cursor.getString(36);
        customerState = cursor.getString(37);
        customerCountry = cursor.getString(38);
        customerPincode = cursor.getString(39);
        customerLandmark = cursor.getString(40);
        customerDetailsCopied = cursor.isNull(41) ? null : Boolean.parseBoolean(cursor.getString(41));
        checkedIn = cursor.isNull(42) ? null : Boolean.parseBoolean(cursor.getString(42));
        autoCheckIn = cursor.isNull(43) ? null : Boolean.parseBoolean(cursor.getString(43));
        checkInTime = cursor.isNull(44) ? null : DateUtils2.parseDate(cursor.getString(44));
        checkInLocationId = cursor.isNull(45) ? null : cursor.getLong(45);
        checkInFlag = cursor.isNull(46) ? null : Boolean.parseBoolean(cursor.getString(46));
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Same value as getLocalId: the local row id.
     */
    public Long getId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getJobTypeId() {
        return jobTypeId;
    }

    /**
     * Narrows the long id to int: 12L gives 12 and null stays null, while an id above
     * Integer.MAX_VALUE would wrap.
     */
    public Integer getTypeId() {
        return jobTypeId == null ? null : jobTypeId.intValue();
    }

    /**
     * Widens back to long, so setTypeId(12) stores 12L; null clears the type.
     */
    public void setTypeId(Integer typeId) {
        this.jobTypeId = typeId == null ? null : typeId.longValue();
    }

    public void setStateId(Integer stateId) {
        this.stateId = stateId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getEmployeeRemoteId() {
        return employeeRemoteId;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    /**
     * Returns the local customer id, not the server one; getRemoteCustomerId gives the server id.
     */
    public Long getCustomerId() {
        return localCustomerId;
    }

    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
    }

    public Long getRemoteCustomerId() {
        return remoteCustomerId;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * getStartTimeFrom returns startTime and getStartTimeTo returns endTime, the two ends of the
     * job's time window.
     */
    public Date getStartTimeFrom() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getStartTimeTo() {
        return endTime;
    }

    public Date getDueDate() {
        return endTime;
    }

    public Date getDueTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Boolean getCompleted() {
        return completed;
    }

    /**
     * Returns the boxed flag, which can be null when it was never set or was stored as NULL;
     * unboxing it in a condition would then throw NullPointerException.
     */
    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public Integer getPriority() {
        return priority;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * The job's own latitude and longitude hold the customer's location, so these setters write
     * the same fields that fromJson fills from latitude and longitude.
     */
    public void setCustomerLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setCustomerLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Boxed and possibly null: fromJson never sets favorite, so a job straight from the server
     * returns null.
     */
    public Boolean isFavorite() {
        return favorite;
    }

    public Boolean getRejected() {
        return rejected;
    }

    /**
     * Same field as getRejected.
     */
    public Boolean isRejected() {
        return rejected;
    }

    public Long getRecurringParentId() {
        return recurringParentId;
    }

    /**
     * Same field as getRecurringParentId.
     */
    public Long getRecurrenceId() {
        return recurringParentId;
    }

    public Long getAndroidEventId() {
        return androidEventId;
    }

    public Boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Stores the inverse: setActive(false) sets deleted to true, and setActive(true) sets it to
     * false.
     */
    public void setActive(boolean active) {
        this.deleted = !active;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Date getLocalModificationTime() {
        return localModificationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public void setParentLocalJobId(Long parentLocalJobId) {
        this.parentLocalJobId = parentLocalJobId;
    }

    /** The job this follow-up job was created from; null for other jobs. */
    public Long getParentLocalJobId() {
        return parentLocalJobId;
    }

    public void setFollowUpJob(Boolean followUpJob) {
        this.followUpJob = followUpJob;
    }

    public void setLocallyCreated(Boolean locallyCreated) {
        this.locallyCreated = locallyCreated;
    }

    /**
     * Writes the same field as setLocallyCreated.
     */
    public void setLocalOnly(Boolean locallyCreated) {
        this.locallyCreated = locallyCreated;
    }

    public Date getRemoteCreationTime() {
        return remoteCreationTime;
    }

    /**
     * Returns the server's modifiedTime as last read by fromJson or from the stored row, not a
     * time this device records.
     */
    public Date getLastSyncTime() {
        return remoteModificationTime;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * Reads the customer copy kept on the job, not the customer record.
     */
    public String getPhoneNumber() {
        return customerPhone;
    }

    /**
     * getAddress and getAddressLine1 both return the street; the area serves as line two.
     */
    public String getAddress() {
        return customerStreet;
    }

    public String getAddressLine1() {
        return customerStreet;
    }

    public void setCustomerStreet(String customerStreet) {
        this.customerStreet = customerStreet;
    }

    public String getArea() {
        return customerArea;
    }

    public String getAddressLine2() {
        return customerArea;
    }

    public void setCustomerArea(String customerArea) {
        this.customerArea = customerArea;
    }

    public String getCity() {
        return customerCity;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public String getState() {
        return customerState;
    }

    public void setCustomerState(String customerState) {
        this.customerState = customerState;
    }

    public String getLocality() {
        return customerCountry;
    }

    public void setCustomerCountry(String customerCountry) {
        this.customerCountry = customerCountry;
    }

    public String getPincode() {
        return customerPincode;
    }

    public void setCustomerPincode(String customerPincode) {
        this.customerPincode = customerPincode;
    }

    public String getLandmark() {
        return customerLandmark;
    }

    public void setCustomerLandmark(String customerLandmark) {
        this.customerLandmark = customerLandmark;
    }

    public void setCustomerDetailsCopied(Boolean customerDetailsCopied) {
        this.customerDetailsCopied = customerDetailsCopied;
    }

    public void setCheckedIn(Boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public void setAutoCheckIn(Boolean autoCheckIn) {
        this.autoCheckIn = autoCheckIn;
    }

    public void setCheckInTime(Date checkInTime) {
        this.checkInTime = checkInTime;
    }

    public void setCheckInLocationId(Long checkInLocationId) {
        this.checkInLocationId = checkInLocationId;
    }

    public void setCheckInFlag(Boolean checkInFlag) {
        this.checkInFlag = checkInFlag;
    }
}
