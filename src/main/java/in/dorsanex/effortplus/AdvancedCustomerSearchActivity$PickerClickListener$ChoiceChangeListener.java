package in.dorsanex.effortplus;

import android.content.DialogInterface;

class AdvancedCustomerSearchActivity$PickerClickListener$ChoiceChangeListener implements DialogInterface.OnMultiChoiceClickListener {
    final AdvancedCustomerSearchActivity$PickerClickListener picker;

    AdvancedCustomerSearchActivity$PickerClickListener$ChoiceChangeListener(AdvancedCustomerSearchActivity$PickerClickListener picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Writes into the array shared with the picker; which indexes options and checked alike.
        this.picker.checked[which] = isChecked;
    }
}
