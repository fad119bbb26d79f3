/*
 * Refresh work posted by SpinnerSelectionListener: it resets both spinner counters to zero so
 * selection counting starts over, then marks the field as selected, refreshes the form, redraws
 * the menu and validates.
 */
package in.dorsanex.effortplus;

class SelectionRefreshTask implements Runnable {
    final SpinnerSelectionListener listener;

    SelectionRefreshTask(SpinnerSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.spinnerCount = 0;
        listener.activity.editableSpinnerCount = 0;
        listener.activity.selectedField = listener.formField;
        listener.activity.refreshWithDelay(AdvancedWorkSearchActivity.RefreshSource.FromNormal);
        listener.activity.supportInvalidateOptionsMenu();
        listener.activity.validateWork(listener.formField);
    }
}
