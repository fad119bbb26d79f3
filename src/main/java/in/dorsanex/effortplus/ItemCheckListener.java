/*
 * Copies each tick or untick straight into the checked array shared through PickerClickListener,
 * which ConfirmSelectionListener reads when OK is pressed.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;

class ItemCheckListener implements DialogInterface.OnMultiChoiceClickListener {
    final PickerClickListener listener;

    ItemCheckListener(PickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int position, boolean isChecked) {
        listener.checked[position] = isChecked;
    }
}
