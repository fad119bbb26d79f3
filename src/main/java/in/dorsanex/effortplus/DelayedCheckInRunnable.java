package in.dorsanex.effortplus;

import in.dorsanex.effortplus.model.EntityRecord;

/**
 * Finishes a check-in: it marks the record, saves the location, schedules the time-spent reminder
 * and requests a sync.
 */
class DelayedCheckInRunnable implements Runnable {
    final CustomerCheckClickListener outer;
    final EntityRecord tag;

    DelayedCheckInRunnable(CustomerCheckClickListener customerCheckClickListener, EntityRecord tag) {
        this.outer = customerCheckClickListener;
        this.tag = tag;
    }

    @Override
    public void run() {
        AppUtils.updateEntityRecord(outer.context, tag, true, false);
        AppUtils.saveCheckInLocation(outer.context, outer.localCustomerId, null, null,
                outer.mandatory, outer.location, outer.locationCallback, outer.action);


        // The reminder is due after the configured delay, which defaults to 900000 ms, that is 15
        // minutes from now.
        AppUtils.scheduleTimeSpentReminder(outer.context, System.currentTimeMillis() + outer.settings.getLongOr("timeSpentAtCustomer", 900000L),
                outer.localCustomerId);
        if (outer.settings.getBoolean("showTimeSpentAtCustomerLocation", true)) {
            long currenttime = System.currentTimeMillis();
            // The check-in time is stored as a decimal string of epoch milliseconds.
            outer.settings.setSetting("checkincustomercurrenttime", "" + currenttime);
        }
        if (outer.syncListener != null) {
            outer.syncListener.onSyncRequested(outer.action, outer.continueOptions, false, false, outer.locationCallback);
        }
    }
}
