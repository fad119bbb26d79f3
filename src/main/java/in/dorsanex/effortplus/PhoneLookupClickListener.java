/*
 * Handles a tap on a number in the customer-call list: it closes the list dialog, then starts the
 * fragment's CustomerCallTask with the call APIs, the work held by the listener that built the
 * list, and the tapped entry's key as the number.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.view.View;

import in.dorsanex.effortplus.model.WorkSpecCustomerCallApis;

import java.util.Map;

class PhoneLookupClickListener implements View.OnClickListener {
    final ContactOptionsClickListener contactOptions;
    final AlertDialog dialog;
    final WorkSpecCustomerCallApis callApis;
    final Map.Entry entry;

    PhoneLookupClickListener(ContactOptionsClickListener contactOptions, AlertDialog dialog, WorkSpecCustomerCallApis callApis, Map.Entry entry) {
        this.contactOptions = contactOptions;
        this.dialog = dialog;
        this.callApis = callApis;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        contactOptions.adapter.fragment.new CustomerCallTask(callApis, contactOptions.work, (String) entry.getKey()).execute();
    }
}
