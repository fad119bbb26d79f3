/*
 * Closes the add-entries dialog from its cancel button, the same way the empty-count path of the
 * confirm button does.
 */
package in.dorsanex.effortplus;

import android.view.View;

class CancelEntriesClickListener implements View.OnClickListener {
    final EntryDialogShowListener owner;

    CancelEntriesClickListener(EntryDialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.activity.dismissDialog();
        owner.dialog.dismiss();
    }
}
