/*
 * Wires up the buttons of a check-out reason dialog once it is shown, since AlertDialog.getButton
 * returns the buttons only after the dialog has been created. The negative button gets a
 * ReasonSubmitListener and the positive one a CheckoutClickListener. Both keep a reference to this
 * object and read its fields, so it holds the state the two handlers share.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;

class ReasonDialogShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final EditText reasonInput;
    /**
     * customerId and localCustomerId may each be null, and both button handlers branch on that.
     */
    final Long customerId;
    final CheckInLocationDao checkInDao;
    final Context context;
    final Activity activity;
    final Long localCustomerId;
    /**
     * Passed to startActivityForResult when a check-out activity is launched.
     */
    final int requestCode;
    final WorkSyncListener syncListener;

    ReasonDialogShowListener(AlertDialog dialog, EditText reasonInput, Long customerId, CheckInLocationDao checkInDao, Context context, Activity activity, Long localCustomerId, int requestCode, WorkSyncListener syncListener) {
        this.dialog = dialog;
        this.reasonInput = reasonInput;
        this.customerId = customerId;
        this.checkInDao = checkInDao;
        this.context = context;
        this.activity = activity;
        this.localCustomerId = localCustomerId;
        this.requestCode = requestCode;
        this.syncListener = syncListener;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Listeners set here replace the default button handling, so the dialog no longer closes
        // by itself; each handler dismisses it, except that submitting stays open on an empty
        // reason.
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // the negative button submits the entered reason
        negativeButton.setOnClickListener(new ReasonSubmitListener(this));

        positiveButton.setOnClickListener(new CheckoutClickListener(this));
    }
}
