/*
 * Holds one form record read from a local database row: ids of the form and its spec, the people
 * who filled, modified or were assigned it, lifecycle flags, timestamps and workflow state. The
 * object is filled by readFromCursor, which maps fixed column positions 0 to 38 onto the fields,
 * and is then read through the getters. Every wrapper field may be null when its column is null,
 * and isFormProcessed turns a null flag into false. The class is Serializable, so a filled
 * instance can be passed as a whole.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;

public class AdvancedForm implements Serializable {
	private Long localId;
	private Long remoteId;
	private Long formSpecId;
	private Long filledById;
	private String filledByName;
	private Long modifiedById;
	private String modifiedByName;
	private Long assignedToId;
	private String assignedToName;
	private Boolean deleted;
	private Integer status;
	private Boolean cached;
	private Boolean temporary;
	private Boolean dirty;
	private Boolean treeDirty;
	private Date creationTime;
	private Date modificationTime;
	private Date serverModificationTime;
	private Date localCreationTime;
	private Date localModificationTime;
	private Long remoteLocationId;
	private String formSpecUniqueId;
	private Boolean draft;
	private Boolean validated;
	private String identifier;
	private Boolean favorite;
	private Long cachedForCustomerId;
	private Boolean cancelled;
	private Boolean commited;
	private Boolean inUse;
	private String formSpecTitle;
	private Long workflowId;
	private String workflowName;
	private String workflowStageName;
	private Long workflowStatus;
	private String workflowStatusMessage;
	private Boolean formProcessed;
	private Long workflowIsInGroup;
	private Integer canApprove;

	public Boolean getDraft() {
		return draft;
	}

	public Long getFormSpecId() {
		return formSpecId;
	}

	public String getFormSpecTitle() {
		return formSpecTitle;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Long getLocalId() {
		return localId;
	}

	public Date getModificationTime() {
		return modificationTime;
	}

	public String getModifiedByName() {
		return modifiedByName;
	}

	public Boolean getTreeDirty() {
		return treeDirty;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getWorkflowStageName() {
		return workflowStageName;
	}

	public Long getWorkflowStatus() {
		return workflowStatus;
	}

	public String getWorkflowStatusMessage() {
		return workflowStatusMessage;
	}

	/**
	 * Unboxes the nullable formProcessed flag and treats a missing value as false, so callers can
	 * test it without a null check; a null column 37, for example, yields false.
	 */
	public boolean isFormProcessed() {
		return formProcessed == null ? false : formProcessed;
	}

	/**
	 * Fills every field by column index from the row the cursor is positioned on, so the query
	 * behind the cursor must select its columns in exactly this order, 0 to 38. Numeric, boolean
	 * and date columns are guarded with isNull, so a null column becomes a null field rather than
	 * 0 or false, while plain string columns are taken as getString returns them.
	 */
	public void readFromCursor(Cursor cursor, Context context) {
		this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
		this.remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
		this.formSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
		this.filledById = cursor.isNull(3) ? null : cursor.getLong(3);
		this.filledByName = cursor.getString(4);
		this.modifiedById = cursor.isNull(5) ? null : cursor.getLong(5);
		this.modifiedByName = cursor.getString(6);
		this.assignedToId = cursor.isNull(7) ? null : cursor.getLong(7);
		this.assignedToName = cursor.getString(8);
		// Flags are stored as text and passed to Boolean.parseBoolean, which gives true only for
		// the text true in any letter case; a stored TRUE yields true, but a stored 1 yields
		// false.
		this.deleted = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
		this.status = cursor.isNull(10) ? null : cursor.getInt(10);
		this.cached = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
		this.temporary = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
		this.dirty = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
		this.treeDirty = cursor.isNull(14) ? null : Boolean.parseBoolean(cursor.getString(14));
		// Dates are stored as strings and converted with DateUtils2.parseDate only when the column
		// is non-null.
		this.creationTime = cursor.isNull(15) ? null : DateUtils2.parseDate(cursor.getString(15));
		this.modificationTime = cursor.isNull(16) ? null : DateUtils2.parseDate(cursor.getString(16));
		this.localCreationTime = cursor.isNull(17) ? null : DateUtils2.parseDate(cursor.getString(17));
		this.localModificationTime = cursor.isNull(18) ? null : DateUtils2.parseDate(cursor.getString(18));
		// serverModificationTime comes from column 29, so here the index order differs from the
		// field order; column 19 is remoteLocationId on the next line.
		this.serverModificationTime = cursor.isNull(29) ? null : DateUtils2.parseDate(cursor.getString(29));
		this.remoteLocationId = cursor.isNull(19) ? null : cursor.getLong(19);
		this.formSpecUniqueId = cursor.getString(20);
		this.draft = cursor.isNull(21) ? null : Boolean.parseBoolean(cursor.getString(21));
		this.validated = cursor.isNull(22) ? null : Boolean.parseBoolean(cursor.getString(22));
		this.identifier = cursor.isNull(23) ? null : cursor.getString(23);
		this.favorite = cursor.isNull(24) ? null : Boolean.parseBoolean(cursor.getString(24));
		this.cachedForCustomerId = cursor.isNull(25) ? null : cursor.getLong(25);
		this.cancelled = cursor.isNull(26) ? null : Boolean.parseBoolean(cursor.getString(26));
		this.commited = cursor.isNull(27) ? null : Boolean.parseBoolean(cursor.getString(27));
		this.inUse = cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28));
		// formSpecTitle and the workflow columns 30 to 36 come after the server modification time
		// at 29, so any change to the query must keep all of these positions.
		this.formSpecTitle = cursor.getString(30);
		this.workflowId = cursor.isNull(31) ? null : cursor.getLong(31);
		this.workflowName = cursor.getString(32);
		this.workflowStatus = cursor.isNull(33) ? null : cursor.getLong(33);
		this.workflowStatusMessage = cursor.getString(34);
		this.workflowStageName = cursor.getString(35);
		this.workflowIsInGroup = cursor.isNull(36) ? null : cursor.getLong(36);
		this.formProcessed = cursor.isNull(37) ? null : Boolean.parseBoolean(cursor.getString(37));
		this.canApprove = cursor.isNull(38) ? null : cursor.getInt(38);
	}

	/**
	 * Lists every field for logging, with string fields wrapped in single quotes.
	 */
	@Override
	public String toString() {
		return "AdvancedForm{" + "localId=" + localId + ", remoteId=" + remoteId + ", formSpecId=" + formSpecId + ", filledById=" + filledById + ", filledByName='" + filledByName + '\'' + ", modifiedById=" + modifiedById + ", modifiedByName='" + modifiedByName + '\'' + ", assignedToId=" + assignedToId + ", assignedToName='" + assignedToName + '\'' + ", deleted=" + deleted + ", status=" + status + ", cached=" + cached + ", temporary=" + temporary + ", dirty=" + dirty + ", treeDirty=" + treeDirty + ", creationTime=" + creationTime + ", modificationTime=" + modificationTime + ", serverModificationTime=" + serverModificationTime + ", localCreationTime=" + localCreationTime + ", localModificationTime=" + localModificationTime + ", remoteLocationId=" + remoteLocationId + ", formSpecUniqueId='" + formSpecUniqueId + '\'' + ", draft=" + draft + ", validated=" + validated + ", identifier='" + identifier + '\'' + ", favorite=" + favorite + ", cachedForCustomerId=" + cachedForCustomerId + ", cancelled=" + cancelled + ", commited=" + commited + ", inUse=" + inUse + ", formSpecTitle='" + formSpecTitle + '\'' + ", workflowId=" + workflowId + ", workflowName='" + workflowName + '\'' + ", workflowStageName='" + workflowStageName + '\'' + ", workflowStatus=" + workflowStatus + ", workflowStatusMessage='" + workflowStatusMessage + '\'' + ", workflowIsInGroup=" + workflowIsInGroup + ", formProcessed=" + formProcessed + ", canApprove=" + canApprove + '}';
	}
}
