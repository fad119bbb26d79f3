/*
 * Moves one invitation between server JSON, the invitations table and callers, keeping local and
 * server ids side by side. fromJson fills only the server ids, the text, the times and the deleted
 * flag, and marks the invitation not dirty. The local customer and form ids and the local times
 * stay null until set through setters. getContentValues writes the columns, and load reads them
 * back by position, parsing dates and booleans from text.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * An invitation to a customer visit or meeting, stored in invitations: its title, description and
 * times, the customer and the form it belongs to, each by local and by server id. Columns are
 * read by position in the order of getContentValues.
 */
public class Invitation implements Serializable {
    private Long id;
    private Long remoteId;
    private Long customerId;
    private Long remoteCustomerId;
    private Long formId;
    private Long remoteFormId;
    private String title;
    private String description;
    private Date startTime;
    private Date endTime;
    private Boolean deleted;
    private Boolean dirty;
    private Date localCreationTime;
    private Date localModificationTime;

    /**
     * invitationId fills remoteId, not id, and customerId and formId fill the remote ids, so a
     * parsed invitation has null local ids.
     */
    public static Invitation fromJson(JSONObject jsonObject, Context context) {
        Invitation invitation = new Invitation();
        invitation.remoteId = AppUtils.optLong(jsonObject, "invitationId");
        invitation.remoteCustomerId = AppUtils.optLong(jsonObject, "customerId");
        invitation.remoteFormId = AppUtils.optLong(jsonObject, "formId");
        invitation.title = AppUtils.optString(jsonObject, "title");
        invitation.description = AppUtils.optString(jsonObject, "description");
        invitation.startTime = AppUtils.optDate(jsonObject, "startTime");
        invitation.endTime = AppUtils.optDate(jsonObject, "endTime");
        invitation.deleted = AppUtils.optBoolean(jsonObject, "deleted");
        // A copy just taken from the server starts out not dirty.
        invitation.dirty = false;
        return invitation;
    }

    /**
     * Returns the given ContentValues, or a new one when null. _id is put only for a known id, so
     * an invitation built from the server carries no _id key, and a reused instance keeps an
     * earlier row's _id.
     */
    public ContentValues getContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putLong(values, "remote_customer_id", remoteCustomerId);
        AppUtils.putLong(values, "form_id", formId);
        AppUtils.putLong(values, "remote_form_id", remoteFormId);
        AppUtils.putString(values, "title", title);
        AppUtils.putString(values, "description", description);
        AppUtils.putDate(values, "start_time", startTime);
        AppUtils.putDate(values, "end_time", endTime);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        return values;
    }

    /**
     * Dates are parsed from the column text by DateUtils2.parseDate, so they must be stored in a
     * form it can read back. deleted and dirty are true only for the text true in any case. A null
     * column stays null for every field except title and description, which are taken as the
     * cursor returns them.
     */
    public void load(Cursor cursor, Context context) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        customerId = cursor.isNull(2) ? null : cursor.getLong(2);
        remoteCustomerId = cursor.isNull(3) ? null : cursor.getLong(3);
        formId = cursor.isNull(4) ? null : cursor.getLong(4);
        remoteFormId = cursor.isNull(5) ? null : cursor.getLong(5);
        title = cursor.getString(6);
        description = cursor.getString(7);
        startTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        endTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        deleted = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        dirty = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        localCreationTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        localModificationTime = cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13));
    }

    public Long getId() {
        return id;
    }

    public Long getCustomerId() {
        return customerId;
    }

    /**
     * Sets the local customer id, which fromJson never fills.
     */
    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getRemoteCustomerId() {
        return remoteCustomerId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * deleted and dirty have setters but no getters here, and within this class only
     * getContentValues reads them.
     */
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }
}
