/*
 * Performs the deferred check-in that CustomerCheckClickListener posts, reading every input from
 * that listener's fields. It updates the entity record, saves the check-in location, schedules a
 * time-spent reminder, stamps the check-in time in settings if enabled, and then requests a sync.
 */
package in.dorsanex.effortplus;

import in.dorsanex.effortplus.model.EntityRecord;

class DelayedCheckInRunnable implements Runnable {
    final CustomerCheckClickListener listener;
    final EntityRecord tag;

    DelayedCheckInRunnable(CustomerCheckClickListener customerCheckClickListener, EntityRecord tag) {
        this.listener = customerCheckClickListener;
        this.tag = tag;
    }

    @Override
    public void run() {
        AppUtils.updateEntityRecord(listener.context, tag, true, false);
        AppUtils.saveCheckInLocation(listener.context, listener.localCustomerId, null, null,
                listener.mandatory, listener.location, listener.locationCallback, listener.action);


        // The reminder is due timeSpentAtCustomer milliseconds from now; when the setting is unset
        // that is 900000 ms, i.e. 15 minutes.
        AppUtils.scheduleTimeSpentReminder(listener.context, System.currentTimeMillis() + listener.settings.getLongOr("timeSpentAtCustomer", 900000L),
                listener.localCustomerId);
        if (listener.settings.getBoolean("showTimeSpentAtCustomerLocation", true)) {
            long currenttime = System.currentTimeMillis();
            // Stored as a decimal string of epoch milliseconds; skipped only when the setting is
            // explicitly false.
            listener.settings.setSetting("checkincustomercurrenttime", "" + currenttime);
        }
        if (listener.syncListener != null) {
            listener.syncListener.onSyncRequested(listener.action, listener.continueOptions, false, false, listener.locationCallback);
        }
    }
}
