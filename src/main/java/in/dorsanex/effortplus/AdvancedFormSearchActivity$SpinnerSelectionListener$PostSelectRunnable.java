package in.dorsanex.effortplus;

class AdvancedFormSearchActivity$SpinnerSelectionListener$PostSelectRunnable implements Runnable {
    final AdvancedFormSearchActivity$SpinnerSelectionListener listener;

    AdvancedFormSearchActivity$SpinnerSelectionListener$PostSelectRunnable(AdvancedFormSearchActivity$SpinnerSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        AdvancedFormSearchActivity advancedFormSearchActivity2 = this.listener.activity;
        boolean longTimer = advancedFormSearchActivity2.debugTiming;
        // With both counters back at zero, the next selection exceeds bindCount and refreshes
        // again.
        advancedFormSearchActivity2.bindCount = 0;
        advancedFormSearchActivity2.countrySpinnerCount = 0;
        advancedFormSearchActivity2.currentField = this.listener.field;
        advancedFormSearchActivity2.showDataAsync(AdvancedFormSearchActivity.ReloadSource.FromNormal);
        advancedFormSearchActivity2.requestFieldFocus();
        advancedFormSearchActivity2.loadLinkedRecords(this.listener.field);
    }
}
