/*
 * A plain mutable holder for a reminder's work: every field starts null and is set and read only
 * through its own getter and setter, with no logic of its own.
 */
package in.dorsanex.effortplus.model;

import java.io.Serializable;
import java.util.Date;

/** The work that a start-of-work reminder is about: its form, spec, title and times. */
public class WorkReminder implements Serializable {
    /**
     * Kept apart from formId; nothing here links the two, so the caller sets each one.
     */
    private Long workId;
    private Long formId;
    private Long workSpecId;
    private String title;
    private Date startTime;
    private Date endTime;

    public Long getWorkId() {
        return workId;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
