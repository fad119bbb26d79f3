/*
 * Holds the settings of one work spec and moves them between three forms: a server JSON object, an
 * SQLite row read through a Cursor, and ContentValues for writing that row back. fromJson starts
 * from the copy the repository already holds under the same id, when there is one, so fields the
 * JSON does not set keep their stored values. readFromCursor, and load through it, fills the
 * persisted fields from fixed column positions, and toContentValues writes them under named column
 * keys. For several flags, such as enableWorkClone, captureLocation and
 * canRejectWorkActionInvitations, a null JSON value and a NULL column give the same default, so a
 * spec fresh from the server and one reloaded from the database agree.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.SyncResponseDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import java.text.ParseException;
import lombok.SneakyThrows;

/**
 * Serializable, so every non-transient field, the Date values included, travels with a serialized
 * instance; any new field must itself be serializable or marked transient.
 */
public class WorkSpec implements Serializable {
	/**
	 * Comes from the JSON workSpecId and maps to the _id column; fromJson looks it up to find the
	 * stored copy before setting anything else.
	 */
	private Long id;
	private String name;
	private String description;
	private Long companyId;
	private Long createdBy;
	private Long modifiedBy;
	private String formSpecUniqueId;
	private Boolean deleted;
	private Date createdTime;
	private Date modifiedTime;
	/**
	 * The JSON never carries this value; it comes only from column 8 or setVisible, so fromJson
	 * keeps whatever the stored copy had.
	 */
	private Boolean visible;
	/**
	 * Set only through setUnSyncedWorksCount or setDirtyWorkCount; fromJson, readFromCursor and
	 * toContentValues never touch it.
	 */
	private int unSyncedWorksCount;
	private String layoutTemplate;
	private Boolean removeBlankLines;

	private Boolean captureRejectionReasons;
	private String rejectionFormSpecUniqueId;

	private Boolean workSharing;

	private Boolean enableAssignActions;
	/**
	 * Filled from the JSON modifiedTime key, not into modifiedTime.
	 */
	private Date serverModificationTime;

	private Boolean canRejectWork;
	private Boolean visibleOnlyManagerWorks;
	/**
	 * Comma-joined employee ids, for example "12,34", built by fromJson and stored as one text
	 * column.
	 */
	private String eligibleEmployeeIds;
	private Boolean globalSearch;
	private Boolean allowingWorkCreatorToPerformActions;
	private Boolean deleteOnEndTimeComplete;
	private Boolean cleanOnWorkComplete;
	private Boolean cleanUpNotActionableWorks;
	private Boolean canModifyWork;
	private Boolean restrictHierarchyToPerformActions;
	/**
	 * Derived rather than read from the JSON: fromJson sets it to true when
	 * cleanUpNotActionableWorks is true and otherwise leaves it unchanged.
	 */
	private Boolean showOnlyActionable;
	private Boolean allowWorkCreationFromMobile;
	/**
	 * Primitive, so it is false, never null, until set.
	 */
	private boolean isOnlineWork;
	private boolean endTimeDurationEnabled;
	private Long endTimeDuration;
	private Boolean enableAssigmentService;
	private int limitForWorkAssignMentService;
	private int maxWorksForAcceptence;
	private Boolean workCheckInFormEnabled;
	private Boolean workCheckInEnabled;
	private String checkInFormSpecUniqueId;
	private Boolean allowingWorkOwnerToPerformActions;
	private int mobileViewForActionDisplay;
	private Long assignmentType;
	private Boolean enableWorkClone;
	private Boolean workActionFlowMandatory;
	private Boolean workTreeStructureEnabled;

	private Boolean autoComplete;
	private String autoCompleteFieldSpecUniqueId;
	private String notificationContent;
	private int defaultWorkSort;
	private Boolean captureLocation;
	private Boolean enableWebPrintOnMobile;
	/**
	 * Unlike the other flags, defaults to true when the JSON value or the column is null.
	 */
	private Boolean canRejectWorkActionInvitations;

	@SneakyThrows(ParseException.class)
	public static WorkSpec fromJson(JSONObject jsonObject, Context context) throws JSONException {
		WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(context);
		Long id = AppUtils.getLongOrNull(jsonObject, "workSpecId");
		// Reusing the stored object means that values the JSON never supplies, such as visible and
		// unSyncedWorksCount, and values this method only sets conditionally keep what the stored
		// spec had instead of resetting.
		WorkSpec workSpec = workSpecRepository.getWorkSpec(id);
		if (workSpec == null) {
			workSpec = new WorkSpec();
		}
		workSpec.id = id;
		workSpec.name = AppUtils.getStringOrNull(jsonObject, "workSpecTitle");
		workSpec.description = AppUtils.getStringOrNull(jsonObject, "workSpecDescription");
		workSpec.createdBy = AppUtils.getLongOrNull(jsonObject, "createdBy");
		workSpec.modifiedBy = AppUtils.getLongOrNull(jsonObject, "modifiedBy");
		workSpec.companyId = AppUtils.getLongOrNull(jsonObject, "companyId");
		workSpec.formSpecUniqueId = AppUtils.getStringOrNull(jsonObject, "formSpecUniqueId");
		workSpec.deleted = AppUtils.getBooleanOrNull(jsonObject, "deleted");
		workSpec.removeBlankLines = AppUtils.getBooleanOrNull(jsonObject, "removeBlankLines");

		// The JSON key mobileLayout feeds layoutTemplate and the layout_template column.
		workSpec.layoutTemplate = AppUtils.getStringOrNull(jsonObject, "mobileLayout");

		workSpec.captureRejectionReasons = AppUtils.getBooleanOrNull(jsonObject,
				"captureRejectionReasons");
		workSpec.rejectionFormSpecUniqueId = AppUtils.getStringOrNull(jsonObject,
				"rejectionFormSpecUniqueId");

		workSpec.workSharing = AppUtils.getBooleanOrNull(jsonObject, "workSharing");

		workSpec.workCheckInEnabled = AppUtils.getBooleanOrNull(jsonObject, "enableWorkCheckIn");

		workSpec.allowingWorkOwnerToPerformActions = AppUtils
				.getBooleanOrNull(jsonObject, "enableWorkOwnerToPerformActions");

		workSpec.enableAssignActions = AppUtils.getBooleanOrNull(jsonObject, "enableAssignActions");

		workSpec.workCheckInFormEnabled = AppUtils.getBooleanOrNull(jsonObject,
				"enableCheckInFormSubmission");

		workSpec.checkInFormSpecUniqueId = AppUtils.getStringOrNull(jsonObject, "checkInFormSpecUniqueId");

		workSpec.autoComplete = AppUtils.getBooleanOrNull(jsonObject, "autoComplete");

		workSpec.autoCompleteFieldSpecUniqueId = AppUtils.getStringOrNull(jsonObject, "autoCompleteFieldSpecUniqueId");

		// isNull is true both for a missing key and for JSON null; in either case the previous
		// serverModificationTime is kept.
		if (!jsonObject.isNull("modifiedTime")) {
			workSpec.serverModificationTime = DateParser.parse(jsonObject.getString("modifiedTime"));
		}
		workSpec.canRejectWork = AppUtils.getBooleanOrNull(jsonObject, "canRejectWork");

		workSpec.visibleOnlyManagerWorks = AppUtils.getBooleanOrNull(jsonObject, "visibleOnlyManagerWorks");

		workSpec.allowingWorkCreatorToPerformActions = AppUtils.getBooleanOrNull(jsonObject, "enableWorkCreatorToPerformActions");

		SyncResponseDao.getInstance(context);

		// Each entry is read with getLong, so a non-numeric entry throws JSONException. For [12,
		// 34] the field becomes "12,34"; a missing or empty array leaves the field as it was
		// instead of clearing it.
		JSONArray jsonArray = AppUtils.getJsonArray(jsonObject, "eligibleEmployeeIdsForWorkSync");
		ArrayList<Object> employeeIds = new ArrayList<>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				employeeIds.add(jsonArray.getLong(i));
			}
		}
		if (employeeIds.size() > 0) {
			workSpec.eligibleEmployeeIds = TextUtils.join(",", employeeIds);
		}
		workSpec.globalSearch = AppUtils.getBooleanOrNull(jsonObject, "globalSearch");
		workSpec.deleteOnEndTimeComplete = AppUtils.getBooleanOrNull(jsonObject, "deleteOnEndTimeComplete");
		workSpec.cleanOnWorkComplete = AppUtils.getBooleanOrNull(jsonObject, "cleanOnWorkComplete");

		workSpec.cleanUpNotActionableWorks = AppUtils.getBooleanOrNull(jsonObject, "cleanUpNotActionableWorks");
		// Null-safe test: only an explicit true turns showOnlyActionable on, and false or null
		// never turns it off, so a value loaded from the store or set through
		// setShowOnlyActionable survives.
		if (workSpec.cleanUpNotActionableWorks != null && workSpec.cleanUpNotActionableWorks) {
			workSpec.showOnlyActionable = true;
		}

		workSpec.canModifyWork = AppUtils.getBooleanOrNull(jsonObject, "canModifyWork");
		workSpec.restrictHierarchyToPerformActions = AppUtils.getBooleanOrNull(jsonObject, "restrictHierarchyToPerformActions");
		// The isNull guard gives this flag a definite false when the key is missing or null,
		// instead of relying on what getBooleanOrNull returns.
		if (jsonObject.isNull("allowWorkCreationFromMobile")) {
			workSpec.allowWorkCreationFromMobile = false;
		} else {
			workSpec.allowWorkCreationFromMobile = AppUtils.getBooleanOrNull(jsonObject, "allowWorkCreationFromMobile");
		}
		if (jsonObject.isNull("onlineWork")) {
			workSpec.isOnlineWork = false;
		} else {
			workSpec.isOnlineWork = AppUtils.getBooleanOrNull(jsonObject, "onlineWork");
		}
		// getBooleanOrDefault supplies the false default itself, so no isNull guard is needed
		// here.
		workSpec.endTimeDurationEnabled = AppUtils.getBooleanOrDefault(jsonObject, "enableEndTimeDurationCheck", false);
		workSpec.endTimeDuration = AppUtils.getLongOrNull(jsonObject, "workEndTimeDuration");
		if (jsonObject.isNull("enableAssigmentService")) {
			workSpec.enableAssigmentService = false;
		} else {
			workSpec.enableAssigmentService = AppUtils.getBooleanOrNull(jsonObject, "enableAssigmentService");
		}
		// The integer settings here and below fall back to 0 when absent; AppUtils.getInt is
		// reached only when a value is present.
		if (jsonObject.isNull("limitForWorkAssignMentService")) {
			workSpec.limitForWorkAssignMentService = 0;
		} else {
			workSpec.limitForWorkAssignMentService = AppUtils.getInt(jsonObject, "limitForWorkAssignMentService");
		}

		if (jsonObject.isNull("maxWorksForAcceptence")) {
			workSpec.maxWorksForAcceptence = 0;
		} else {
			workSpec.maxWorksForAcceptence = AppUtils.getInt(jsonObject, "maxWorksForAcceptence");
		}
		if (jsonObject.isNull("mobileViewForActionDisplay")) {
			workSpec.mobileViewForActionDisplay = 0;
		} else {
			workSpec.mobileViewForActionDisplay = AppUtils.getInt(jsonObject, "mobileViewForActionDisplay");
		}
		// Stays a Long and can be null after fromJson, whereas readFromCursor always gives it a
		// value.
		workSpec.assignmentType = AppUtils.getLongOrNull(jsonObject, "assignmentType");
		if (jsonObject.isNull("enableWorkClone")) {
			workSpec.enableWorkClone = false;
		} else {
			workSpec.enableWorkClone = AppUtils.getBooleanOrNull(jsonObject, "enableWorkClone");
		}
		workSpec.workActionFlowMandatory = AppUtils.getBooleanOrNull(jsonObject, "workActionFlowMandatory");
		workSpec.workTreeStructureEnabled = AppUtils.getBooleanOrNull(jsonObject, "workTreeStructureEnabled");
		workSpec.notificationContent = AppUtils.getStringOrNull(jsonObject, "notificationContent");

		if (jsonObject.isNull("defaultWorkSortInMobile")) {
			workSpec.defaultWorkSort = 0;
		} else {
			workSpec.defaultWorkSort = AppUtils.getInt(jsonObject, "defaultWorkSortInMobile");
		}

		if (jsonObject.isNull("enableWorkLocationCapture")) {
			workSpec.captureLocation = false;
		} else {
			workSpec.captureLocation = AppUtils.getBooleanOrNull(jsonObject, "enableWorkLocationCapture");
		}

		if (jsonObject.isNull("enableWebPrintOnMobile")) {
			workSpec.enableWebPrintOnMobile = false;
		} else {
			workSpec.enableWebPrintOnMobile = AppUtils.getBooleanOrNull(jsonObject, "enableWebPrintOnMobile");
		}

		// The only JSON default of true; readFromCursor mirrors it by reading a NULL column 49 as
		// true.
		if (jsonObject.isNull("canRejectWorkActionInvitations")) {
			workSpec.canRejectWorkActionInvitations = true;
		} else {
			workSpec.canRejectWorkActionInvitations = AppUtils.getBooleanOrNull(jsonObject, "canRejectWorkActionInvitations");
		}

		return workSpec;
	}

	public Boolean getRestrictHierarchyToPerformActions() {
		return restrictHierarchyToPerformActions;
	}

	public Date getServerModificationTime() {
		return serverModificationTime;
	}

	public int getUnSyncedWorksCount() {
		return unSyncedWorksCount;
	}

	public Boolean getVisible() {
		return visible;
	}

	public Boolean getWorkCheckInEnabled() {
		return workCheckInEnabled;
	}

	public Boolean getWorkCheckInFormEnabled() {
		return workCheckInFormEnabled;
	}

	/**
	 * Unboxes enableAssigmentService to a primitive.
	 */
	public boolean isEnableAssigmentService() {
		return enableAssigmentService;
	}

	/**
	 * Reads by fixed column index, so the query's column order must match these positions exactly;
	 * columns 4 to 7 are not read in field order. Flags are stored as text and go through
	 * Boolean.parseBoolean, which gives true only for "true" in any letter case, so any other text
	 * reads as false.
	 */
	public void readFromCursor(Cursor cursor) {
		this.id = cursor.isNull(0) ? null : cursor.getLong(0);
		this.name = cursor.getString(1);
		this.description = cursor.getString(2);
		// companyId, createdBy, modifiedBy, endTimeDuration and assignmentType use getLong with no
		// isNull check, so they are boxed from a primitive and are never null after loading,
		// unlike id.
		this.companyId = cursor.getLong(3);
		this.createdBy = cursor.getLong(6);
		this.modifiedBy = cursor.getLong(7);
		this.formSpecUniqueId = cursor.getString(4);
		// Flags here follow one of three NULL rules: null stays null (as here), null becomes false
		// (for example columns 14 to 16), or, for column 49 only, null becomes true.
		this.deleted = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));

		this.visible = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));

		this.layoutTemplate = cursor.getString(9);

		this.removeBlankLines = cursor.isNull(10) ? null : Boolean
				.parseBoolean(cursor.getString(10));

		this.captureRejectionReasons = cursor.isNull(11) ? null : Boolean
				.parseBoolean(cursor.getString(11));

		this.rejectionFormSpecUniqueId = cursor.getString(12);

		this.workSharing = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor
				.getString(13));

		this.workCheckInEnabled = cursor.isNull(14) ? false : Boolean
				.parseBoolean(cursor.getString(14));

		this.allowingWorkOwnerToPerformActions = cursor.isNull(15) ? false : Boolean
				.parseBoolean(cursor.getString(15));

		this.enableAssignActions = cursor.isNull(16) ? false : Boolean
				.parseBoolean(cursor.getString(16));
		// Stored as text and parsed with DateUtils2, while fromJson uses DateParser; the text that
		// AppUtils.putDate writes has to be something DateUtils2 can parse for a round trip to
		// work.
		this.serverModificationTime = cursor.isNull(17) ? null : DateUtils2.parseDate(cursor.getString(17));
		this.canRejectWork = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));

		this.visibleOnlyManagerWorks = cursor.isNull(19) ? null : Boolean.parseBoolean(cursor.getString(19));

		this.eligibleEmployeeIds = cursor.getString(20);
		this.globalSearch = cursor.isNull(21) ? null : Boolean.parseBoolean(cursor.getString(21));
		this.allowingWorkCreatorToPerformActions = cursor.isNull(22) ? false : Boolean.parseBoolean(cursor.getString(22));
		this.deleteOnEndTimeComplete = cursor.isNull(23) ? null : Boolean.parseBoolean(cursor.getString(23));
		this.cleanOnWorkComplete = cursor.isNull(24) ? null : Boolean.parseBoolean(cursor.getString(24));
		this.canModifyWork = cursor.isNull(25) ? null : Boolean.parseBoolean(cursor.getString(25));
		this.cleanUpNotActionableWorks = cursor.isNull(26) ? null : Boolean.parseBoolean(cursor.getString(26));
		this.restrictHierarchyToPerformActions = cursor.isNull(27) ? null : Boolean.parseBoolean(cursor.getString(27));
		this.showOnlyActionable = cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28));
		// Unlike fromJson, a NULL column leaves this null rather than false.
		this.allowWorkCreationFromMobile = cursor.isNull(29) ? null : Boolean.parseBoolean(cursor.getString(29));
		this.isOnlineWork = cursor.isNull(30) ? false : Boolean.parseBoolean(cursor.getString(30));
		this.endTimeDurationEnabled = cursor.isNull(31) ? false : Boolean.parseBoolean(cursor.getString(31));
		this.endTimeDuration = cursor.getLong(32);
		this.enableAssigmentService = cursor.isNull(33) ? false : Boolean.parseBoolean(cursor.getString(33));
		this.limitForWorkAssignMentService = cursor.getInt(34);
		this.maxWorksForAcceptence = cursor.getInt(35);
		this.workCheckInFormEnabled = cursor.isNull(36) ? false : Boolean.parseBoolean(cursor.getString(36));
		this.checkInFormSpecUniqueId = cursor.getString(37);
		this.mobileViewForActionDisplay = cursor.getInt(38);
		// The form !isNull && parse means the same as the ternary form used elsewhere with a false
		// default.
		this.enableWorkClone = !cursor.isNull(39) && Boolean.parseBoolean(cursor.getString(39));
		this.assignmentType = cursor.getLong(40);
		this.workActionFlowMandatory = (cursor.isNull(41) ? null : Boolean.parseBoolean(cursor.getString(41)));
		this.workTreeStructureEnabled = (cursor.isNull(42) ? null : Boolean.parseBoolean(cursor.getString(42)));
		this.autoComplete = (cursor.isNull(43) ? null : Boolean.parseBoolean(cursor.getString(43)));
		this.autoCompleteFieldSpecUniqueId = cursor.isNull(44) ? null : cursor.getString(44);
		this.notificationContent = cursor.isNull(45) ? null : cursor.getString(45);
		// Guarded so NULL reads as 0, matching fromJson; columns 34, 35 and 38 use getInt with no
		// guard.
		this.defaultWorkSort = cursor.isNull(46) ? 0 : cursor.getInt(46);
		this.captureLocation = cursor.isNull(47) ? false : Boolean.parseBoolean(cursor.getString(47));
		this.enableWebPrintOnMobile = !cursor.isNull(48) && Boolean.parseBoolean(cursor.getString(48));
		// The form isNull || parse gives true for NULL, matching the fromJson default.
		this.canRejectWorkActionInvitations = cursor.isNull(49) || Boolean.parseBoolean(cursor.getString(49));
	}

	public void setShowOnlyActionable(Boolean showOnlyActionable) {
		this.showOnlyActionable = showOnlyActionable;
	}

	public void setUnSyncedWorksCount(int unSyncedWorksCount) {
		this.unSyncedWorksCount = unSyncedWorksCount;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	/**
	 * Maps null to false; getRestrictHierarchyToPerformActions returns the raw value, null
	 * included.
	 */
	public boolean isRestrictHierarchyToPerformActions() {
		return this.restrictHierarchyToPerformActions == null ? false : this.restrictHierarchyToPerformActions;
	}

	/**
	 * Null, the state before any true value is seen, counts as false.
	 */
	public boolean isShowOnlyActionable() {
		return this.showOnlyActionable == null ? false : this.showOnlyActionable;
	}

	public Boolean getAllowWorkCreationFromMobile() {
		return allowWorkCreationFromMobile;
	}

	public Boolean getAllowingWorkCreatorToPerformActions() {
		return allowingWorkCreatorToPerformActions;
	}

	public Boolean getAllowingWorkOwnerToPerformActions() {
		return allowingWorkOwnerToPerformActions;
	}

	public Long getAssignmentType() {
		return assignmentType;
	}

	public Boolean getCaptureRejectionReasons() {
		return captureRejectionReasons;
	}

	public String getCheckInFormSpecUniqueId() {
		return checkInFormSpecUniqueId;
	}

	public Boolean getCleanOnWorkComplete() {
		return cleanOnWorkComplete;
	}

	public Boolean getCleanUpNotActionableWorks() {
		return cleanUpNotActionableWorks;
	}

	/**
	 * Fills the given ContentValues, or a new one when null, and returns it, so one instance can
	 * be reused across rows; put overwrites keys of the same name and leaves other keys alone.
	 * Keys are column names, which differ from the JSON keys, for example canModifyWork goes to
	 * can_modify_work_when_same_unique_key_exists.
	 */
	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		// unSyncedWorksCount is not among these values, so it is not written with the row.
		AppUtils.putLong(values, "_id", id);
		AppUtils.putString(values, "name", name);
		AppUtils.putString(values, "description", description);
		AppUtils.putLong(values, "company_id", companyId);
		AppUtils.putLong(values, "created_by", createdBy);
		AppUtils.putLong(values, "modified_by", modifiedBy);
		AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
		AppUtils.putBoolean(values, "deleted", deleted);
		AppUtils.putBoolean(values, "visible", visible);
		AppUtils.putString(values, "layout_template", layoutTemplate);
		AppUtils.putBoolean(values, "remove_blank_lines", removeBlankLines);
		AppUtils.putBoolean(values, "capture_rejection_reasons",
				captureRejectionReasons);
		AppUtils.putString(values, "rejection_form_spec_unique_id",
				rejectionFormSpecUniqueId);
		AppUtils.putBoolean(values, "work_sharing", workSharing);
		AppUtils.putBoolean(values, "work_checkin_enabled", workCheckInEnabled);
		AppUtils.putBoolean(values, "allowing_work_owner_to_perform_actions",
				allowingWorkOwnerToPerformActions);
		AppUtils.putBoolean(values, "enable_assign_actions", enableAssignActions);
		AppUtils.putDate(values, "server_modification_time", serverModificationTime);
		AppUtils.putBoolean(values, "can_reject_work", canRejectWork);
		AppUtils.putBoolean(values, "visible_only_manager_works", visibleOnlyManagerWorks);
		AppUtils.putString(values, "eligible_employeeids_work_sync", eligibleEmployeeIds);
		AppUtils.putBoolean(values, "global_search", globalSearch);
		AppUtils.putBoolean(values, "allowing_work_creator_to_perform_actions", allowingWorkCreatorToPerformActions);
		AppUtils.putBoolean(values, "delete_on_end_time_complete", deleteOnEndTimeComplete);
		AppUtils.putBoolean(values, "clean_on_work_complete", cleanOnWorkComplete);
		AppUtils.putBoolean(values, "cleanUp_not_actionable_works", cleanUpNotActionableWorks);

		AppUtils.putBoolean(values, "can_modify_work_when_same_unique_key_exists", canModifyWork);
		AppUtils.putBoolean(values, "restrict_hierarchy_to_perform_actions", restrictHierarchyToPerformActions);
		// Added only when set. A null value leaves the key out, so a reused ContentValues keeps
		// any earlier entry for it, and an update built from these values leaves that column
		// untouched.
		if (showOnlyActionable != null) {
			AppUtils.putBoolean(values, "show_only_actionable", showOnlyActionable);
		}
		AppUtils.putBoolean(values, "allow_work_creation_from_mobile", allowWorkCreationFromMobile);
		// isOnlineWork and endTimeDurationEnabled are primitives, so these two keys always get a
		// value.
		AppUtils.putBoolean(values, "is_online_work", isOnlineWork);
		AppUtils.putBoolean(values, "end_time_duration_enabled", endTimeDurationEnabled);
		AppUtils.putLong(values, "end_time_duration", endTimeDuration);
		AppUtils.putBoolean(values, "enable_assignment_service", enableAssigmentService);
		AppUtils.putInt(values, "limit_for_work_assignMent_service", limitForWorkAssignMentService);
		AppUtils.putInt(values, "max_works_for_acceptence", maxWorksForAcceptence);
		AppUtils.putBoolean(values, "work_checkin_form_enabled", workCheckInFormEnabled);
		AppUtils.putString(values, "work_checkin_form_spec_unique_id", checkInFormSpecUniqueId);
		AppUtils.putInt(values, "mobile_view_for_action_display", mobileViewForActionDisplay);
		AppUtils.putBoolean(values, "enable_work_clone", enableWorkClone);
		AppUtils.putLong(values, "assignment_type", assignmentType);
		AppUtils.putBoolean(values, "work_action_flow_mandatory", workActionFlowMandatory);
		AppUtils.putBoolean(values, "work_tree_structure_enabled", workTreeStructureEnabled);
		AppUtils.putBoolean(values, "autoComplete", autoComplete);
		AppUtils.putString(values, "autoCompleteFieldSpecUniqueId", autoCompleteFieldSpecUniqueId);
		AppUtils.putString(values, "notification_content", notificationContent);
		AppUtils.putInt(values, "default_work_sort_filter", defaultWorkSort);
		AppUtils.putBoolean(values, "capture_location", captureLocation);
		AppUtils.putBoolean(values, "enable_webprint_on_mobile", enableWebPrintOnMobile);
		AppUtils.putBoolean(values, "can_reject_work_action_invitations", canRejectWorkActionInvitations);
		return values;
	}

	public Boolean getDeleteOnEndTimeComplete() {
		return deleteOnEndTimeComplete;
	}

	public Boolean getEnableWorkClone() {
		return enableWorkClone;
	}

	public Long getEndTimeDuration() {
		return endTimeDuration;
	}

	public String getFormSpecUniqueId() {
		return formSpecUniqueId;
	}

	public Boolean getGlobalSearch() {
		return globalSearch;
	}

	public Long getId() {
		return id;
	}

	public String getLayoutTemplate() {
		return layoutTemplate;
	}

	public int getLimitForWorkAssignMentService() {
		return limitForWorkAssignMentService;
	}

	public int getMaxWorksForAcceptence() {
		return maxWorksForAcceptence;
	}

	/**
	 * Labels mostly match field names, but some differ: workSharing prints as workSharingEnabled
	 * and defaultWorkSort as default_work_sort_filter, so search by label with care. The name,
	 * description and notificationContent text is included in full.
	 */
	@Override
	public String toString() {
		return "WorkSpec{" +
				"id=" + id +
				", name='" + name + '\'' +
				", description='" + description + '\'' +
				", companyId=" + companyId +
				", createdBy=" + createdBy +
				", modifiedBy=" + modifiedBy +
				", formSpecUniqueId='" + formSpecUniqueId + '\'' +
				", deleted=" + deleted +
				", createdTime=" + createdTime +
				", modifiedTime=" + modifiedTime +
				", visible=" + visible +
				", unSyncedWorksCount=" + unSyncedWorksCount +
				", layoutTemplate='" + layoutTemplate + '\'' +
				", removeBlankLines=" + removeBlankLines +
				", captureRejectionReasons=" + captureRejectionReasons +
				", rejectionFormSpecUniqueId='" + rejectionFormSpecUniqueId + '\'' +
				", workSharingEnabled=" + workSharing +
				", isWorkCheckInEnabled=" + workCheckInEnabled +
				", isWorkCheckInFormEnabled=" + workCheckInFormEnabled +
				", checkInFormSpecUniqueId='" + checkInFormSpecUniqueId + '\'' +
				", allowingWorkOwnerToPerformActions=" + allowingWorkOwnerToPerformActions +
				", enableAssignActions=" + enableAssignActions +
				", serverModificationTime=" + serverModificationTime +
				", canRejectWork=" + canRejectWork +
				", visibleOnlyManagerWorks=" + visibleOnlyManagerWorks +
				", eligibleEmployeeIdsForWorkSync='" + eligibleEmployeeIds + '\'' +
				", globalSearch=" + globalSearch +
				", allowingWorkCreatorToPerformActions=" + allowingWorkCreatorToPerformActions +
				", deleteOnEndTimeComplete=" + deleteOnEndTimeComplete +
				", cleanOnWorkComplete=" + cleanOnWorkComplete +
				", cleanUpNotActionableWorks=" + cleanUpNotActionableWorks +
				", canModifyWorkWhenSameUniqueKeyExists=" + canModifyWork +
				", restrictHierarchyToPerformActions=" + restrictHierarchyToPerformActions +
				", showOnlyActionable=" + showOnlyActionable +
				", allowWorkCreationFromMobile=" + allowWorkCreationFromMobile +
				", isOnlineWork=" + isOnlineWork +
				", endTimeDurationEnabled=" + endTimeDurationEnabled +
				", endTimeDuration=" + endTimeDuration +
				", enableAssigmentService=" + enableAssigmentService +
				", limitForWorkAssignMentService=" + limitForWorkAssignMentService +
				", maxWorksForAcceptence=" + maxWorksForAcceptence +
				", mobileViewForActionDisplay=" + mobileViewForActionDisplay +
				", enableWorkClone=" + enableWorkClone +
				", assignmentType=" + assignmentType +
				", workActionFlowMandatory=" + workActionFlowMandatory +
				", workTreeStructureEnabled=" + workTreeStructureEnabled +
				", autoComplete=" + autoComplete +
				", autoCompleteFieldSpecUniqueId='" + autoCompleteFieldSpecUniqueId + '\'' +
				", notificationContent='" + notificationContent + '\'' +
				", default_work_sort_filter=" + defaultWorkSort +
				", captureLocation=" + captureLocation +
				", enableWebPrintOnMobile=" + enableWebPrintOnMobile +
				", canRejectWorkActionInvitations=" + canRejectWorkActionInvitations +
				'}';
	}

	/**
	 * Boxes the primitive field, so the result is never null; it is 0 when the JSON had no value
	 * or the guarded column was NULL.
	 */
	public Integer getMobileViewForActionDisplay() {
		return mobileViewForActionDisplay;
	}

	public String getName() {
		return name;
	}

	public String getNotificationContent() {
		return notificationContent;
	}

	public boolean isOnlineWork() {
		return isOnlineWork;
	}

	public String getRejectionFormSpecUniqueId() {
		return rejectionFormSpecUniqueId;
	}
	/**
	 * Unlike most Boolean getters here, this one never returns null: a missing value reads as
	 * false.
	 */
	public Boolean getRemoveBlankLines() {
		return this.removeBlankLines == null ? false : this.removeBlankLines;
	}

	/**
	 * Returns description; there is no separate notes field.
	 */
	public String getNotes() {
		return description;
	}

	/**
	 * When the spec restricts actions to the user's own id, the subordinates' actionability is
	 * kept apart.
	 */
	public boolean hasSubordinateVisibility() {
		// Delegates, so a null restrictHierarchyToPerformActions counts as false here too.
		return isRestrictHierarchyToPerformActions();
	}

	/**
	 * Same as readFromCursor, with the same column-position rules.
	 */
	public void load(Cursor cursor) {
		readFromCursor(cursor);
	}

	/**
	 * Writes the same field as setUnSyncedWorksCount, so the two setters overwrite each other and
	 * getUnSyncedWorksCount returns whichever ran last.
	 */
	public void setDirtyWorkCount(int dirtyWorkCount) {
		this.unSyncedWorksCount = dirtyWorkCount;
	}
}
