/*
 * Describes one action in a work spec: its form, start and end flags, how it is assigned to
 * employees, draft and repetition rules, and display settings. fromJson reads the action from a
 * server object. As side effects, it replaces the action's stored visibility conditions,
 * action-to-employee mappings and visibility specs through their DAOs. The action's own row comes
 * from toContentValues and is loaded back by readCursor at fixed column positions 0 to 36, with
 * flags kept as text. Many getters are aliases of one field or views that turn a null flag into
 * false.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.WorkActionEmployeeDao;
import in.dorsanex.effortplus.dao.WorkActionSpecVisibilityConditionsDao;
import in.dorsanex.effortplus.dao.WorkActionVisibilityDao;
import java.text.ParseException;
import lombok.SneakyThrows;

public class WorkActionSpec implements Serializable {
	public static Integer DEFAULT_REPETITION_LIMIT = 11;
	public static Integer MAX_REPETITION_LIMIT = 15;
	private Long id;
	private Long workSpecId;
	private String name;
	private String description;
	private String formSpecUniqueId;
	private Boolean deleted;
	private Long createdBy;
	private Long modifiedBy;
	private Date createdTime;
	private Date modifiedTime;
	private Boolean startState;
	private Boolean endState;
	/**
	 * Only setRuleName assigns this. fromJson, readCursor and toContentValues all leave it out, so
	 * it is lost on a database round trip.
	 */
	private String ruleName;
	/**
	 * Kept as a number; getReusePreviousForm turns it into a flag.
	 */
	private Integer formReUse;
	private String empGroupIds;
	private Boolean actionAssignmentEnabled;
	private Boolean manual;
	private Integer allocationMethod;
	private Boolean actionAssignToImmediateManager;
	private Boolean overrideAutoAllocation;
	private Long actionSpecIdOfManager;
	private Boolean assignToPreviousActionEmp;
	private Long previousActionEmpActionSpecId;
	private Boolean canReassignAction;
	private Boolean workActionEditPermission;
	private Boolean workFlowApplicable;
	/**
	 * Filled from the payload's modifiedTime key, not from the modifiedTime field, and stored as
	 * server_modification_time.
	 */
	private Date serverModificationTime;
    private Boolean sendInvitationOnlyWhenActionable;
    private Boolean restrictActionRepetition;
    private Boolean systemAction;
    /**
     * Like ruleName, this is set only through its setter and is neither parsed, stored nor read
     * back.
     */
    private Integer actionRepetitionType;
    private Boolean noDrafts;
    private String mandatoryWorkSpecToolConfigIds;
    private String exemptedActionSpecIdsForNoDraft;
    private Long workActionGroupId;
    private Integer displayOrder;
	private Boolean enableOnlineApiForm;
    private Integer workActionActionableType;
	private Boolean assignToWorkFieldEmp;
	private String assignToWorkFieldEmpExpression;
	// A GPS location must be captured when the action is performed.
	private Boolean captureLocation;

	/**
	 * Lombok rethrows a ParseException from DateParser without declaring it. A malformed
	 * modifiedTime therefore aborts parsing only after the three related tables below have already
	 * been rewritten.
	 */
	@SneakyThrows(ParseException.class)
	public static WorkActionSpec fromJson(JSONObject json, Context context) throws JSONException {
		WorkActionSpec workActionSpec = new WorkActionSpec();

		// Scalar fields are read first so that id is set before it keys the deletes further down.
		workActionSpec.id = AppUtils.getLong(json, "workActionSpecId");
		workActionSpec.workSpecId = AppUtils.getLong(json, "workSpecId");
		workActionSpec.name = AppUtils.getString(json, "actionName");
		workActionSpec.description = AppUtils.getString(json, "actionDesccription");
		workActionSpec.formSpecUniqueId = AppUtils.getString(json, "formSpecUniqueId");
		workActionSpec.deleted = AppUtils.getBoolean(json, "deleted");
		workActionSpec.createdBy = AppUtils.getLong(json, "createdBy");
		workActionSpec.modifiedBy = AppUtils.getLong(json, "modifiedBy");
		workActionSpec.startState = AppUtils.getBoolean(json, "isStartAction");
		workActionSpec.endState = AppUtils.getBoolean(json, "isEndAction");
		workActionSpec.formReUse = AppUtils.getInteger(json, "formReUse");
		workActionSpec.empGroupIds = AppUtils.getString(json, "empGroupIds");
		// Several fields come from keys with other names: actionLevelAssignment fills
		// actionAssignmentEnabled, canOverrideAuto fills overrideAutoAllocation, and
		// accessToEditCompletedAction fills workActionEditPermission. Match payload changes by
		// key, not by field name.
		workActionSpec.actionAssignmentEnabled = AppUtils.getBoolean(json, "actionLevelAssignment");
		workActionSpec.manual = AppUtils.getBoolean(json, "manual");
		workActionSpec.actionAssignToImmediateManager = AppUtils.getBoolean(json, "assignToImmediateManager");
		workActionSpec.allocationMethod = AppUtils.getInteger(json, "allocationMethod");
		workActionSpec.overrideAutoAllocation = AppUtils.getBoolean(json, "canOverrideAuto");
		workActionSpec.actionSpecIdOfManager = AppUtils.getLong(json, "immediateManagerActionSpecId");
		workActionSpec.assignToPreviousActionEmp = AppUtils.getBoolean(json, "assignToPreviousActionsEmp");
		workActionSpec.previousActionEmpActionSpecId = AppUtils.getLong(json, "previousActionEmployeeActionSpecId");
		workActionSpec.canReassignAction = AppUtils.getBoolean(json, "canReassignAction");
		workActionSpec.workActionEditPermission = AppUtils.getBoolean(json, "accessToEditCompletedAction");
		workActionSpec.workFlowApplicable = AppUtils.getBoolean(json, "workFlowApplicable");
        workActionSpec.sendInvitationOnlyWhenActionable = AppUtils.getBoolean(json, "sendInvitationOnlyWhenActionable");
		workActionSpec.assignToWorkFieldEmp = AppUtils.getBoolean(json, "assignToWorkFieldEmp");
		workActionSpec.assignToWorkFieldEmpExpression = AppUtils.getString(json, "assignToWorkFieldEmpExpression");
        workActionSpec.restrictActionRepetition = AppUtils.getBoolean(json, "restrictRepetition");
        workActionSpec.systemAction = AppUtils.getBoolean(json, "systemAction");

		JSONArray jsonArray = AppUtils.getJsonArray(json, "workActionSpecVisibilityConditionList");
		WorkActionSpecVisibilityConditionsDao conditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(context);
		// Stored conditions for this action are deleted before the payload's list is saved, so a
		// missing or empty list leaves the action with none. Entries whose fromJson returns null
		// are skipped.
		conditionsDao.deleteByWorkActionSpecId(workActionSpec.getId());
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				WorkActionSpecVisibilityCondition condition = WorkActionSpecVisibilityCondition.fromJson(obj, context);
				if (condition != null) {
					conditionsDao.saveCondition(condition);
				}
			}
		}

		// Each key is an action spec id mapped to an array of employee ids, and the array is
		// stored joined by commas; for example, [4,7,9] becomes "4,7,9". Mappings are replaced key
		// by key: an empty array clears its key, and keys absent from the payload are left as they
		// are.
		JSONObject workActionIdsAndEmpIdsJsonObj = AppUtils.getJsonObject(json, "workActionAndEmployeeIdsMap");
		WorkActionEmployeeDao actionEmployeeDao = WorkActionEmployeeDao.getInstance(context);
		Iterator<String> keys = workActionIdsAndEmpIdsJsonObj.keys();
		while (keys.hasNext()) {
			String workActionSpecId = keys.next().toString();
			JSONArray employeeIdsArray = workActionIdsAndEmpIdsJsonObj.getJSONArray(workActionSpecId);
			actionEmployeeDao.deleteByKey(workActionSpecId);
			if (employeeIdsArray != null && employeeIdsArray.length() > 0) {
				actionEmployeeDao.saveMapping(workActionSpecId, employeeIdsArray.join(","));
			}
		}
		JSONArray visibilitySpecsArray = AppUtils.getJsonArray(json, "workActionVisibilitySpecs");
		WorkActionVisibilityDao visibilityDao = WorkActionVisibilityDao.getInstance(context);
		// Visibility specs are replaced the same way, deleted by this action's id and then saved
		// one by one, skipping entries that parse to null.
		visibilityDao.deleteByActionSpecId(workActionSpec.getId());
		if (visibilitySpecsArray != null && visibilitySpecsArray.length() > 0) {
			for (int i = 0; i < visibilitySpecsArray.length(); i++) {
				JSONObject obj = visibilitySpecsArray.getJSONObject(i);
				WorkActionSpecVisibility visibility = WorkActionSpecVisibility.fromJson(obj, context);
				if (visibility != null) {
					visibilityDao.save(visibility);
				}
			}

		}
		// serverModificationTime stays null when modifiedTime is absent or JSON null.
		if (!json.isNull("modifiedTime")) {
			workActionSpec.serverModificationTime = DateParser.parseDate(json.getString("modifiedTime"));
		}

		workActionSpec.noDrafts = AppUtils.getBoolean(json, "noDrafts");
		workActionSpec.mandatoryWorkSpecToolConfigIds = AppUtils.getString(json, "mandatoryWorkSpecToolConfigIds");
		workActionSpec.exemptedActionSpecIdsForNoDraft = AppUtils.getString(json, "exemptedActionSpecIdsForNoDraft");
		workActionSpec.setWorkActionGroupId(AppUtils.getLong(json, "workActionGroupId"));
		workActionSpec.displayOrder = AppUtils.getInteger(json, "displayOrder");
		// An absent or null key sets enableOnlineApiForm to false rather than leaving it null.
		if(!json.isNull("enableOnlineApiForm")) {
			workActionSpec.enableOnlineApiForm = AppUtils.getBoolean(json, "enableOnlineApiForm");
		} else {
			workActionSpec.enableOnlineApiForm = false;
		}
        workActionSpec.workActionActionableType = AppUtils.getInteger(json, "workActionActionableType");
        workActionSpec.captureLocation = AppUtils.getBoolean(json, "captureLocation");
		return workActionSpec;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public void setWorkActionGroupId(Long workActionGroupId) {
		this.workActionGroupId = workActionGroupId;
	}

	public Boolean getActionAssignmentEnabled() {
		return actionAssignmentEnabled;
	}

	public Integer getActionRepetitionType() {
		return actionRepetitionType;
	}

	public Boolean getAssignToPreviousActionEmp() {
		return assignToPreviousActionEmp;
	}

	public Boolean getCanReassignAction() {
		return canReassignAction;
	}

	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		// The server's action spec id becomes the row's _ID.
		AppUtils.putLong(values, BaseColumns._ID, id);
		AppUtils.putLong(values, "work_spec_id", workSpecId);
		AppUtils.putString(values, "name", name);
		AppUtils.putString(values, "description", description);
		AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
		// readCursor reads every flag back as text through Boolean.parseBoolean. Whatever
		// AppUtils.putBoolean stores must therefore read as "true" to come back as true.
		AppUtils.putBoolean(values, "deleted", deleted);
		AppUtils.putLong(values, "created_by", createdBy);
		AppUtils.putLong(values, "modified_by", modifiedBy);
		AppUtils.putBoolean(values, "start_state", startState);
		AppUtils.putBoolean(values, "end_state", endState);
		AppUtils.putInteger(values, "form_reuse", formReUse);
		AppUtils.putString(values, "emp_group_ids", empGroupIds);
		AppUtils.putBoolean(values, "action_assignment_enabled", actionAssignmentEnabled);
		AppUtils.putBoolean(values, "manual", manual);
		AppUtils.putInteger(values, "allocation_method", allocationMethod);
		AppUtils.putBoolean(values, "action_assign_to_immediate_manager", actionAssignToImmediateManager);
		AppUtils.putBoolean(values, "override_auto_allocation", overrideAutoAllocation);
		AppUtils.putLong(values, "action_spec_id_of_manager", actionSpecIdOfManager);
		AppUtils.putBoolean(values, "assign_to_previous_action_employee", assignToPreviousActionEmp);
		AppUtils.putLong(values, "previous_action_employee_action_spec_id", previousActionEmpActionSpecId);
		AppUtils.putBoolean(values, "can_reassign_action", canReassignAction);
		AppUtils.putBoolean(values, "work_action_edit_permission", workActionEditPermission);
		AppUtils.putBoolean(values, "work_flow_applicable", workFlowApplicable);
		// Stored through AppUtils.putDate and parsed back from text with DateUtils2.parseDate in
		// readCursor.
		AppUtils.putDate(values, "server_modification_time", serverModificationTime);
        AppUtils.putBoolean(values, "send_invitation_only_when_actionable", sendInvitationOnlyWhenActionable);
		AppUtils.putBoolean(values, "assign_to_work_field_emp", assignToWorkFieldEmp);
		AppUtils.putString(values, "assign_to_work_field_emp_expression", assignToWorkFieldEmpExpression);
        AppUtils.putBoolean(values, "restrict_action_repetition", restrictActionRepetition);
        AppUtils.putBoolean(values, "is_system_action", systemAction);
        AppUtils.putBoolean(values, "no_drafts", noDrafts);
        AppUtils.putString(values, "mandatory_work_spec_tool_config_ids", mandatoryWorkSpecToolConfigIds);
        AppUtils.putString(values, "exempted_action_spec_ids_for_no_draft", exemptedActionSpecIdsForNoDraft);
        AppUtils.putLong(values, "work_action_group_id", workActionGroupId);
        AppUtils.putInteger(values, "display_order", displayOrder);
		// This column is named in camel case, unlike its neighbours; readCursor reads it at
		// position 34.
		AppUtils.putBoolean(values, "enableOnlineApiForm", enableOnlineApiForm);
        AppUtils.putInteger(values, "work_action_actionable_type", workActionActionableType);
        AppUtils.putBoolean(values, "capture_location", captureLocation);
		return values;
	}

	public Boolean getEndState() {
		return endState;
	}

	public String getExemptedActionSpecIdsForNoDraft() {
		return exemptedActionSpecIdsForNoDraft;
	}

	public String getFormSpecUniqueId() {
		return formSpecUniqueId;
	}

	public Long getId() {
		return id;
	}

	public String getMandatoryWorkSpecToolConfigIds() {
		return mandatoryWorkSpecToolConfigIds;
	}

	public Boolean getManual() {
		return manual;
	}

	public String getName() {
		return name;
	}

	public Boolean getNoDrafts() {
		return noDrafts;
	}

	/** Drafts are allowed unless the action forbids them. */
	public boolean isDraftAllowed() {
		return noDrafts == null || !noDrafts;
	}

	public Boolean getOverrideAutoAllocation() {
		return overrideAutoAllocation;
	}

	public Long getPreviousActionEmpActionSpecId() {
		return previousActionEmpActionSpecId;
	}

    public Boolean getRestrictActionRepetition() {
        // A null flag reads as false, so this getter never returns null.
        return (restrictActionRepetition == null)? false:restrictActionRepetition;
    }

    public String getRuleName() {
		return ruleName;
	}

	public Date getServerModificationTime() {
		return serverModificationTime;
	}

	public Integer getWorkActionActionableType() {
		return workActionActionableType;
	}

	@Override
	public String toString() {
		return "WorkActionSpec{" +
				"id=" + id +
				", workSpecId=" + workSpecId +
				", name='" + name + '\'' +
				", description='" + description + '\'' +
				", formSpecUniqueId='" + formSpecUniqueId + '\'' +
				", deleted=" + deleted +
				", createdBy=" + createdBy +
				", modifiedBy=" + modifiedBy +
				", createdTime=" + createdTime +
				", modifiedTime=" + modifiedTime +
				", startState=" + startState +
				", endState=" + endState +
				", ruleName='" + ruleName + '\'' +
				", formReUse=" + formReUse +
				", empGroupIds='" + empGroupIds + '\'' +
				", actionAssignmentEnabled=" + actionAssignmentEnabled +
				", manual=" + manual +
				", allocationMethod=" + allocationMethod +
				", actionAssignToImmediateManager=" + actionAssignToImmediateManager +
				", overrideAutoAllocation=" + overrideAutoAllocation +
				", actionSpecIdOfManager=" + actionSpecIdOfManager +
				", assignToPreviousActionEmp=" + assignToPreviousActionEmp +
				", previousActionEmpActionSpecId=" + previousActionEmpActionSpecId +
				", canReassignAction=" + canReassignAction +
				", workActionEditPermission=" + workActionEditPermission +
				", workFLowApplicable=" + workFlowApplicable +
				", serverModificationTime=" + serverModificationTime +
                ", sendInvitationOnlyWhenActionable=" + sendInvitationOnlyWhenActionable +
				", restrictActionRepetition=" + restrictActionRepetition +
				", isSystemAction=" + systemAction +
                ", actionRepetitionType=" + actionRepetitionType +
                ", noDrafts=" + noDrafts +
                ", mandatoryWorkSpecToolConfigIds=" + mandatoryWorkSpecToolConfigIds +
                ", exemptedActionSpecIdsForNoDraft=" + exemptedActionSpecIdsForNoDraft +
                ", workActionGroupId=" + workActionGroupId +
				", displayOrder=" + displayOrder +
				", enableOnlineApiForm=" + enableOnlineApiForm +
				", workActionActionableType=" + workActionActionableType +
				'}';
	}

	public Boolean getWorkActionEditPermission() {
		return workActionEditPermission;
	}

	public Long getWorkActionGroupId() {
		return workActionGroupId;
	}

	public Long getWorkSpecId() {
		return workSpecId;
	}

	public void readCursor(Cursor cursor) {
		// Positions follow the table's column order, not the order of toContentValues. Positions
		// 24 and 25 hold the work-field employee settings and 26 the invitation flag, which is why
		// those reads are out of index order.
		id = cursor.isNull(0) ? null : cursor.getLong(0);
		workSpecId = cursor.isNull(1) ? null : cursor.getLong(1);

		name = cursor.getString(2);
		description = cursor.getString(3);
		formSpecUniqueId = cursor.getString(4);
		// Flags parse with Boolean.parseBoolean, so only the text "true", in any case, gives true;
		// a stored "1" would read as false.
		deleted = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
		createdBy = cursor.getLong(6);
		modifiedBy = cursor.getLong(7);
		startState = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
		endState = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
		formReUse = cursor.isNull(10) ? null : cursor.getInt(10);
		empGroupIds = cursor.getString(11);
		actionAssignmentEnabled = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
		manual = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
		allocationMethod = cursor.isNull(14) ? null : cursor.getInt(14);
		actionAssignToImmediateManager = cursor.isNull(15) ? null : Boolean.parseBoolean(cursor.getString(15));
		overrideAutoAllocation = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));
		actionSpecIdOfManager = cursor.isNull(17) ? null : cursor.getLong(17);
		assignToPreviousActionEmp = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
		previousActionEmpActionSpecId = cursor.isNull(19) ? null : cursor.getLong(19);
		canReassignAction = cursor.isNull(20) ? null : Boolean.parseBoolean(cursor.getString(20));
		workActionEditPermission = cursor.isNull(21) ? null : Boolean.parseBoolean(cursor.getString(21));
		workFlowApplicable = cursor.isNull(22) ? null : Boolean.parseBoolean(cursor.getString(22));
		// Dates are stored as text and parsed with DateUtils2.parseDate; a null column leaves the
		// field null.
		serverModificationTime = cursor.isNull(23) ? null : DateUtils2.parseDate(cursor.getString(23));
		sendInvitationOnlyWhenActionable = cursor.isNull(26) ? null : Boolean.parseBoolean(cursor.getString(26));
		assignToWorkFieldEmp = cursor.isNull(24) ? null : Boolean.parseBoolean(cursor.getString(24));
		assignToWorkFieldEmpExpression = cursor.isNull(25) ? null : cursor.getString(25);
        restrictActionRepetition = cursor.isNull(27) ? null : Boolean.parseBoolean(cursor.getString(27));
        systemAction = cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28));
        noDrafts = cursor.isNull(29) ? null : Boolean.parseBoolean(cursor.getString(29));
        mandatoryWorkSpecToolConfigIds = cursor.isNull(30) ? null :  cursor.getString(30);
        exemptedActionSpecIdsForNoDraft = cursor.isNull(31) ? null :  cursor.getString(31);
        workActionGroupId = cursor.isNull(32) ? null :  cursor.getLong(32);
        displayOrder = cursor.isNull(33) ? null :  cursor.getInt(33);
		enableOnlineApiForm = cursor.isNull(34) ? null : Boolean.parseBoolean(cursor.getString(34));
        workActionActionableType = cursor.isNull(35) ? null : cursor.getInt(35);
        captureLocation = cursor.isNull(36) ? null : Boolean.parseBoolean(cursor.getString(36));


	}

	public void setActionRepetitionType(Integer actionRepetitionType) {
		this.actionRepetitionType = actionRepetitionType;
	}

	/**
	 * Alias of getId; getUniqueId returns the same id.
	 */
	public Long getActionSpecId() {
		return id;
	}

	public Long getUniqueId() {
		return id;
	}

	/**
	 * Returns the unique id string, the same value as getFormSpecUniqueId.
	 */
	public String getFormSpecId() {
		return formSpecUniqueId;
	}

	/**
	 * Alias of getName.
	 */
	public String getTitle() {
		return name;
	}

	/**
	 * A null end flag counts as not an end action; getManualAssignment and getReassignable treat
	 * null as false in the same way.
	 */
	public boolean isEndAction() {
		return endState != null && endState;
	}

	public boolean getManualAssignment() {
		return manual != null && manual;
	}

	/** A manager may override the automatic allocation. */
	public boolean getManagerAssignable() {
		return overrideAutoAllocation != null && overrideAutoAllocation;
	}

	public boolean getReassignable() {
		return canReassignAction != null && canReassignAction;
	}

	/**
	 * Unlike the boolean getters above, this returns the raw flag, which may be null.
	 */
	public Boolean getAssignToPrevious() {
		return assignToPreviousActionEmp;
	}

	public Long getPreviousActionSpecId() {
		return previousActionEmpActionSpecId;
	}

	/** Shown on the assignment screen when assignment is enabled for the action. */
	public Boolean getVisible() {
		return actionAssignmentEnabled;
	}

	/** Assignments of actions with assignment enabled go to the server. */
	public boolean isSyncRequired() {
		// Reads the same flag as getVisible, but a null flag gives false here instead of null.
		return actionAssignmentEnabled != null && actionAssignmentEnabled;
	}

	public Boolean getReusePreviousForm() {
		// Null stays null, and any nonzero value means reuse; for example, 2 gives true and 0
		// gives false.
		return formReUse == null ? null : formReUse != 0;
	}
}
