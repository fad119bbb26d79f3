/*
 * Plain mutable holder for one timeline entry: a work's local and server ids, its
 * WorkActionGroupSpec, the actions shown under it, a completion flag, a date and a PDF-tool flag.
 * Nothing is computed, and every value comes in through a setter and starts as null or false.
 */
package in.dorsanex.effortplus.provider;

import in.dorsanex.effortplus.TimeLineViewAction;
import in.dorsanex.effortplus.model.WorkActionGroupSpec;

import java.util.Date;
import java.util.List;

public class TimeLineViewGroup {

    /**
     * It has a setter but no getter, and only toString reads it.
     */
    private Long localWorkId;
    private Long serverWorkId;
    private WorkActionGroupSpec workActionGroupSpec;
    private List<TimeLineViewAction> timeLineViewActions;
    /**
     * Set by callers rather than derived from timeLineViewActions, so it can differ from the
     * list's contents.
     */
    private boolean allActionsCompleted;
    private Date date;
    private boolean isPDFTool;

    public Date getDate() {
        return date;
    }

    /**
     * Returns the stored list itself, so changes the caller makes alter this group.
     */
    public List<TimeLineViewAction> getTimeLineViewActions() {
        return timeLineViewActions;
    }

    public WorkActionGroupSpec getWorkActionGroupSpec() {
        return workActionGroupSpec;
    }

    public Long getServerWorkId() {
        return serverWorkId;
    }

    public boolean isAllActionsCompleted() {
        return allActionsCompleted;
    }

    public void setAllActionsCompleted(boolean allActionsCompleted) {
        this.allActionsCompleted = allActionsCompleted;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setTimeLineViewActions(List<TimeLineViewAction> timeLineViewActions) {
        this.timeLineViewActions = timeLineViewActions;
    }

    public void setWorkActionGroupSpec(WorkActionGroupSpec workActionGroupSpec) {
        this.workActionGroupSpec = workActionGroupSpec;
    }

    public void setServerWorkId(Long serverWorkId) {
        this.serverWorkId = serverWorkId;
    }

    public boolean isPDFTool() {
        return isPDFTool;
    }

    public void setPDFTool(boolean PDFTool) {
        isPDFTool = PDFTool;
    }

    /**
     * serverWorkId and date are left out of the string.
     */
    @Override
    public String toString() {
        // Prints null for workActionGroupSpec or timeLineViewActions if it has not been
        // set.
        return "TimeLineViewGroup{" +
                "localWorkId=" + localWorkId +
                ", workActionGroupSpec=" + workActionGroupSpec +
                ", timeLineViewActions=" + timeLineViewActions +
                ", allActionsCompleted=" + allActionsCompleted +
                ", isPDFTool=" + isPDFTool +
                '}';
    }
}
