package in.dorsanex.effortplus;

import android.view.View;

/**
 * Dismisses first, then syncs the checkout only when there is no customer id or the checkout is
 * allowed.
 */
class CheckoutClickListener implements View.OnClickListener {
    final ReasonDialogShowListener outer;

    CheckoutClickListener(ReasonDialogShowListener reasonDialogShowListener) {
        this.outer = reasonDialogShowListener;
    }

    @Override
    public void onClick(View view) {
        outer.dialog.dismiss();
        if (outer.syncListener != null) {
            if (outer.customerId == null || AppUtils.canCheckOut(outer.customerId, outer.localCustomerId)) {
                outer.syncListener.onSyncRequested("checkout_action", null, true, false, null);
            }
        }
    }
}
