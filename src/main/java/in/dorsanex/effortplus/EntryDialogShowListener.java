/*
 * Wires the buttons of the add-entries dialog once it is shown. Both click listeners reach the
 * activity, dialog, count field and section through this object's fields.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import in.dorsanex.effortplus.model.SectionViewField;

class EntryDialogShowListener implements DialogInterface.OnShowListener {
    final SectionViewField section;
    final AlertDialog dialog;
    final EditText countField;
    final FormActivity activity;

    EntryDialogShowListener(FormActivity activity, AlertDialog dialog, EditText countField, SectionViewField section) {
        this.activity = activity;
        this.dialog = dialog;
        this.countField = countField;
        this.section = section;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Buttons exist only after show. Setting listeners directly on them replaces the dialog's
        // automatic dismiss, so a refused count keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AddEntriesClickListener(this));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new CancelEntriesClickListener(this));
    }
}
