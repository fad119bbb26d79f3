/*
 * Moves one work unassignment criteria record between three forms. parse reads it from server
 * JSON, toContentValues turns it into a database row, and load reads it back from a Cursor by
 * fixed column positions. Dates go through AppUtils when written and are parsed from strings with
 * DateUtils when read back.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils;
import in.dorsanex.effortplus.AppUtils;

public class WorkUnassignmentCriteria implements Serializable {

	private Long localId;
	private Long remoteId;
	private Long workSpecId;
	private Long actionSpecId;
	private Long localFormId;
	private Long createdBy;
	private Long modifiedBy;
	private Date createdTime;
	private Date modifiedTime;
	private Long companyId;
	private Integer conjunction;
	private String formSpecUniqueId;

	public static WorkUnassignmentCriteria parse(JSONObject object, Context context) {
		// A null JSON object yields null rather than an empty criteria, so callers must check the
		// result.
		if (object == null) {
			return null;
		}
		WorkUnassignmentCriteria criteria = new WorkUnassignmentCriteria();
		criteria.remoteId = AppUtils.getLong(object, "workUnassignmentCriteriaId");
		criteria.companyId = AppUtils.getLong(object, "companyId");
		criteria.actionSpecId = AppUtils.getLong(object, "workActionSpecId");
		criteria.workSpecId = AppUtils.getLong(object, "workSpecId");
		criteria.createdBy = AppUtils.getLong(object, "createdBy");
		criteria.modifiedBy = AppUtils.getLong(object, "modifiedBy");
		criteria.createdTime = AppUtils.getDate(object, "createdTime");
		criteria.modifiedTime = AppUtils.getDate(object, "modifiedTime");
		criteria.formSpecUniqueId = AppUtils.getString(object, "formSpecUniqueId");
		criteria.conjunction = AppUtils.getInteger(object, "conjunction");
		return criteria;
	}

	public Integer getConjunction() {
		return conjunction;
	}

	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		if (localId != null) {
			// Written only when a local id exists; otherwise the row carries no _id key.
			values.put("_id", localId);
		}
		AppUtils.putLong(values, "remote_id", remoteId);
		AppUtils.putLong(values, "company_id", companyId);
		AppUtils.putLong(values, "work_spec_id", workSpecId);
		AppUtils.putLong(values, "action_spec_id", actionSpecId);
		AppUtils.putLong(values, "created_by", createdBy);
		AppUtils.putLong(values, "modified_by", modifiedBy);
		// Times are stored through AppUtils.putDate. load later reads the column as a string and
		// passes it to DateUtils.parseDate, so the stored form must be one that parseDate accepts.
		AppUtils.putDate(values, "created_time", createdTime);
		AppUtils.putDate(values, "modified_time", modifiedTime);
		AppUtils.putInteger(values, "conjunction", conjunction);
		AppUtils.putString(values, "form_spec_uniqueId", formSpecUniqueId);
		return values;
	}

	public Long getRemoteId() {
		return remoteId;
	}

	public Long getWorkSpecId() {
		return workSpecId;
	}

	public void load(Cursor cursor) {
		// Column positions are fixed: 0 localId, 1 remoteId, 2 companyId, 3 formSpecUniqueId, 4
		// createdBy, 5 modifiedBy, 6 createdTime, 7 modifiedTime, 8 actionSpecId, 9 conjunction
		// and 10 workSpecId. The query's projection must return columns in that order.
		localId = cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0));
		remoteId = cursor.isNull(1) ? null : Long.valueOf(cursor.getLong(1));
		companyId = cursor.isNull(2) ? null : Long.valueOf(cursor.getLong(2));
		workSpecId = cursor.isNull(10) ? null : Long.valueOf(cursor.getLong(10));
		actionSpecId = cursor.isNull(8) ? null : Long.valueOf(cursor.getLong(8));
		conjunction = cursor.isNull(9) ? null : Integer.valueOf(cursor.getInt(9));
		formSpecUniqueId = cursor.isNull(3) ? null : cursor.getString(3);
		createdBy = cursor.isNull(4) ? null : Long.valueOf(cursor.getLong(4));
		modifiedBy = cursor.isNull(5) ? null : Long.valueOf(cursor.getLong(5));
		createdTime = cursor.isNull(6) ? null : DateUtils.parseDate(cursor.getString(6));
		modifiedTime = !cursor.isNull(7) ? DateUtils.parseDate(cursor.getString(7)) : null;
	}

	@Override
	public String toString() {
		return "WorkUnassignmentCriterias{localId=" + localId + ", remoteId=" + remoteId + ", workSpecId="
				+ workSpecId + ", actionSpecId=" + actionSpecId + ", localFormId=" + localFormId + ", createdBy="
				+ createdBy + ", modifiedBy=" + modifiedBy + ", createdTime=" + createdTime + ", modifiedTime="
				+ modifiedTime + ", companyId=" + companyId + ", conjunction=" + conjunction
				+ ", formSpecUniqueId='" + formSpecUniqueId + "'}";
	}

	public void loadFromCursor(Cursor cursor) {
		// Same effect as calling load directly.
		load(cursor);
	}
}
