/*
 * Opens a multi-choice dialog over items, with checkedItems as the live checked state;
 * MultiChoiceSelectionListener updates it and PickerOkListener reads it when OK is pressed.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.siemens.R;

class ValuePickerClickListener implements View.OnClickListener {
    final FormFragment fragment;
    final FormField2 field;
    final String[] items;
    /**
     * Must be as long as items, since both listeners index the two arrays by the same position.
     */
    final boolean[] checkedItems;
    final Button button;

    ValuePickerClickListener(FormFragment fragment, FormField2 field, String[] items, boolean[] checkedItems, Button button) {
        this.fragment = fragment;
        this.field = field;
        this.items = items;
        this.checkedItems = checkedItems;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        AppUtils.hideKeyboard(view, fragment.context);
        fragment.focusedItem = field;
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
        builder.setTitle(R.string.pick_values);
        builder.setMultiChoiceItems(items, checkedItems, new MultiChoiceSelectionListener(this));
        builder.setPositiveButton("OK", new PickerOkListener(this));
        AlertDialog alert = builder.create();
        alert.show();
        // Back presses and touches outside the dialog do not close it, so the user leaves it
        // through OK.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
    }
}
