/*
 * Opens a multi-select dialog from a field's button and marks that field as active. The options
 * and checked arrays run in parallel and are shared with the dialog's listeners, so picks carry
 * over each time the dialog is reopened.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.siemens.R;

class PickValuesClickListener implements View.OnClickListener {
    final boolean[] checked;
    final String[] options;
    final Button button;
    final FormField2 field;
    final FormActivity activity;

    PickValuesClickListener(FormActivity activity, FormField2 field, String[] options, boolean[] checked, Button button) {
        this.activity = activity;
        this.field = field;
        this.options = options;
        this.checked = checked;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        AppUtils.hideKeyboard(view, activity.context);
        activity.activeField = field;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.pick_values);
        builder.setMultiChoiceItems(options, checked, new MultiChoiceListener(this));
        builder.setPositiveButton("OK", new PickOkClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
        // Neither back nor an outside touch closes the dialog, so it ends only through OK, which
        // applies the picks.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
}
