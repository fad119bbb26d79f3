package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.siemens.R;

/**
 * Opens a multi-choice dialog for one field. The checked array is shared with the dialog and
 * changed in place, so selections carry over to the next time it opens.
 */
class AdvancedCustomerSearchActivity$PickerClickListener implements View.OnClickListener {
    final AdvancedCustomerSearchActivity activity;
    final FormField2 field;
    final String[] options;
    final boolean[] checked;
    final Button button;

    AdvancedCustomerSearchActivity$PickerClickListener(AdvancedCustomerSearchActivity activity, FormField2 field, String[] options, boolean[] checked, Button button) {
        this.activity = activity;
        this.field = field;
        this.options = options;
        this.checked = checked;
        this.button = button;
    }

    @Override
    public void onClick(View view) {

        AppUtils.hideKeyboard(view, activity.activityContext);
        activity.activeField = field;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.pick_values);
        dialogBuilder.setMultiChoiceItems(options, checked, new AdvancedCustomerSearchActivity$PickerClickListener$ChoiceChangeListener(this));
        dialogBuilder.setPositiveButton("OK", new AdvancedCustomerSearchActivity$PickerClickListener$ConfirmListener(this));
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // With cancel disabled, the dialog closes only through OK, so the field's refresh always
        // runs.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
}
