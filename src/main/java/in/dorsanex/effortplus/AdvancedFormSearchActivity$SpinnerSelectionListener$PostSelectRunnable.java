/*
 * The work queued on the activity handler after a counted spinner selection. It resets the
 * selection counters, makes the listener's field current, reloads data asynchronously, requests
 * focus and loads linked records for that field.
 */
package in.dorsanex.effortplus;

class AdvancedFormSearchActivity$SpinnerSelectionListener$PostSelectRunnable implements Runnable {
    final AdvancedFormSearchActivity$SpinnerSelectionListener listener;

    AdvancedFormSearchActivity$SpinnerSelectionListener$PostSelectRunnable(AdvancedFormSearchActivity$SpinnerSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        AdvancedFormSearchActivity activity = this.listener.activity;
        boolean longTimer = activity.debugTiming;
        // Zeroing both counters means the next selection (count 1 > 0) queues this work again.
        activity.bindCount = 0;
        activity.countrySpinnerCount = 0;
        activity.currentField = this.listener.field;
        activity.showDataAsync(AdvancedFormSearchActivity.ReloadSource.FromNormal);
        activity.requestFieldFocus();
        activity.loadLinkedRecords(this.listener.field);
    }
}
