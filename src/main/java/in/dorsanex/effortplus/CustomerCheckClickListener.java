/*
 * Handles a tap on a customer entry shown in a dialog, taking the EntityRecord from the tapped
 * view's tag. For checkout_action with proximity checking on, it first tests the distance from the
 * stored check-in location, then either forces the check-out through AppUtils or refuses it with a
 * toast and a sync request. Any other non-empty action becomes a check-in, through the reason
 * dialog when checkInReasonEnabled is set or through a DelayedCheckInRunnable posted 500 ms later.
 * The constructor stores every value that the delayed runnable later reads from this object's
 * fields.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.EntityRecord;

class CustomerCheckClickListener implements View.OnClickListener {
    final Context context;
    final SettingsStore settings;
    /**
     * checkout_action, compared case-insensitively, selects the check-out path; any other
     * non-empty value selects the check-in path.
     */
    final String action;
    final Location location;
    final long localCustomerId;
    final CheckInOutContinueOptionsDto continueOptions;
    final WorkSyncListener syncListener;
    final CurrentLocationCallback locationCallback;
    /**
     * Dismissed after any tap that carries a valid record, and left open when the record or its
     * entity id is missing.
     */
    final AlertDialog dialog;
    /**
     * Passed unchanged to the check-in reason dialog and, through the delayed runnable, to
     * saveCheckInLocation.
     */
    final boolean mandatory;

    CustomerCheckClickListener(Context context, SettingsStore settings, String action, Location location,
                               long localCustomerId, CheckInOutContinueOptionsDto continueOptions,
                               WorkSyncListener syncListener, CurrentLocationCallback locationCallback,
                               AlertDialog dialog, boolean mandatory) {
        this.context = context;
        this.settings = settings;
        this.action = action;
        this.location = location;
        this.localCustomerId = localCustomerId;
        this.continueOptions = continueOptions;
        this.syncListener = syncListener;
        this.locationCallback = locationCallback;
        this.dialog = dialog;
        this.mandatory = mandatory;
    }

    @Override
    public void onClick(View v) {
        // The tapped view must carry an EntityRecord as its tag; a tag of any other type throws
        // ClassCastException.
        EntityRecord record = (EntityRecord) v.getTag();
        if (record != null && record.getEntityId() != null) {
            AppUtils.logEvent("actionClick", "CustomerCheckout", "From customers list",
                    CustomerCheckClickListener.class.getSimpleName());
            String action = this.action;
            boolean checkProximity = settings.getBoolean("enableProximityForCustomerCheckOut", false);
            boolean forceCheckOut = settings.getBoolean("forceCustomerCheckOut", false);
            boolean proceed = true;
            // Used only in the refusal toast; with the default of 0 the message reads "within 0
            // metres".
            int defaultLocationMandatoryCheckRadius = settings.getInt("defaultLocationMandatoryCheckRadius", 0);
            // Proximity is checked only for checkout_action and only when the setting is on, so
            // check-ins never take this branch.
            if (checkProximity && !TextUtils.isEmpty(action) && "checkout_action".equalsIgnoreCase(action)) {
                // on checkout, verify the employee is near the check-in location
                boolean withinRadius = AppUtils.isWithinCheckInRadius(context, location, localCustomerId);
                if (!withinRadius) {
                    if (forceCheckOut) {
                        // This branch runs only when the employee is outside the radius, so
                        // withinRadius is always false when it is passed here.
                        AppUtils.submitCheckOut(withinRadius, localCustomerId,
                                action, continueOptions, syncListener,
                                context, location, locationCallback, record, true,
                                null, null);
                    } else {
                        Toast.makeText(context, "Employee has to be within "
                                        + defaultLocationMandatoryCheckRadius + " metres of checkin location to check out",
                                Toast.LENGTH_SHORT).show();
                        // The refused check-out still requests a sync of the same action, with the
                        // third flag true, as the reason dialog's checkout path does.
                        if (syncListener != null) {
                            syncListener.onSyncRequested(action, continueOptions, true, false, locationCallback);
                        }
                    }
                    // Both outcomes skip the normal flow below, so neither one also updates the
                    // entity record.
                    proceed = false;
                }
            }

            if (proceed) {
                // An empty action falls through to the else branch and is handled like
                // checkout_action.
                if (!TextUtils.isEmpty(action) && !"checkout_action".equalsIgnoreCase(action)) {
                    if (settings.getBoolean("checkInReasonEnabled", false)) {
                        AppUtils.showCheckInReasonDialog(context, localCustomerId, syncListener, action,
                                continueOptions, mandatory, location, locationCallback);
                    } else {
                        // Because of the 500 ms delay, the dialog is dismissed below before the
                        // posted check-in runs.
                        AppUtils.handler.postDelayed(new DelayedCheckInRunnable(this, record), 500);
                    }
                } else {
                    // Check-out path: the record is updated with the same flags the delayed
                    // check-in uses, then a sync is requested with the third flag false.
                    AppUtils.updateEntityRecord(context, record, true, false);
                    if (syncListener != null) {
                        syncListener.onSyncRequested(action, continueOptions, false, false, locationCallback);
                    }
                }
            }

            dialog.dismiss();
        } else {
            // A missing record or entity id only shows a toast; the dialog stays open.
            Toast.makeText(context, "entity missing", Toast.LENGTH_SHORT).show();
        }
    }
}
