/*
 * Opens a multi-choice dialog for a form field when its button is clicked. options and checked are
 * parallel arrays of equal length that the dialog shows and ItemCheckListener updates, so the same
 * checked array carries the selection from one opening to the next. OK hands off to
 * ConfirmSelectionListener.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.siemens.R;

class PickerClickListener implements View.OnClickListener {
    final AdvancedWorkSearchActivity activity;
    final FormField2 formField;
    final String[] options;
    final boolean[] checked;
    final Button button;

    PickerClickListener(AdvancedWorkSearchActivity activity, FormField2 formField,
                        String[] options,
                        boolean[] checked,
                        Button button) {
        this.activity = activity;
        this.formField = formField;
        this.options = options;
        this.checked = checked;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        AppUtils.hideKeyboard(view, activity.context);
        // Records which field is being edited before the dialog opens.
        activity.selectedField = formField;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pick_values);
        builder.setMultiChoiceItems(options, checked,
                new ItemCheckListener(this));
        builder.setPositiveButton("OK", new ConfirmSelectionListener(this));
        // Create the alert dialog
        AlertDialog dialog = builder.create();

        dialog.show();
        // Back presses and touches outside the dialog do not dismiss it, so it closes only through
        // OK.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
}
