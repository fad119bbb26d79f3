/*
 * Holds one employee-to-company mapping record and converts it between three forms: a server JSON
 * object, a ContentValues row for a local database, and a Cursor row read back from it. fromJson
 * builds a record from the server that carries only its remote id, with the dirty flag cleared.
 * The setters fill in the employee, company, source and load time before the record is written or
 * sent. toJson and toContentValues read those fields, and fromCursor overwrites every field from a
 * row whose columns must come in the fixed order it expects.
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

public class EmployeeMap implements Serializable {

    private Long localId;
    private Long remoteId;
    private Long empId;
    private Long companyId;
    private Integer source;
    private Date mapLoadTime;
    private Date localCreatedTime;
    private Date localModifiedTime;
    private Boolean dirty;

    /**
     * Returns null for a null object. Otherwise only the remote id is taken from the JSON and the
     * record is marked not dirty, so every other field stays null until a setter or fromCursor
     * fills it.
     */
    public static EmployeeMap fromJson(JSONObject json, Context context) {
        EmployeeMap result = null;

        if (json != null) {
            result = new EmployeeMap();
            result.remoteId = AppUtils.getJsonLong(json, "id");
            result.dirty = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed, so one instance can be
     * reused across rows. The local id is not written by this method.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }

        AppUtils.putLong(contentValues, "emp_id", this.empId);

        AppUtils.putLong(contentValues, "company_id", this.companyId);

        AppUtils.putInteger(contentValues, "source", this.source);

        AppUtils.putDate(contentValues, "map_load_time", this.mapLoadTime);

        AppUtils.putDate(contentValues, "local_created_time", this.localCreatedTime);

        AppUtils.putDate(contentValues, "local_modified_time", this.localModifiedTime);

        AppUtils.putBoolean(contentValues, "dirty", this.dirty);

        AppUtils.putLong(contentValues, "remote_id", this.remoteId);

        return contentValues;
    }

    public JSONObject toJson(Context context) {
        JSONObject result = null;
        try {
            result = new JSONObject();
            // The local id is included only while no remote id exists. Once a remote id is set,
            // neither id appears in the object.
            if (this.remoteId == null) {
                result.put("localId", this.localId);
            }

            AppUtils.putJsonLong(result, "empId", this.empId);

            AppUtils.putJsonLong(result, "companyId", this.companyId);

            AppUtils.putJsonInteger(result, "source", this.source);

            AppUtils.putJsonDate(result, "mapLoadTime", this.mapLoadTime);
        } catch (JSONException e) {
            // A JSON failure discards the partly built object, so the caller gets null instead of
            // an incomplete one.
            result = null;
        }

        return result;
    }

    public Long getLocalId() {
        return localId;
    }

    public void fromCursor(Cursor c) {
        this.localId = (c.isNull(0)) ?
                (null) : (c.getLong(0));
        this.empId = (c.isNull(1)) ?
                (null) : (c.getLong(1));
        this.companyId = (c.isNull(2)) ?
                (null) : (c.getLong(2));
        this.source = (c.isNull(3)) ? (null) : (c.getInt(3));
        this.mapLoadTime = (c.isNull(4)) ?
                (null) : (DateUtils2.parseDbDate(c.getString(4)));
        this.localCreatedTime = (c.isNull(5)) ?
                (null) : (DateUtils2.parseDbDate(c.getString(5)));
        this.localModifiedTime = (c.isNull(6)) ?
                (null) : (DateUtils2.parseDbDate(c.getString(6)));
        // The dirty column is read as text: "true" in any letter case gives true, any other text
        // gives false, and SQL NULL stays null.
        this.dirty = (c.isNull(7)) ?
                (null) : (Boolean.parseBoolean(c.getString(7)));
        this.remoteId = (c.isNull(8)) ?
                (null) : (c.getLong(8));
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setMapLoadTime(Date mapLoadTime) {
        this.mapLoadTime = mapLoadTime;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
