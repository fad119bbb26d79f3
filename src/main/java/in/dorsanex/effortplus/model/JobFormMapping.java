/*
 * Holds one link between a job and a form. Each side is known by a local database id and, once the
 * server has assigned one, by a remote id; the link may also name a parent job. fromJson builds
 * the link from a server payload. toContentValues writes only the local ids, the dirty flag and
 * the creation time. readCursor loads a row back and resolves the remote job, form and parent ids
 * through JobsDao and FormRepository. toJson sends each reference by its remote id when known and
 * by its local client id otherwise, and linkJob re-points an existing link at another job.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.JobsDao;

public class JobFormMapping implements Serializable {

	private Long localId;
	private Long remoteId;
	private Long localJobId;
	private Long remoteJobId;
	private Long localFormId;
	private Long remoteFormId;
	private Long localParentJobId;
	private Long remoteParentJobId;
	private Boolean dirty;
	private Date localCreationTime;

	public static JobFormMapping fromJson(JSONObject json, Context context) {
		JobFormMapping jobFormMapping = new JobFormMapping();
		jobFormMapping.setLocalId(AppUtils.getLong(json, "clientJobFormMappingId"));
		jobFormMapping.setRemoteId(AppUtils.getLong(json, "jobFormMappingId"));
		jobFormMapping.setLocalJobId(AppUtils.getLong(json, "clientJobId"));
		// The remote job, form and parent ids are assigned directly because they have no setters.
		// toContentValues never writes them, so after a database round trip they come only from
		// the lookups in readCursor.
		jobFormMapping.remoteJobId = AppUtils.getLong(json, "jobId");
		jobFormMapping.setLocalFormId(AppUtils.getLong(json, "clientFormId"));
		jobFormMapping.remoteFormId = AppUtils.getLong(json, "formId");
		jobFormMapping.setLocalParentJobId(AppUtils.getLong(json, "clientJobParentId"));
		jobFormMapping.remoteParentJobId = AppUtils.getLong(json, "parentJobId");
		// A link built from a server payload starts out not dirty; creation time is left unset
		// here.
		jobFormMapping.setDirty(false);
		return jobFormMapping;
	}

	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		// _ID is put only when a local id exists, so a link without one leaves that column out of
		// the values.
		if (localId != null) {
			values.put(BaseColumns._ID, localId);
		}

		AppUtils.putLong(values, "remote_id", remoteId);
		AppUtils.putLong(values, "local_job_id", localJobId);
		AppUtils.putLong(values, "local_form_id", localFormId);
		AppUtils.putLong(values, "local_parent_job_id", localParentJobId);
		AppUtils.putBoolean(values, "dirty", dirty);
		AppUtils.putDate(values, "local_creation_time", localCreationTime);
		return values;
	}

	public JSONObject toJson(Context context) {
		JSONObject obj = new JSONObject();
		try {
			// The link's own id is sent as jobFormMappingId once the server has one, else as
			// clientJobFormMappingId; for example, localId 12 with remoteId null gives
			// {"clientJobFormMappingId":12}.
			if (remoteId == null) {
				obj.put("clientJobFormMappingId", localId);
			} else {
				obj.put("jobFormMappingId", remoteId);
			}
			// Job, form and parent references each follow one rule: send the remote id under the
			// server key when known, and otherwise the local id under the client key.
			if (remoteJobId != null) {
				obj.put("jobId", remoteJobId);
			} else {
				AppUtils.putJsonLong(obj, "clientJobId", localJobId);
			}
			if (remoteFormId != null) {
				obj.put("formId", remoteFormId);
			} else {
				AppUtils.putJsonLong(obj, "clientFormId", localFormId);
			}
			if(remoteParentJobId != null) {
                obj.put("parentJobId", remoteParentJobId);
            } else {
                AppUtils.putJsonLong(obj, "clientJobParentId", localParentJobId);
            }
		} catch (JSONException e) {
			return null;
		}

		return obj;
	}

	public Long getLocalFormId() {
		return localFormId;
	}

	public Long getLocalId() {
		return localId;
	}

	public Long getLocalJobId() {
		return localJobId;
	}

	public Long getRemoteFormId() {
		return remoteFormId;
	}

	public Long getRemoteId() {
		return remoteId;
	}

	public Long getRemoteJobId() {
		return remoteJobId;
	}

	/**
	 * Loads this mapping from a row in column order: id, remote id, local job id, local form id,
	 * local parent job id, creation time, dirty. Dirty and creation time are both read
	 * as text.
	 */
	public void readCursor(Cursor cursor, Context context) {
		// i counts the null checks and stays equal to the literal index read on the same line, so
		// both must change together if the column order changes.
		int i = 0;
		localId = cursor.isNull(i++) ? null : cursor.getLong(0);
		remoteId = cursor.isNull(i++) ? null : cursor.getLong(1);

		// Remote ids are resolved from the local job and form ids
		localJobId = cursor.isNull(i++) ? null : cursor.getLong(2);
		// Each non-null local id costs one remote-id lookup through JobsDao or FormRepository. A
		// null local id skips the lookup and leaves the remote id as it was, which is null on a
		// fresh object.
		JobsDao jobsDao = JobsDao.getInstance(context);
		if (localJobId != null) {
			remoteJobId = jobsDao.getRemoteId(localJobId);
		}

		localFormId = cursor.isNull(i++) ? null : cursor.getLong(3);
		FormRepository formRepository = FormRepository.getInstance(context);
		if (localFormId != null) {
			remoteFormId = formRepository.getRemoteId(localFormId);
		}

		// Boolean.parseBoolean gives true only for the text "true" in any case, so any other
		// stored text reads as false.
		dirty = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));

		localParentJobId = cursor.isNull(i++) ? null : cursor.getLong(4);
		if (localParentJobId != null) {
			remoteParentJobId = jobsDao.getRemoteId(localParentJobId);
		}

		// The creation time is stored as text and parsed back with DateUtils2.parseDate.
		localCreationTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
	}

	/**
	 * Sets the new local job id and copies the parent job and form ids from the original job; the
	 * remote job id field keeps its earlier value.
	 */
	public void linkJob(JobHistory originalJob, long newLocalJobId, long newRemoteJobId) {
		this.localJobId = newLocalJobId;
		this.localParentJobId = originalJob.getLocalParentJobId();
		this.localFormId = originalJob.getLocalFormId();
	}

	public void setDirty(Boolean dirty) {
		this.dirty = dirty;
	}

	public void setLocalCreationTime(Date localCreationTime) {
		this.localCreationTime = localCreationTime;
	}

	public void setLocalFormId(Long localFormId) {
		this.localFormId = localFormId;
	}

	public void setLocalId(Long localId) {
		this.localId = localId;
	}

	public void setLocalJobId(Long localJobId) {
		this.localJobId = localJobId;
	}

	public void setLocalParentJobId(Long localParentJobId) {
		this.localParentJobId = localParentJobId;
	}

	public void setRemoteId(Long remoteId) {
		this.remoteId = remoteId;
	}

	@Override
	public String toString() {
		return "JobFormMapping [localId=" + localId + ", remoteId=" + remoteId + ", localJobId=" + localJobId + ", remoteJobId=" + remoteJobId + ", localFormId="
				+ localFormId + ", remoteFormId=" + remoteFormId + ", localParentJobId=" + localParentJobId + ", remoteParentJobId=" + remoteParentJobId + ", dirty="
				+ dirty + ", localCreationTime=" + localCreationTime + "]";
	}
}
