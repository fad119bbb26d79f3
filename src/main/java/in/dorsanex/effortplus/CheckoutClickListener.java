/*
 * Handles the positive button of the check-out reason dialog, taking the dialog, ids and sync
 * listener from the ReasonDialogShowListener that created it.
 */
package in.dorsanex.effortplus;

import android.view.View;

class CheckoutClickListener implements View.OnClickListener {
    final ReasonDialogShowListener listener;

    CheckoutClickListener(ReasonDialogShowListener reasonDialogShowListener) {
        this.listener = reasonDialogShowListener;
    }

    @Override
    public void onClick(View view) {
        listener.dialog.dismiss();
        if (listener.syncListener != null) {
            // A checkout_action sync is requested only when there is no customer id or
            // AppUtils.canCheckOut approves; the dialog is dismissed in every case.
            if (listener.customerId == null || AppUtils.canCheckOut(listener.customerId, listener.localCustomerId)) {
                listener.syncListener.onSyncRequested("checkout_action", null, true, false, null);
            }
        }
    }
}
