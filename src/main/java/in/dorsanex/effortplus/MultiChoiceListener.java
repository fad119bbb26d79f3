/*
 * Writes each toggle of the multi-select dialog into the owner's checked array, which the OK
 * handler later reads to build the selection.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final PickValuesClickListener owner;

    MultiChoiceListener(PickValuesClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int indexSelected, boolean isChecked) {
        owner.checked[indexSelected] = isChecked;
    }
}
