/*
 * Copies each checkbox toggle in the dialog into the parent picker's checkedItems array, at the
 * index of the clicked row.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;

class MultiChoiceSelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    final ValuePickerClickListener parent;

    MultiChoiceSelectionListener(ValuePickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        parent.checkedItems[which] = isChecked;
    }
}
