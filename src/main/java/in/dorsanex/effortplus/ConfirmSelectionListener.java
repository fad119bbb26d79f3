package in.dorsanex.effortplus;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the ticked options into the button label and then propagates the change to the activity.
 */
class ConfirmSelectionListener implements DialogInterface.OnClickListener {
    final PickerClickListener listener;

    ConfirmSelectionListener(PickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        List<String> selected = new ArrayList<>();

        // checked and options are read by the same index, so the two arrays must stay the same
        // length.
        for (int i = 0; i < listener.checked.length; i++) {
            if (listener.checked[i]) {
                selected.add(listener.options[i]);
            }
        }
        String buttonText = TextUtils.join(", ", selected);
        // An empty selection falls back to a prompt label built from the field label.
        if (TextUtils.isEmpty(buttonText)) {
            listener.button.setText("Pick " + listener.formField.getLabel()
                    + "(s)");
        } else {
            listener.button.setText(buttonText);
        }
        listener.activity.updateFieldDisplay(listener.formField, false);
        listener.activity.onFieldSelectionChanged(listener.formField);
        // Because && binds tighter than ||, this refreshes when either the filter pair or the
        // visibility pair holds.
        if (listener.activity.filterByOther &&
                listener.formField.isFilteringOfOtherFieldsDependsOnThis() ||
                listener.activity.filterByThis &&
                        listener.formField.isVisibilityOfOtherFieldsDependsOnThis()) {
            listener.activity.refreshFields(AdvancedWorkSearchActivity.RefreshSource.FromNormal);
        }
        listener.activity.updateSearchState();

        listener.activity.onFieldChanged(listener.formField);
    }
}
