/*
 * Handles the OK button of the multi-choice dialog built by PickerClickListener. It turns the
 * shared checked array into the button label and pushes the new selection through the activity's
 * save, refresh and validation steps.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class ConfirmSelectionListener implements DialogInterface.OnClickListener {
    final PickerClickListener listener;

    ConfirmSelectionListener(PickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        List<String> selected = new ArrayList<>();

        for (int i = 0; i < listener.checked.length; i++) {
            if (listener.checked[i]) {
                selected.add(listener.options[i]);
            }
        }
        // Example: options A, B, C with checked true, false, true give the label A, C; with
        // nothing checked, the label falls back to Pick <label>(s).
        String buttonText = TextUtils.join(", ", selected);
        if (TextUtils.isEmpty(buttonText)) {
            listener.button.setText("Pick " + listener.formField.getLabel()
                    + "(s)");
        } else {
            listener.button.setText(buttonText);
        }
        listener.activity.readViewValue(listener.formField, false);
        listener.activity.reloadAfterSave(listener.formField);
        // && binds tighter than ||, so either pair of conditions on its own triggers the refresh.
        if (listener.activity.focusRequiredFields &&
                listener.formField.isFilteringOfOtherFieldsDependsOnThis() ||
                listener.activity.extraFieldsEnabled &&
                        listener.formField.isVisibilityOfOtherFieldsDependsOnThis()) {
            listener.activity.refreshWithDelay(AdvancedWorkSearchActivity.RefreshSource.FromNormal);
        }
        listener.activity.supportInvalidateOptionsMenu();

        listener.activity.validateWork(listener.formField);
    }
}
