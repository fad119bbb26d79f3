/*
 * Runs the deferred reload after a spinner choice. It zeroes the activity's selection counters,
 * makes the chosen field active, reloads the form and restores focus.
 */
package in.dorsanex.effortplus;

import android.util.Log;

class ShowDataRunnable implements Runnable {
    final ItemSelectionListener owner;

    ShowDataRunnable(ItemSelectionListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.activity.showHidden) {
            Log.v("FormActivity", "showdata from onItemSelected ");
        }
        // Zeroing both counters restarts the gating in ItemSelectionListener.
        owner.activity.spinnerCount = 0;
        owner.activity.childDepth = 0;
        owner.activity.activeField = owner.field;
        owner.activity.reloadFormDelayed(FormActivity.RefreshSource.FromNormal);
        owner.activity.focusActiveField();
        owner.activity.loadAttachments(owner.field);
    }
}
