/*
 * Holds one action on a work timeline: the work, group, spec and tool ids it belongs to, the
 * action spec and status history behind it, and its ActionStatus, date, group heading and
 * visibility. Every field is filled in through setters after the no-argument constructor. Six
 * string constants sit beside the six enum values, but nothing here converts between them.
 * toString reports each field except date.
 */
package in.dorsanex.effortplus;

import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;

import java.util.Date;

public class TimeLineViewAction {
    private Long localWorkId;
    private Long groupId;
    private Long workSpecId;
    private WorkActionSpec workActionSpec;
    private WorkStatusHistoryDto workStatusHistory;
    private ActionStatus actionStatus;
    /**
     * Has no setter, so it stays at 0 and is only seen in toString.
     */
    private int color;
    private boolean visible;
    private Date date;
    private String groupHeading;
    private Long workSpecToolConfigId;
    private Long mobileAppToolId;
    /**
     * These labels are static and not final, so any code can reassign them.
     */
    public static String pendingStatus = "Pending";
    public static String draftStatus = "Draft";
    public static String completedStatus = "Completed";
    public static String deviationStatus = "Deviation";
    public static String validationStatus = "Validation";
    public static String accountantFeedbackStatus = "AccountantFeedback";

    /**
     * The statuses a timeline action can have; getActionStatus returns null until one is set.
     */
    public enum ActionStatus {
        PENDING, DRAFT, COMPLETED, DEVIATION, VALIDATION, ACCOUNTANT_FEEDBACK
    }

    /**
     * Object fields start as null and visible starts as false until the setters run.
     */
    public TimeLineViewAction() {
    }

    public Date getDate() {
        return date;
    }

    public ActionStatus getActionStatus() {
        return actionStatus;
    }


    public String getGroupHeading() {
        return groupHeading;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public WorkActionSpec getWorkActionSpec() {
        return workActionSpec;
    }

    public Long getWorkSpecToolConfigId() {
        return workSpecToolConfigId;
    }

    public WorkStatusHistoryDto getWorkStatusHistory() {
        return workStatusHistory;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setActionStatus(ActionStatus actionStatus) {
        this.actionStatus = actionStatus;
    }

    public void setGroupHeading(String groupHeading) {
        this.groupHeading = groupHeading;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setMobileAppToolId(Long mobileAppToolId) {
        this.mobileAppToolId = mobileAppToolId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setWorkActionSpec(WorkActionSpec workActionSpec) {
        this.workActionSpec = workActionSpec;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public void setWorkSpecToolConfigId(Long workSpecToolConfigId) {
        this.workSpecToolConfigId = workSpecToolConfigId;
    }

    public void setWorkStatusHistory(WorkStatusHistoryDto workStatusHistory) {
        this.workStatusHistory = workStatusHistory;
    }

    /**
     * The date is not part of this text.
     */
    @Override
    public String toString() {
        return "TimeLineViewAction{" +
                "localWorkId=" + localWorkId +
                ", groupId=" + groupId +
                ", workSpecId=" + workSpecId +
                ", workActionSpec=" + workActionSpec +
                ", workStatusHistory=" + workStatusHistory +
                ", actionStatus=" + actionStatus +
                ", color=" + color +
                ", isVisible=" + visible +
                ", groupHeading=" + groupHeading +
                ", workSpecToolConfigId=" + workSpecToolConfigId +
                ", mobileAppToolId=" + mobileAppToolId +
                '}';
    }
}
