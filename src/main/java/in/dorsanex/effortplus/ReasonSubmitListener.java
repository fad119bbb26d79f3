/*
 * Submits the reason entered in the check-out reason dialog. With a non-empty reason it marks the
 * customer's open check-in record as checked out without mandatory activities and saves the
 * reason. It then updates the check-out status and either launches a check-out activity for result
 * or, when AppUtils supplies no intent, requests a checkout sync. An empty reason only shows a
 * toast and keeps the dialog open.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.CheckInCheckOutLocation;

class ReasonSubmitListener implements View.OnClickListener {
    final ReasonDialogShowListener outer;

    ReasonSubmitListener(ReasonDialogShowListener reasonDialogShowListener) {
        this.outer = reasonDialogShowListener;
    }

    @Override
    public void onClick(View view) {
        // The static flag is cleared before the reason is checked, so it is false even when the
        // submit is rejected.
        CustomersActivity.checkInEnabled = false;
        if (!TextUtils.isEmpty(outer.reasonInput.getText())) {
            // Only a positive customer id has its open check-in record updated; a null or
            // non-positive id goes straight to the status update.
            if (outer.customerId != null && outer.customerId > 0) {
                CheckInCheckOutLocation checkIn = outer.checkInDao.getOpenRecordByCustomer(outer.customerId);
                checkIn.setCheckOutWithoutMandatoryActivities(true);
                checkIn.setCheckOutWithoutMandatoryActReason(outer.reasonInput.getText().toString());
                outer.checkInDao.save(checkIn, null);
            }
            AppUtils.updateCheckOutStatus(outer.customerId, outer.context);
            // With a null customer id no intent is built and no sync is requested; only the status
            // update and the dismissal happen.
            if (outer.customerId != null) {
                Intent intent = AppUtils.getCheckOutIntent(outer.activity, outer.customerId, "");
                if (intent != null) {
                    if (outer.localCustomerId != null) {
                        CustomerRepository.getInstance(outer.context).getCustomerById(SettingsStore.getInstance(outer.context).getLongOr("checkInCustomer", 0L));
                        outer.activity.startActivityForResult(intent, outer.requestCode);
                    } else {
                        outer.activity.startActivityForResult(intent, outer.requestCode);
                    }
                } else {
                    if (outer.syncListener != null) {
                        outer.syncListener.onSyncRequested("checkout_action", null, true, false, null);
                    }
                }
            }

            // Dismissed only after a non-empty reason has been handled.
            outer.dialog.dismiss();
        } else {
            Toast.makeText(outer.context, "please enter reason and submit", Toast.LENGTH_SHORT).show();
        }
    }
}
