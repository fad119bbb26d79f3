/*
 * Carries the inputs for a current-location lookup: a title, a local customer id, an action string
 * and check-in/out continue options, all set and read through plain accessors. Several getters are
 * aliases of one another over the same fields. The context and listener fields are read only by
 * toString.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;

import java.io.Serializable;

import in.dorsanex.effortplus.interfaces.WorkSyncListener;

public class CurrentLocationCallback implements Serializable {
    private String title;
    private Long localCustomerId;
    /**
     * Like checkInActivityInterface below, this is never assigned or returned in the code shown
     * and appears only in toString.
     */
    private Context context;
    private WorkSyncListener checkInActivityInterface;
    private String action;
    private CheckInOutContinueOptionsDto checkInOutContinueOptionsDto;

    public String getAction() {
        return action;
    }

    public CheckInOutContinueOptionsDto getCheckInOutContinueOptionsDto() {
        return checkInOutContinueOptionsDto;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public String getTitle() {
        return title;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCheckInOutContinueOptionsDto(CheckInOutContinueOptionsDto checkInOutContinueOptionsDto) {
        this.checkInOutContinueOptionsDto = checkInOutContinueOptionsDto;
    }

    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Prints context and checkInActivityInterface through their own toString, so the output
        // depends on those objects.
        return "CurentLocationCallBack{" +
                "title='" + title + '\'' +
                ", localCustomerID=" + localCustomerId +
                ", context=" + context +
                ", checkInActivityInterface=" + checkInActivityInterface +
                ", action='" + action + '\'' +
                ", checkInOutContinueOptionsDto=" + checkInOutContinueOptionsDto +
                '}';
    }

    /**
     * Returns the same field as getCheckInOutContinueOptionsDto, so both names see any change made
     * through the setter.
     */
    public CheckInOutContinueOptionsDto getOptions() {
        return checkInOutContinueOptionsDto;
    }

    /**
     * Alias of getAction over the same field.
     */
    public String getActionType() {
        return action;
    }

    /** The customer the location is looked up for. */
    public Long getEntityId() {
        return localCustomerId;
    }

    /** A check-in without a customer visit carries no customer. */
    public boolean isWithoutVisiting() {
        // Also true when setLocalCustomerId was never called, since the field starts out null.
        return localCustomerId == null;
    }
}
