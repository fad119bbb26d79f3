package in.dorsanex.effortplus;

import android.util.Log;

class AdvancedCustomerSearchActivity$SpinnerSelectionListener$PostSelectRunnable implements Runnable {
    final AdvancedCustomerSearchActivity$SpinnerSelectionListener listener;

    AdvancedCustomerSearchActivity$SpinnerSelectionListener$PostSelectRunnable(AdvancedCustomerSearchActivity$SpinnerSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        if (this.listener.activity.debugLogging) {
            Log.v("AdvCustomerSearch", "showdata from onItemSelected ");
        }
        // Both counters go back to zero, so the next selection exceeds spinnerSetupCount and
        // refreshes again.
        this.listener.activity.spinnerSetupCount = 0;
        this.listener.activity.dropdownSetupCount = 0;
        this.listener.activity.activeField = this.listener.field;
        this.listener.activity.showDataAsync(AdvancedCustomerSearchActivity.RefreshSource.FromNormal);
        this.listener.activity.requestFieldFocus();
        this.listener.activity.loadLinkedRecords(this.listener.field);
    }
}
