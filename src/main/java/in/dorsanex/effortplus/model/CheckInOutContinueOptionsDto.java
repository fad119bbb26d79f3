/*
 * Serializable holder that carries a work item together with its history, state, action spec,
 * status, activity and form spec id, set and read only through plain accessors. getForm is its
 * only method that does real work: it loads the form linked to the work's current status from
 * FormRepository.
 */
package in.dorsanex.effortplus.model;

import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.FormRepository;

import java.io.Serializable;

public class CheckInOutContinueOptionsDto implements Serializable {

    private Work work;
    private JobHistory history;
    private ItemRecord2 state;
    private WorkActionSpec workActionSpec;
    private WorkStatusDto workStatusDto;
    private ActivitySpec activity;
    private Long formSpecId;

    public ActivitySpec getActivity() {
        return activity;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public JobHistory getHistory() {
        return history;
    }

    public ItemRecord2 getState() {
        return state;
    }

    public Work getWork() {
        return work;
    }

    public WorkActionSpec getWorkActionSpec() {
        return workActionSpec;
    }

    public WorkStatusDto getWorkStatusDto() {
        return workStatusDto;
    }

    public void setActivity(ActivitySpec activity) {
        this.activity = activity;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public void setHistory(JobHistory history) {
        this.history = history;
    }

    public void setState(ItemRecord2 state) {
        this.state = state;
    }

    public void setWork(Work work) {
        this.work = work;
    }

    public void setWorkActionSpec(WorkActionSpec workActionSpec) {
        this.workActionSpec = workActionSpec;
    }

    public void setWorkStatusDto(WorkStatusDto workStatusDto) {
        this.workStatusDto = workStatusDto;
    }

    @Override
    public String toString() {
        return "CheckInOutContinueOptionsDto{" +
                "state=" + state +
                ", history=" + history +
                ", workActionSpec=" + workActionSpec +
                ", workStatusDto=" + workStatusDto +
                ", work=" + work +
                ", activity=" + activity +
                ", formSpecId=" + formSpecId +
                '}';
    }

    /**
     * Returns the same field as getWorkActionSpec under a second name.
     */
    public WorkActionSpec getActionSpec() {
        return workActionSpec;
    }

    /** The form saved with the work's current status, e.g. a draft being edited again. */
    public Form getForm() {
        // Returns null without touching the repository when there is no status or the status has
        // no local form id.
        if (workStatusDto == null || workStatusDto.getLocalFormId() == null) {
            return null;
        }
        // Uses the application context from the EffortApplication singleton, so no Context has to
        // be passed in; each call runs a fresh repository lookup, with no caching.
        return FormRepository.getInstance(EffortApplication.getInstance().getApplicationContext())
                .getForm(workStatusDto.getLocalFormId());
    }
}
